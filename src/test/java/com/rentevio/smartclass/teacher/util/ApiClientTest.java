package com.rentevio.smartclass.teacher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.rentevio.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;
import okhttp3.Call;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final Device device = new Device();
    private final List<String> results = new CopyOnWriteArrayList<>();

    private final ApiClient.ResultListener listener = new ApiClient.ResultListener() {
        @Override
        public void onSuccess(Call call, String response) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(response);
        }

        @Override
        public void onFailure(Call call, String status) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            // A refused connection has no HTTP status, so status must be null.
            assertNull(status);
            results.add("failure");
        }
    };

    @Test
    public void theBodyReachesTheListenerAndTheCookieGoesBack() throws Exception {
        // Port 0 lets the system pick a free port, read back after start().
        NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                // Echoes the request's cookie header; with none sent, get gives null and the body
                // reads "cookie=null".
                Response response = newFixedLengthResponse("cookie=" + session.getHeaders().get("cookie"));
                response.addHeader("Set-Cookie", "sid=42; Path=/");
                return response;
            }
        };
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getListeningPort() + "/login";
            ApiClient.getInstance().enqueue(new Request.Builder().url(url).build(), listener);
            // Waiting for the first reply before sending again lets its cookie be stored first.
            assertTrue(device.runUntil(() -> results.size() == 1, 5000));
            // The same shared client must send sid=42 back, giving "cookie=sid=42".
            ApiClient.getInstance().enqueue(new Request.Builder().url(url).build(), listener);
            assertTrue(device.runUntil(() -> results.size() == 2, 5000));
            assertEquals(List.of("cookie=null", "cookie=sid=42"), results);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRefusedConnectionReachesOnFailure() throws Exception {
        int port;
        // Binding port 0 and closing at once yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ApiClient.getInstance().enqueue(new Request.Builder().url("http://127.0.0.1:" + port + "/").build(), listener);
        assertTrue(device.runUntil(() -> !results.isEmpty(), 5000));
        assertEquals(List.of("failure"), results);
    }
}
