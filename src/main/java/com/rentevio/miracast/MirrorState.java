/*
 * Holds one process-wide mirroring flag and a single listener, notified only when the flag
 * actually changes between active and inactive.
 */
package com.rentevio.miracast;

/**
 * 观察者模式,用于监听 镜像服务状态变化
 */
public final class MirrorState {

    private static boolean active;
    private static MirrorListener listener;

    public static synchronized void setListener(MirrorListener listener) {
        MirrorState.listener = listener;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Repeated calls while already active do not notify the listener again.
     */
    static synchronized void activate() {
        if (!active) {
            active = true;
            if (listener != null) {
                listener.onStart();
            }
        }
    }

    static synchronized void deactivate() {
        if (active) {
            active = false;
            if (listener != null) {
                listener.onStop();
            }
        }
    }

    public interface MirrorListener {
        void onStart();

        void onStop();
    }
}
