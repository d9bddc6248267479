package com.rentevio.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote control surface served by Stub. These methods declare no RemoteException, so
 * implementations report failures only as unchecked exceptions.
 */
public interface IExternalController extends IInterface {

    boolean isConnected();

    void start();

    void stop();

    void resume();

    void reset();

    boolean isMuted();

    void mute();

    void unmute();

    boolean isLocked();

    void lock();

    void unlock();

    boolean isRecording();

    void startRecording();

    void stopRecording();

    boolean isVisible();

    void show();

    void hide();

    boolean isActive();

    void activate();

    void deactivate();

    int getMode();

    void setMode(int mode);

    void clear();

    void refresh();

    void sync();

    void setTitle(String title);

    void connect();

    void disconnect();

    void setConnectionStateListener(IConnectionStateListener listener);

    void setToolsStateListener(IToolsStateListener listener);

    void enterFullscreen();

    void exitFullscreen();

    void captureScreen();

    boolean isScreenOn();

    boolean isAudioEnabled();

    long getTimestamp();

    void setEnabled(boolean enabled);

    void rotate();

    void flip();

    void save();

    void finish();

    /**
     * Server side that decodes each transaction code and calls the matching method on this object.
     */
    abstract class Stub extends Binder implements IExternalController {
        /**
         * The descriptor must match the token that callers write, or enforceInterface rejects
         * every call.
         */
        private static final String DESCRIPTOR = "com.rentevio.core.IExternalController";

