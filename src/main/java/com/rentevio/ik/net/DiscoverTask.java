package com.rentevio.ik.net;

import com.link.core.NetUtils;

import java.net.InterfaceAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs search rounds on its own thread, one after another, until stopped.
 */
public abstract class DiscoverTask {
    private final int port;
    /**
     * Written by stop() on the caller's thread and read by the search thread each round.
     */
    private volatile boolean running;

    protected DiscoverTask(int port) {
        this.port = port;
    }

    public void start(final DiscoveryListener listener) {
        // A start while running does nothing.
        if (running) {
            return;
        }
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    List<String> ifaces = new ArrayList<>();
                    // Addresses are read again each round, so interfaces that come or go are
                    // picked up.
                    for (InterfaceAddress address : NetUtils.getInterfaceAddresses()) {
                        ifaces.add(address.getAddress().getHostAddress());
                    }
                    // With no address the thread ends, and isRunning turns false without a stop().
                    if (ifaces.isEmpty()) {
                        break;
                    }
                    // the first address is the one NetUtils.getLocalIp answers
                    search(ifaces, ifaces.get(0), port, listener);
                }
                // Also reached after stop(), once the current round returns.
                running = false;
            }
        }, getClass().getSimpleName()).start();
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * One search round, which returns when it is over or the task is stopped.
     */
    protected abstract void search(List<String> ifaces, String bind, int port, DiscoveryListener listener);
}
