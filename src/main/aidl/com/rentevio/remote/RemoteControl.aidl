package com.rentevio.remote;

import com.rentevio.ipc.IConnectionStateListener;
import com.rentevio.remote.ControlStateCallback;

/** What other apps may do with the session with the classroom PC, through ExternalControlService. */
interface RemoteControl {
    boolean isConnected();
    void showFindServer();
    void disconnect();
    void showMain();
    void showCameraLive();
    boolean isMirroring();
    void startMirror();
    void stopMirror();
    boolean isVideoPlaying();
    void startVideo();
    void stopVideo();
    boolean isCameraOn();
    void openCamera();
    void closeCamera();
    boolean isPaused();
    void pause();
    void resume();
    boolean isAudioMuted();
    void muteAudio();
    void unmuteAudio();
    int rotateScreen();
    void refresh();
    void noOpCommand();
    void closeActiveWindow();
    void pressUp();
    void pressDown();
    void pressLeft();
    void pressRight();
    void noOpKeyCommand();
    boolean isMicMuted();
    boolean isScreenSharing();
    long getElapsedTime();
    void toggleMic();
    void stopScreenSharing();
    void startRecording();
    void stopRecording();
    void openFile(String path);
    void setControlCallback(IConnectionStateListener cb);
    void setStateCallback(ControlStateCallback cb);
    void setScreenSharing(boolean start);
    void sendKeyCode(int keyCode);
}
