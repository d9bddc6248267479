package com.rentevio.ipc;

/**
 * Read by aidl for RemoteControl only: its Java code is the hand-written
 * com/rentevio/ipc/IConnectionStateListener.java, so the build does not generate it.
 */
interface IConnectionStateListener {
    void onConnected();
    void onDisconnected();
}