        // 事务代码
        static final int TRANSACTION_isConnected = 1;
        static final int TRANSACTION_start = 2;
        static final int TRANSACTION_stop = 3;
        static final int TRANSACTION_setConnectionStateListener = 4;
        static final int TRANSACTION_setTitle = 5;
        static final int TRANSACTION_resume = 6;
        static final int TRANSACTION_reset = 7;
        static final int TRANSACTION_isMuted = 8;
        static final int TRANSACTION_mute = 9;
        static final int TRANSACTION_unmute = 10;
        static final int TRANSACTION_isLocked = 11;
        static final int TRANSACTION_lock = 12;
        static final int TRANSACTION_unlock = 13;
        static final int TRANSACTION_isRecording = 14;
        static final int TRANSACTION_startRecording = 15;
        static final int TRANSACTION_stopRecording = 16;
        static final int TRANSACTION_isVisible = 17;
        static final int TRANSACTION_show = 18;
        static final int TRANSACTION_hide = 19;
        static final int TRANSACTION_isActive = 20;
        static final int TRANSACTION_activate = 21;
        static final int TRANSACTION_deactivate = 22;
        static final int TRANSACTION_setToolsStateListener = 23;
        static final int TRANSACTION_getMode = 24;
        static final int TRANSACTION_setMode = 25;
        static final int TRANSACTION_clear = 26;
        static final int TRANSACTION_refresh = 27;
        static final int TRANSACTION_sync = 28;
        static final int TRANSACTION_connect = 29;
        static final int TRANSACTION_disconnect = 30;
        static final int TRANSACTION_enterFullscreen = 31;
        static final int TRANSACTION_exitFullscreen = 32;
        static final int TRANSACTION_captureScreen = 33;
        static final int TRANSACTION_isScreenOn = 34;
        static final int TRANSACTION_isAudioEnabled = 35;
        static final int TRANSACTION_getTimestamp = 36;
        static final int TRANSACTION_setEnabled = 37;
        static final int TRANSACTION_rotate = 38;
        static final int TRANSACTION_flip = 39;
        static final int TRANSACTION_save = 40;
        static final int TRANSACTION_finish = 41;

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface return it
            // directly to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so asBinder hands out this object.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Binder's interface query is answered with the descriptor string.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isConnected: {
                    // Every case checks the interface token before reading arguments, because the
                    // token comes first in the parcel.
                    data.enforceInterface(DESCRIPTOR);
                    boolean __result = isConnected();
                    // writeNoException must come before any result, because the caller reads the
                    // exception header first.
                    reply.writeNoException();
                    // Booleans travel as an int, 1 or 0, and readers treat any nonzero value as
                    // true.
                    reply.writeInt((__result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    start();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setConnectionStateListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder from the caller becomes a null listener here, so
                    // setConnectionStateListener must accept null.
                    IConnectionStateListener listener = IConnectionStateListener.Stub.asInterface(data.readStrongBinder());
                    setConnectionStateListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setTitle: {
                    data.enforceInterface(DESCRIPTOR);
                    // readString can return null when the caller wrote a null title.
                    String title = data.readString();
                    setTitle(title);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resume: {
                    data.enforceInterface(DESCRIPTOR);
                    resume();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reset: {
                    data.enforceInterface(DESCRIPTOR);
                    reset();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isMuted: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean __result = isMuted();
                    reply.writeNoException();
                    reply.writeInt((__result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_mute: {
                    data.enforceInterface(DESCRIPTOR);
                    mute();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unmute: {
                    data.enforceInterface(DESCRIPTOR);
                    unmute();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isLocked: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean __result = isLocked();
                    reply.writeNoException();
                    reply.writeInt((__result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_lock: {
                    data.enforceInterface(DESCRIPTOR);
                    lock();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unlock: {
                    data.enforceInterface(DESCRIPTOR);
                    unlock();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isRecording: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean __result = isRecording();
                    reply.writeNoException();
                    reply.writeInt((__result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_startRecording: {
                    data.enforceInterface(DESCRIPTOR);
                    startRecording();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopRecording: {
                    data.enforceInterface(DESCRIPTOR);
                    stopRecording();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isVisible: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean __result = isVisible();
                    reply.writeNoException();
                    reply.writeInt((__result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_show: {
                    data.enforceInterface(DESCRIPTOR);
                    show();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_hide: {
                    data.enforceInterface(DESCRIPTOR);
                    hide();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isActive: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean __result = isActive();
                    reply.writeNoException();
                    reply.writeInt((__result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_activate: {
                    data.enforceInterface(DESCRIPTOR);
                    activate();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_deactivate: {
                    data.enforceInterface(DESCRIPTOR);
                    deactivate();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setToolsStateListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // As with the connection listener, a null binder arrives as a null listener.
                    IToolsStateListener listener = IToolsStateListener.Stub.asInterface(data.readStrongBinder());
                    setToolsStateListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int __result = getMode();
                    reply.writeNoException();
                    reply.writeInt(__result);
                    return true;
                }
                case TRANSACTION_setMode: {
                    data.enforceInterface(DESCRIPTOR);
                    // The mode is passed on as sent, with no range check here.
                    int mode = data.readInt();
                    setMode(mode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clear: {
                    data.enforceInterface(DESCRIPTOR);
                    clear();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_refresh: {
                    data.enforceInterface(DESCRIPTOR);
                    refresh();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sync: {
                    data.enforceInterface(DESCRIPTOR);
                    sync();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_connect: {
                    data.enforceInterface(DESCRIPTOR);
                    connect();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    disconnect();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_enterFullscreen: {
                    data.enforceInterface(DESCRIPTOR);
                    enterFullscreen();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_exitFullscreen: {
                    data.enforceInterface(DESCRIPTOR);
                    exitFullscreen();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_captureScreen: {
                    data.enforceInterface(DESCRIPTOR);
                    captureScreen();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isScreenOn: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean __result = isScreenOn();
                    reply.writeNoException();
                    reply.writeInt((__result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_isAudioEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean __result = isAudioEnabled();
                    reply.writeNoException();
                    reply.writeInt((__result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_getTimestamp: {
                    data.enforceInterface(DESCRIPTOR);
                    long __result = getTimestamp();
                    reply.writeNoException();
                    // The timestamp is written as a long, so the caller must read it with
                    // readLong, not readInt.
                    reply.writeLong(__result);
                    return true;
                }
                case TRANSACTION_setEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int is read as true.
                    boolean enabled = data.readInt() != 0;
                    setEnabled(enabled);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_rotate:{
                    data.enforceInterface(DESCRIPTOR);
                    rotate();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_flip: {
                    data.enforceInterface(DESCRIPTOR);
                    flip();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_save: {
                    data.enforceInterface(DESCRIPTOR);
                    save();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_finish: {
                    data.enforceInterface(DESCRIPTOR);
                    finish();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes that no case matches go to Binder, which handles its own system codes and
            // otherwise returns false.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
