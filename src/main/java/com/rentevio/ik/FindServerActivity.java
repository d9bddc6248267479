package com.rentevio.ik;

import android.content.DialogInterface;
import android.os.Bundle;

public class FindServerActivity extends android.support.v7.app.c_2 implements DialogInterface.OnDismissListener, com.avast.android.dialogs.c.d_2 {

    @Override
    public void d(int i) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The auto_connect extra defaults to false when absent.
        boolean autoConnect = getIntent().getBooleanExtra("auto_connect", false);
        FindServerDialog.createBuilder(this, f()).setAutoConnect(autoConnect).show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        setResult(RESULT_OK);
        finish();
    }
}
