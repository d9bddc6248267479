package com.rentevio.ik;

/**
 * Told when a feature of the session is switched.
 */
public interface StateListener {
    /**
     * Each feature comes as a pair of calls, one for switching it on and one for off.
     */
    void onCameraOpened(ClientSession session);

    void onCameraClosed(ClientSession session);

    void onAudioMuted(ClientSession session);

    void onAudioUnmuted(ClientSession session);

    void onPaused(ClientSession session);

    void onResumed(ClientSession session);

    void onVideoStarted(ClientSession session);

    void onVideoStopped(ClientSession session);

    void onMirrorStarted(ClientSession session);

    void onMirrorStopped(ClientSession session);
}
