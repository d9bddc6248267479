package com.avast.android.dialogs.iface;

/**
 * STAND-IN for the one interface of the android-styled-dialogs library that the app uses; the
 * library is not served by the Maven registry here.
 */
public interface ISimpleDialogCancelListener {
    void onCancelled(int requestCode);
}
