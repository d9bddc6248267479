/*
 * Bound service that lets another app drive the teacher client's current session through the
 * RemoteControl AIDL interface. Each bind creates a ControlBinder. It reads state from
 * AppContext's current session, posts feature toggles to the app handler, and sends key events.
 * The client registers callbacks that CallbackListener relays as session events arrive. Listeners
 * reach sessions through an AppContext session callback that the binder registers and that is
 * removed on unbind, when the binder and its callbacks are discarded.
 */
package com.rentevio.smartclass.teacher;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.grafika.CameraLiveActivity;
import com.rentevio.ik.AppContext;
import com.rentevio.ik.ClientSession;
import com.rentevio.ik.FindServerActivity;
import com.rentevio.ik.SessionListener;
import com.rentevio.ik.StateListener;
import com.rentevio.ik.msg.MsgKeyEventEx;
import com.rentevio.ipc.IConnectionStateListener;
import com.rentevio.remote.ControlStateCallback;
import com.rentevio.remote.RemoteControl;

public class ExternalControlService extends Service {

    /**
     * Created lazily on the first bind and dropped on unbind, so each bind cycle gets fresh
     * callback state.
     */
    private ControlBinder controlBinder;

    public ExternalControlService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        if (controlBinder == null) {
            controlBinder = new ControlBinder();
        }
        return controlBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (controlBinder != null) {
            controlBinder.release();
            controlBinder = null;
        }
        return super.onUnbind(intent);
    }

    /**
     * Implements the AIDL stub, whose methods run on incoming binder threads. Methods that change
     * media state post to the app handler, while queries and several other commands call the
     * session directly.
     */
    private class ControlBinder extends RemoteControl.Stub {

        /**
         * Queue for the posted toggles, so they run on the handler's thread rather than on a
         * binder thread.
         */
        private final Handler handler = App.getHandler();
        /**
         * One object serves as both state and session listener for every session this binder sees,
         * so callbacks set once keep working across reconnects.
         */
        private final CallbackListener callbackHolder = new CallbackListener();
        private AppContext.SessionCallback sessionCallback;

        ControlBinder() {
            // Listeners are attached to each session created afterwards, not to one already
            // running, until release.
            AppContext.addSessionCallback(sessionCallback = new AppContext.SessionCallback() {
                @Override
                public void onSessionCreated(ClientSession session) {
                    session.setStateListener(callbackHolder);
                    session.setSessionListener(callbackHolder);
                }
            });
        }

        /**
         * Unregisters the session callback first so no new session picks up these listeners, then
         * clears the client callbacks and detaches from the current session.
         */
        void release() {
            AppContext.removeSessionCallback(sessionCallback);
            callbackHolder.clear();
            ClientSession session = AppContext.getSession();
            if (session != null) {
                session.setStateListener(null);
                session.setSessionListener(null);
            }
        }

        /**
         * Builds one key message with any modifier flags set and sends it on the current session;
         * without a session the key is dropped silently.
         */
        private void sendKeyEvent(int keyCode, boolean withCtrl, boolean withShift, boolean withAlt) {
            ClientSession session = AppContext.getSession();
            if (session != null) {
                MsgKeyEventEx controlMsg = new MsgKeyEventEx(keyCode);
                if (withShift) {
                    controlMsg.setShiftFlag();
                }
                if (withCtrl) {
                    controlMsg.setCtrlFlag();
                }
                if (withAlt) {
                    controlMsg.setAltFlag();
                }
                session.sendMessage(null, controlMsg);
            }
        }

        @Override
        public boolean isConnected() throws RemoteException {
            ClientSession session = AppContext.getSession();
            return session != null && session.isReady();
        }

        @Override
        public void showFindServer() throws RemoteException {
            Intent intent = new Intent(getApplicationContext(), FindServerActivity.class);
            // NEW_TASK is needed because the activity is started from a Service context;
            // SINGLE_TOP reuses the screen if it is already on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        @Override
        public void disconnect() throws RemoteException {
            ClientSession session = AppContext.getSession();
            if (session != null) {
                session.disconnect();
            }
        }

        @Override
        public void showMain() throws RemoteException {
            // Same flags as showFindServer, bringing the main screen forward from a Service
            // context.
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        @Override
        public void showCameraLive() throws RemoteException {
            Intent intent = new Intent(getApplicationContext(), CameraLiveActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        @Override
        public boolean isMirroring() throws RemoteException {
            ClientSession session = AppContext.getSession();
            return session != null && session.isMirroring();
        }

        @Override
        public void startMirror() throws RemoteException {
            // Posted so the check and the toggle run together on the handler thread; calling
            // startMirror while already mirroring leaves mirroring on instead of toggling it off.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ClientSession session = AppContext.getSession();
                    if (session != null && !session.isMirroring()) {
                        session.toggleMirror();
                    }
                }
            });
        }

        @Override
        public void stopMirror() throws RemoteException {
            // Toggles only while mirroring, so a second stop does nothing once the first has taken
            // effect.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ClientSession session = AppContext.getSession();
                    if (session != null && session.isMirroring()) {
                        session.toggleMirror();
                    }
                }
            });
        }

        @Override
        public boolean isVideoPlaying() throws RemoteException {
            ClientSession session = AppContext.getSession();
            return session != null && session.isVideoPlaying();
        }

        @Override
        public void startVideo() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ClientSession session = AppContext.getSession();
                    if (session != null && !session.isVideoPlaying()) {
                        session.toggleVideo();
                    }
                }
            });
        }

        @Override
        public void stopVideo() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ClientSession session = AppContext.getSession();
                    if (session != null && session.isVideoPlaying()) {
                        session.toggleVideo();
                    }
                }
            });
        }

        @Override
        public boolean isCameraOn() throws RemoteException {
            ClientSession session = AppContext.getSession();
            return session != null && session.isCameraOn();
        }

        @Override
        public void openCamera() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ClientSession session = AppContext.getSession();
                    if (session != null && !session.isCameraOn()) {
                        session.toggleCamera();
                    }
                }
            });
        }

        @Override
        public void closeCamera() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ClientSession session = AppContext.getSession();
                    if (session != null && session.isCameraOn()) {
                        session.toggleCamera();
                    }
                }
            });
        }

        @Override
        public boolean isPaused() throws RemoteException {
            ClientSession session = AppContext.getSession();
            return session != null && session.isPaused();
        }

        @Override
        public void pause() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ClientSession session = AppContext.getSession();
                    if (session != null && !session.isPaused()) {
                        session.togglePause();
                    }
                }
            });
        }

        @Override
        public void resume() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ClientSession session = AppContext.getSession();
                    if (session != null && session.isPaused()) {
                        session.togglePause();
                    }
                }
            });
        }

        @Override
        public boolean isAudioMuted() throws RemoteException {
            ClientSession session = AppContext.getSession();
            return session != null && session.isAudioMuted();
        }

        @Override
        public void muteAudio() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ClientSession session = AppContext.getSession();
                    if (session != null && !session.isAudioMuted()) {
                        session.toggleAudioMute();
                    }
                }
            });
        }

        @Override
        public void unmuteAudio() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ClientSession session = AppContext.getSession();
                    if (session != null && session.isAudioMuted()) {
                        session.toggleAudioMute();
                    }
                }
            });
        }

        @Override
        public int rotateScreen() throws RemoteException {
            ClientSession session = AppContext.getSession();
            if (session != null) {
                session.toggleRotation();
            }
            return 0;
        }

        @Override
        public void refresh() throws RemoteException {
            ClientSession session = AppContext.getSession();
            if (session != null) {
                session.requestRefresh();
            }
        }

        @Override
        public void noOpCommand() throws RemoteException {
        }

        // Key codes below are Windows virtual-key codes sent to the server
        @Override
        public void closeActiveWindow() throws RemoteException {
            sendKeyEvent(115, false, false, true);
        }

        @Override
        public void pressUp() throws RemoteException {
            // Arrow keys are sent without modifiers; with no session they are dropped.
            sendKeyEvent(38, false, false, false);

        }

        @Override
        public void pressDown() throws RemoteException {
            sendKeyEvent(40, false, false, false);
        }

        @Override
        public void pressLeft() throws RemoteException {
            sendKeyEvent(37, false, false, false);
        }

        @Override
        public void pressRight() throws RemoteException {
            sendKeyEvent(39, false, false, false);
        }

        @Override
        public void noOpKeyCommand() throws RemoteException {

        }

        @Override
        public boolean isMicMuted() throws RemoteException {
            ClientSession session = AppContext.getSession();
            return session != null && session.isMicMuted();
        }

        @Override
        public boolean isScreenSharing() throws RemoteException {
            ClientSession session = AppContext.getSession();
            return session != null && session.isScreenSharing();
        }

        @Override
        public long getElapsedTime() throws RemoteException {
            ClientSession session = AppContext.getSession();
            return session != null ? session.getElapsedTime() : 0L;
        }

        @Override
        public void toggleMic() throws RemoteException {
            ClientSession session = AppContext.getSession();
            if (session != null) {
                session.toggleMic();
            }
        }

        @Override
        public void stopScreenSharing() throws RemoteException {
            ClientSession session = AppContext.getSession();
            if (session != null) {
                if (session.isScreenSharing()) {
                    session.setScreenSharing(false);
                }
            }
        }

        @Override
        public void startRecording() throws RemoteException {
            ClientSession session = AppContext.getSession();
            if (session != null) {
                session.startRecording();
            }
        }

        @Override
        public void stopRecording() throws RemoteException {
            ClientSession session = AppContext.getSession();
            if (session != null) {
                session.stopRecording();
            }
        }

        @Override
        public void openFile(final String path) throws RemoteException {
            // The path is final so the posted runnable can capture it; the file opens later on the
            // handler, against whatever session exists then.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ClientSession session = AppContext.getSession();
                    if (session != null) {
                        session.openFile(path);
                    }
                }
            });
        }

        @Override
        public void setControlCallback(IConnectionStateListener cb) throws RemoteException {
            callbackHolder.callback = cb;
        }

        @Override
        public void setStateCallback(ControlStateCallback cb) throws RemoteException {
            callbackHolder.stateCallback = cb;
        }

        @Override
        public void setScreenSharing(boolean start) throws RemoteException {
            ClientSession session = AppContext.getSession();
            if (session != null) {
                session.setScreenSharing(start);
            }
        }

        @Override
        public void sendKeyCode(int keyCode) throws RemoteException {
            ClientSession session = AppContext.getSession();
            if (session != null) {
                session.sendKeyCode(keyCode);
            }
        }
    }

    /**
     * Relays session events to the remote client callbacks. Each handler rereads state from the
     * session rather than inferring it from the event name. A RemoteException from a dead client
     * is printed and swallowed so that session event delivery continues.
     */
    private static class CallbackListener implements SessionListener, StateListener {

        /**
         * Receives connect and disconnect events; null means nobody is listening.
         */
        private IConnectionStateListener callback;
        private ControlStateCallback stateCallback;

        /**
         * Called from release so a discarded binder stops calling into the client.
         */
        private void clear() {
            this.callback = null;
            this.stateCallback = null;
        }

        @Override
        public void onSessionConnected(ClientSession session) {
            if (callback != null) {
                try {
                    // A RemoteException here means the client process is gone; it is only printed,
                    // and the callback stays set until replaced or cleared.
                    callback.onConnected();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCameraOpened(ClientSession session) {
            if (stateCallback != null) {
                try {
                    // Sends the session's current camera flag, so opened and closed events share
                    // one callback method.
                    stateCallback.onCameraStateChanged(session.isCameraOn());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSessionDisconnected(ClientSession session) {
            if (callback != null) {
                try {
                    callback.onDisconnected();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCameraClosed(ClientSession session) {
            if (stateCallback != null) {
                try {
                    stateCallback.onCameraStateChanged(session.isCameraOn());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onAudioMuted(ClientSession session) {
            if (stateCallback != null) {
                try {
                    // Both mute events report isAudioMuted, so the client receives the state after
                    // the change.
                    stateCallback.onAudioStateChanged(session.isAudioMuted());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onAudioUnmuted(ClientSession session) {
            if (stateCallback != null) {
                try {
                    stateCallback.onAudioStateChanged(session.isAudioMuted());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPaused(ClientSession session) {
            if (stateCallback != null) {
                try {
                    // Pause and resume both report isPaused as read after the event fired.
                    stateCallback.onPauseStateChanged(session.isPaused());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onResumed(ClientSession session) {
            if (stateCallback != null) {
                try {
                    stateCallback.onPauseStateChanged(session.isPaused());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onVideoStarted(ClientSession session) {
            if (stateCallback != null) {
                try {
                    // Video start and stop share onVideoStateChanged and pass the current playing
                    // flag.
                    stateCallback.onVideoStateChanged(session.isVideoPlaying());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onVideoStopped(ClientSession session) {
            if (stateCallback != null) {
                try {
                    stateCallback.onVideoStateChanged(session.isVideoPlaying());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onMirrorStarted(ClientSession session) {
            if (stateCallback != null) {
                try {
                    // Mirror events follow the same pattern with isMirroring.
                    stateCallback.onMirrorStateChanged(session.isMirroring());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onMirrorStopped(ClientSession session) {
            if (stateCallback != null) {
                try {
                    stateCallback.onMirrorStateChanged(session.isMirroring());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
