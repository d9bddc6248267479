package com.rentevio;

import com.rentevio.ik.AppContext;
import com.rentevio.ik.ClientSession;
import com.rentevio.ik.net.ServerEntry;

import org.junit.rules.ExternalResource;

import pcserver.ClassroomPcServer;

/**
 * Runs the stand-in classroom PC server on this machine for a test, and ends the app's session
 * after it.
 */
public class PcServerRule extends ExternalResource {
    /**
     * A new Device per rule, and so per test. Its constructor needs the Robolectric application,
     * so the rule only works under the Robolectric runner.
     */
    public final Device device = new Device();
    public ClassroomPcServer server;
    private final String platform;

    public PcServerRule(String platform) {
        this.platform = platform;
    }

    @Override
    protected void before() throws Throwable {
        server = new ClassroomPcServer("Test PC", platform);
        server.start();
    }

    @Override
    protected void after() {
        // Screens and services close first. Then the session, which AppContext keeps across tests,
        // is disconnected, and only then does the server stop.
        device.shutdown();
        ClientSession session = AppContext.getSession();
        if (session != null) {
            session.disconnect();
        }
        server.stop();
    }

    /**
     * Connects the app to the server, as the find-server dialog does, and waits until it is ready.
     */
    public ClientSession connect() {
        // Loopback, on the same port the app uses.
        ServerEntry entry = new ServerEntry("127.0.0.1", AppContext.PORT);
        entry.setPlatform(platform);
        ClientSession session = AppContext.connect(entry);
        if (!device.runUntil(session::isReady, 10000)) {
            throw new AssertionError("the session did not become ready");
        }
        return session;
    }

    /**
     * Waits until the server has printed a line that contains all the parts.
     */
    public boolean received(String... parts) {
        // A single line must hold every part; parts spread over different lines do not match.
        // Lines printed before this call count too.
        return device.runUntil(() -> server.received.stream().anyMatch(line -> {
            for (String part : parts) {
                if (!line.contains(part)) {
                    return false;
                }
            }
            return true;
        }), 5000);
    }
}
