package com.rentevio.smartclass.teacher;

import android.os.Binder;

import com.rentevio.ik.AppContext;
import com.rentevio.ik.ClientSession;

/**
 * StudentService's binder, used in this process.
 */
public class RemoteService extends Binder {

    /**
     * Opens the path on the current session; with no session it does nothing.
     */
    public void openFile(String path) {
        ClientSession session = AppContext.getSession();
        if (session != null) {
            session.openFile(path);
        }
    }
}
