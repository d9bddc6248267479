package pcserver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the classroom PC's server program, which is not available here. It answers the
 * app's UDP "hello" with its name and platform, accepts the app's session, says "notify-connected",
 * answers heartbeats and prints every other message it receives, decoded. It is also the PC's
 * mirroring receiver: it greets each connection with the int 0 and prints the frames sent to it.
 * Typed commands: "live" asks the app for its screen, "stop-live" ends it; the app's "mirror"
 * command, on or off, is answered the same way.
 *
 * Run: java stubs/pcserver/ClassroomPcServer.java [name] [platform]
 */
public class ClassroomPcServer {
    public static final int DISCOVERY_PORT = 37371;
    public static final int COMMAND_PORT = 37372;
    public static final int RECEIVER_PORT = 37380;

    private static final Pattern URL = Pattern.compile("\"url\":\"(http[^\"]+)\"");
    private static final String LIVE = "{\"cmd\":\"request-desktop-live\",\"msg\":{\"port\":" + RECEIVER_PORT + "}}";
    private static final String STOP_LIVE = "{\"cmd\":\"stop-desktop-live\",\"msg\":{}}";

    private final String name;
    private final String platform;
    private final List<Socket> sessions = new CopyOnWriteArrayList<>();
    /**
     * Every line printed for a received message, in order.
     */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final List<java.io.Closeable> sockets = new CopyOnWriteArrayList<>();
    private final List<Thread> threads = new CopyOnWriteArrayList<>();

    public ClassroomPcServer(String name, String platform) {
        this.name = name;
        this.platform = platform;
    }

    public static void main(String[] args) throws IOException {
        ClassroomPcServer server = new ClassroomPcServer(args.length > 0 ? args[0] : "Classroom PC",
                args.length > 1 ? args[1] : "windows");
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("live")) {
                server.send(LIVE);
            } else if (line.trim().equals("stop-live")) {
                server.send(STOP_LIVE);
            }
        }
    }

    public void start() throws IOException {
        final DatagramSocket udp = new DatagramSocket(DISCOVERY_PORT);
        final ServerSocket commands = listen(COMMAND_PORT);
        final ServerSocket receiver = listen(RECEIVER_PORT);
        sockets.add(udp);
        thread(() -> {
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                if (new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).equals("hello")) {
                    String info = "{\"useable\":true,\"name\":\"" + name + "\",\"platform\":\"" + platform + "\"}";
                    byte[] message = message("{\"className\":\"com.rentevio.ik.msg.MsgServerInfo\",\"msgJson\":"
                            + quote(info) + "}", new byte[0]);
                    byte[] reply = frame(message);
                    udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    System.out.println("discovery from " + packet.getAddress().getHostAddress());
                }
            }
        });
        thread(() -> {
            while (true) {
                Socket socket = commands.accept();
                sessions.add(socket);
                System.out.println("session from " + socket.getInetAddress().getHostAddress());
                thread(() -> serveSession(socket));
                write(socket, message("{\"cmd\":\"notify-connected\",\"msg\":{\"devId\":\"pc-1\",\"devName\":\""
                        + name + "\",\"serverInfo\":{\"version\":\"1.0\",\"httpPort\":0}}}", new byte[0]));
            }
        });
        thread(() -> {
            while (true) {
                Socket socket = receiver.accept();
                thread(() -> {
                    socket.getOutputStream().write(new byte[4]);
                    readFrames(socket, "receiver");
                });
            }
        });
        System.out.println(name + " (" + platform + ") listening: discovery " + DISCOVERY_PORT
                + "/udp, session " + COMMAND_PORT + ", receiver " + RECEIVER_PORT);
    }

    public void stop() {
        for (java.io.Closeable socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        for (Socket session : sessions) {
            try {
                session.close();
            } catch (IOException ignored) {
            }
        }
        // a socket is freed once the thread blocked on it has returned
        for (Thread thread : threads) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Sends a control message (its JSON header) to every session.
     */
    public void send(String json) {
        for (Socket session : sessions) {
            try {
                write(session, message(json, new byte[0]));
            } catch (IOException e) {
                sessions.remove(session);
            }
        }
    }

    private void serveSession(Socket socket) throws IOException {
        readFrames(socket, "session");
        sessions.remove(socket);
    }

    /**
     * Prints each frame: a 4-byte little-endian length, then a 4-byte JSON length, the JSON and
     * the binary data. Heartbeats are answered, not printed.
     */
    private void readFrames(Socket socket, String who) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        try {
            while (true) {
                byte[] frame = new byte[readLength(in)];
                in.readFully(frame);
                int jsonLength = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getInt();
                String json = new String(frame, 4, jsonLength, StandardCharsets.UTF_8);
                int dataLength = frame.length - 4 - jsonLength;
                if (json.contains("MsgHeartbeat")) {
                    write(socket, message("{\"cmd\":\"heartbeat\",\"msg\":{}}", new byte[0]));
                    continue;
                }
                String text = json.replace("\\\"", "\"");
                print(who + " received " + text + (dataLength > 0 ? " + " + dataLength + " bytes" : ""));
                if (text.contains("\"command\":\"mirror\"")) {
                    send(text.contains("\"value\":1") ? LIVE : STOP_LIVE);
                }
                Matcher url = URL.matcher(text.replace("\\u003d", "="));
                if (url.find()) {
                    fetch(url.group(1));
                }
            }
        } catch (IOException e) {
            System.out.println(who + " closed");
        }
    }

    private void print(String line) {
        received.add(line);
        System.out.println(line);
    }

    private static int readLength(DataInputStream in) throws IOException {
        byte[] header = new byte[4];
        in.readFully(header);
        return ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private void fetch(String address) {
        try (InputStream in = new URL(address).openStream()) {
            print("fetched " + address + ": " + in.readAllBytes().length + " bytes");
        } catch (IOException e) {
            print("fetch failed " + address + ": " + e);
        }
    }

    private static byte[] message(String json, byte[] data) {
        byte[] header = json.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + header.length + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(header.length).put(header).put(data).array();
    }

    private static byte[] frame(byte[] message) {
        return ByteBuffer.allocate(4 + message.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(message.length).put(message).array();
    }

    private static synchronized void write(Socket socket, byte[] message) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(frame(message));
        out.flush();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private ServerSocket listen(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        sockets.add(socket);
        return socket;
    }

    private interface Task {
        void run() throws IOException;
    }

    private void thread(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException ignored) {
                // closed
            }
        });
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }
}
