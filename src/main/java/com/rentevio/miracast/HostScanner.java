/*
 * Probes a list of IP addresses on one TCP port and reports each host that answers with a 4-byte
 * zero code. The scan runs on this thread after start(). Each batch of up to 256 probes is run on
 * a cached thread pool and waited for with invokeAll before the next batch is built. Matches are
 * reported by calling the shared HostFoundListener from pool threads as they are found. The
 * running flag gates batches, and the caller's host list is emptied when the scan ends normally.
 */
package com.rentevio.miracast;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 主机扫描器
 */
final class HostScanner extends Thread {
    /**
     * 主机端口
     */
    private final int port;
    /**
     * The caller's own list; it is read by index and cleared after scanning.
     */
    private final List<String> hosts;
    private final HostFoundListener listener;

    // 子线程的执行状态
    private final AtomicBoolean running = new AtomicBoolean(false);

    public HostScanner(List<String> hosts, int port, HostFoundListener listener) {
        this.hosts = hosts;
        this.port = port;
        this.listener = listener;
    }

    /**
     * Scans only if start() set the running flag and there is at least one host, so calling run()
     * directly does nothing.
     */
    @Override
    public void run() {
        //开始扫描
        if (running.get() && hosts.size() > 0) {
            scan(hosts, port, listener);
        }
    }

    /**
     * Sets the flag before the thread starts so run() sees it as true.
     */
    @Override
    public void start() {
        running.set(true);
        super.start();
    }

    /**
     * 扫描服务器
     *
     * @param hosts 主机列表
     */
    private void scan(List<String> hosts, int port, HostFoundListener listener) {
        // Probes are batched every 256 hosts: with 600 hosts, invokeAll runs at i = 255, i = 511
        // and i = 599 (the final 88), each call blocking until its batch ends. If the flag is
        // found cleared at a batch boundary, the loop stops without running that batch.
        ExecutorService executor = null;
        try {
            long t1 = SystemClock.uptimeMillis();
            executor = Executors.newCachedThreadPool();
            List<HostProbe> probeList = new ArrayList<>(256);
            final int hostCount = hosts.size();
            for (int i = 0; i < hostCount; i++) {
                probeList.add(new HostProbe(hosts.get(i), port, listener));
                if ((i + 1) == hostCount || (((i + 1) & 0xff) == 0)) {
                    if (running.get()) {
                        // A copy is passed so clearing probeList for the next batch cannot affect
                        // the tasks already submitted.
                        executor.invokeAll(new ArrayList(probeList));
                        probeList.clear();
                        System.gc();
                    } else {
                        break;
                    }
                }
            }
            // Reached after a normal finish or a break, but skipped if an exception is thrown.
            hosts.clear();
            probeList.clear();
            long t2 = SystemClock.uptimeMillis();
            // Elapsed time is reported in whole seconds, truncated by integer division.
            Log.d(getClass().getSimpleName(), String.format("扫描完成,耗时%d秒!", ((int) ((t2 - t1) / 1000))));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "扫描服务出错!");
            e.printStackTrace();
        } finally {
            if (executor != null) {
                executor.shutdown();
            }
        }
    }

    /**
     * 主机探测器
     */
    private final static class HostProbe implements Callable {
        private String host;
        private int port;
        private HostFoundListener listener;

        HostProbe(String host, int port, HostFoundListener listener) {
            this.host = host;
            this.port = port;
            this.listener = listener;
        }

        /**
         * Always returns null; results are reported only through the listener.
         */
        @Override
        public Object call() throws IOException {
            return probe();
        }

        /**
         * Stops when the buffer is full, the stream ends or the time limit passes. The limit is
         * checked only between reads, so a blocked read is bounded by the socket's SO_TIMEOUT,
         * whose exception reaches probe().
         */
        private int readWithTimeout(InputStream in, byte[] buffer, long timeoutMillis) throws IOException {
            int readOffset = 0;
            long startTime = SystemClock.uptimeMillis();
            while ((SystemClock.uptimeMillis() - startTime < timeoutMillis) && readOffset < buffer.length) {
                int readLength = buffer.length - readOffset;
                int bytesRead = in.read(buffer, readOffset, readLength);
                if (bytesRead == -1) {
                    break;
                }
                readOffset += bytesRead;
            }
            return readOffset;
        }

        public String probe() throws IOException {
            Socket socket = null;
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), 3000);
                socket.setSoTimeout(3000);

                final ByteBuffer b = ByteBuffer.allocate(4);
                // The 4-byte code is decoded in this device's native byte order.
                b.order(ByteOrder.nativeOrder());

                if (readWithTimeout(socket.getInputStream(), b.array(), 3000) != b.capacity()) {
                    return null;
                }
                // Filling the backing array leaves the position at 0, so getInt reads the four
                // received bytes.
                int code = b.getInt();
                if (code != 0) {
                    return null;
                }

                if (listener != null) {
                    listener.onHostFound(host, port);
                }
            } catch (Exception e) {
                // 无法连接的主机直接忽略
            } finally {
                if (socket != null) {
                    socket.close();
                }
                // Clearing the listener after the first probe means this probe object can report a
                // host at most once.
                listener = null;
            }
            return null;
        }
    }

    public interface HostFoundListener {
        /**
         * 回调当查找到主机时
         *
         * @param host 主机IP地址
         * @param port 主机端口
         */
        void onHostFound(String host, int port);
    }

}
