/*
 * Shows a FindServerDialog on start, passing the auto_connect intent extra (default false), then
 * finishes with RESULT_OK when the dialog is dismissed or RESULT_CANCELED when it is cancelled.
 */
package com.rentevio.ik;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;

public class FindServerActivity extends AppCompatActivity implements DialogInterface.OnDismissListener, ISimpleDialogCancelListener {

    @Override
    public void onCancelled(int requestCode) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean autoConnect = getIntent().getBooleanExtra("auto_connect", false);
        FindServerDialog.createBuilder(this, getSupportFragmentManager()).setAutoConnect(autoConnect).show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        setResult(RESULT_OK);
        finish();
    }
}
