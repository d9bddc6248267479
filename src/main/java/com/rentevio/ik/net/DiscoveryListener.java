package com.rentevio.ik.net;

/**
 * Called off the main thread, so implementations post UI work elsewhere, as FindServerDialog does.
 */
public interface DiscoveryListener {
    /**
     * Called on the search thread for each answer.
     */
    void onServerFound(ServerEntry entry);
}
