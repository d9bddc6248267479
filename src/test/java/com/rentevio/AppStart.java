package com.rentevio;

import android.content.Intent;

import com.rentevio.smartclass.teacher.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as a device would, with the stand-in classroom PC server running beside it as its
 * own program, and prints what both log. Not part of the test run:
 * mvn -B test -Dtest=AppStart -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // The server is launched from its source file, so java must be on the path and the working
        // directory must be the project root.
        Process server = new ProcessBuilder("java", "stubs/pcserver/ClassroomPcServer.java").redirectErrorStream(true).start();
        // Draining the server's output keeps a full pipe from stalling it.
        Thread output = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    System.out.println("PC: " + line);
                }
            } catch (IOException ignored) {
                // the server ended
            }
        });
        // A daemon thread cannot keep the JVM alive once the server is destroyed.
        output.setDaemon(true);
        output.start();
        try {
            // A fixed wait, not a readiness check, gives the server time to start listening.
            Thread.sleep(3000);
            Device device = new Device();
            device.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
            // The -Dseconds property is in seconds and defaults to 60.
            device.run(Long.getLong("seconds", 60) * 1000);
        } finally {
            server.destroy();
        }
    }
}
