package com.rentevio.smartclass.teacher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by App; its binder opens files on the PC.
 */
public class StudentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder each bind; it keeps no state, so any instance serves.
        return new RemoteService();
    }
}
