package com.rentevio.smartclass.teacher;

import android.content.Context;
import android.content.Intent;

/**
 * Keeps ExternalControlService running for other apps while the app needs it.
 */
final class ExternalControl {

    void start(Context context) {
        // Starting a running service only delivers another start command; one stop ends it.
        context.startService(new Intent(context, ExternalControlService.class));
    }

    void stop(Context context) {
        context.stopService(new Intent(context, ExternalControlService.class));
    }
}
