package com.rentevio.ik.net;

import android.util.Log;

import com.rentevio.common.util.IoUtils;
import com.rentevio.ik.AppContext;
import com.rentevio.ik.msg.MsgServerInfo;
import com.c.message.Message2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.List;

public class ServerSearcher extends DiscoverTask {

    public ServerSearcher(int port) {
        super(port);
    }

    private String findBroadcastAddress(String address) {
        String broadcastAddress = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    InetAddress inetAddress = interfaceAddress.getAddress();
                    if (inetAddress != null && !inetAddress.isLoopbackAddress()) {
                        String hostAddress = inetAddress.getHostAddress();
                        if (!hostAddress.contains(":")) {
                            if (address != null && address.equals(inetAddress.getHostAddress())) {
                                broadcastAddress = interfaceAddress.getBroadcast().getHostAddress();
                                break;
                            }
                        }
                    }
                }
                if (broadcastAddress != null) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return broadcastAddress;
    }

    @Override
    protected void search(List<String> ifaces, String bind, int port, DiscoveryListener listener) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSendBufferSize(65536);
            socket.setReceiveBufferSize(65536);

            ReplyReceiver receiver = new ReplyReceiver(socket, port, listener);
            receiver.start();

            byte[] data = "hello".getBytes();
            String bcAddr = findBroadcastAddress(bind);

            if (bcAddr != null) {
                Log.d("广播地址", bcAddr);
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(bcAddr), AppContext.PORT));
            } else {
                for (String iface : ifaces) {
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(iface), AppContext.PORT));
                }
            }

            // wait up to 8 seconds for replies
            long deadline = System.currentTimeMillis() + (1000 * 8);
            while (deadline - System.currentTimeMillis() > 0 && isRunning()) {
                Thread.sleep(50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(socket);
        }
    }

    private static class ReplyReceiver extends Thread {
        private DatagramSocket socket;
        private DiscoveryListener listener;
        private int port;

        ReplyReceiver(DatagramSocket socket, int port, DiscoveryListener listener) {
            this.socket = socket;
            this.listener = listener;
            this.port = port;
        }

        @Override
        public void run() {
            byte[] bytes = new byte[16388];
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);

            byteBuffer.order(ByteOrder.nativeOrder());

            while (true) {
                packet.setData(bytes, 0, bytes.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    break;
                }
                if (packet.getLength() > 4) {
                    // 读取前面四个字节
                    ((Buffer) byteBuffer).clear();
                    byteBuffer.put(packet.getData(), 0, 4);
                    ((Buffer) byteBuffer).rewind();
                    int msgLen = byteBuffer.getInt();
                    if (msgLen > 0 && msgLen <= 16384) {
                        MsgServerInfo msg = (MsgServerInfo) Message2.fromBytes(packet.getData(), 4, packet.getLength() - 4);
                        if (listener != null && msg != null) {
                            if (msg.useable) {
                                ServerEntry entry = new ServerEntry(packet.getAddress().getHostAddress(), port);
                                entry.setName(msg.name);
                                entry.setPlatform(msg.platform);
                                listener.onServerFound(entry);
                            }
                        }
                    } else {
                        Log.e(this.getClass().getSimpleName(), "消息长度异常，" + msgLen);
                    }
                }
            }
        }
    }
}
