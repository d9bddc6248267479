package com.rentevio.remote;

/** Told when a feature of the session with the PC is switched. */
interface ControlStateCallback {
    void onCameraStateChanged(boolean on);
    void onAudioStateChanged(boolean muted);
    void onPauseStateChanged(boolean paused);
    void onVideoStateChanged(boolean playing);
    void onMirrorStateChanged(boolean mirroring);
}
