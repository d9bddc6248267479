/*
 * Asks the user for permission to capture the screen and passes the grant to a service. onCreate
 * opens the system consent screen. onActivityResult then either sends the result code and result
 * intent to the service as a "setup_media_projection" command, re-opens the consent screen after a
 * refusal, or closes the activity.
 */
package com.rentevio.smartclass.teacher.sr;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

public class RequestScreenRecord extends AppCompatActivity {

    private MediaProjectionManager mediaProjectionManager;
    /**
     * Counts how many times the consent screen has been shown; onCreate sets it to 1 after the
     * first launch.
     */
    private int requestCount;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both launches of the consent screen use request code 1, so results for any other code go
        // straight to finish().
        if (1 == requestCode) {
            if (RESULT_OK == resultCode) {
                // The grant goes to the service named by the "service" extra, ScreenRecordService
                // by default.
                String service = getIntent().getStringExtra("service");
                Intent i = new Intent().setClassName(getApplicationContext(),
                        service != null ? service : ScreenRecordService.class.getName());
                i.putExtra("cmd", "setup_media_projection");
                i.putExtra("resultCode", resultCode);
                i.putExtra("data", data);
                startService(i);
            } else if (requestCount++ < 3) {
                Intent i = mediaProjectionManager.createScreenCaptureIntent();
                startActivityForResult(i, 1);
                // Returning skips finish(), so the activity stays alive to receive the next
                // result.
                return;
            }
        }
        finish();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // Without a projection manager no consent screen can be shown, so the activity closes at
        // once.
        if (mediaProjectionManager != null) {
            Intent i = mediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(i, 1);
            requestCount = 1;
        } else {
            finish();
        }
    }
}
