package com.rentevio.ik;

/**
 * Told when a session connects and when it disconnects.
 */
public interface SessionListener {
    void onSessionConnected(ClientSession session);

    void onSessionDisconnected(ClientSession session);
}
