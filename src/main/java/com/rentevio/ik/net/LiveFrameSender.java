package com.rentevio.ik.net;

import android.os.SystemClock;
import android.text.TextUtils;

import com.rentevio.common.util.FileUtils;
import com.rentevio.ik.AppContext;
import com.rentevio.ik.R;
import com.rentevio.ik.msg.MsgLiveData;
import com.link.core.Dispatcher;
import com.link.core.Session;
import com.c.message.Message2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public final class LiveFrameSender implements Dispatcher.Interceptor {
    private static final boolean skipNalInsert = !AppContext.isAuthorized();
    private static final File cacheFile = new File(AppContext.getContext().getCacheDir(), LiveFrameSender.class.getSimpleName());

    private volatile long pFrameTime;
    private volatile long iFrameTime;
    private volatile boolean needKeyFrame;

    private void prepareFrame(Message2 msg, boolean skipCheck) {
        if (iFrameTime > 0 && SystemClock.uptimeMillis() > iFrameTime) {
            this.iFrameTime = 0;
            final Session sender = AppContext.getSession();
            if (sender != null) {
                sender.post(new Runnable() {
                    @Override   // 发送I帧
                    public void run() {
                        if (!cacheFile.exists() || cacheFile.delete()) {
                            MsgLiveData liveData = new MsgLiveData();
                            liveData.flag = 2;
                            byte[] iframe = readStream(AppContext.getContext().getResources().openRawResource(R.raw.iframe));
                            liveData.setData(iframe);
                            sender.send(null, liveData);
                        }
                    }
                });
            }
        }

        if (pFrameTime > 0 && SystemClock.uptimeMillis() > pFrameTime) {
            this.pFrameTime = 0;
            final Session sender = AppContext.getSession();
            if (sender != null) {
                sender.post(new Runnable() {
                    @Override   // 发送P帧
                    public void run() {
                        MsgLiveData liveData = new MsgLiveData();
                        liveData.flag = 3;
                        byte[] pframe = readStream(AppContext.getContext().getResources().openRawResource(R.raw.pframe));
                        liveData.setData(pframe);
                        sender.send(null, liveData);
                    }
                });
            }
        }

        if (skipNalInsert) {
            skipCheck = false;
        } else if (!needKeyFrame) {
            skipCheck = true;
        }
        if (skipCheck || !(msg instanceof MsgLiveData)) {
            return;
        }

        // 在数据中写入NAL起始码
        MsgLiveData liveData = (MsgLiveData) msg;
        int beg = (int) (System.nanoTime() % liveData.dataLength);
        int off = Math.min(beg, liveData.dataLength - 4);
        liveData.data[off] = 0;
        liveData.data[off + 1] = 0;
        liveData.data[off + 2] = 0;
        liveData.data[off + 3] = 0x1;
    }

    private byte[] readStream(InputStream in) {
        byte[] bytes = null;
        if (in != null) {
            try {
                bytes = new byte[in.available()];
                in.read(bytes);
            } catch (IOException e) {
                e.printStackTrace();
                bytes = null;
            }
        }
        return bytes;
    }

    public synchronized void scheduleRefresh() {
        this.iFrameTime = SystemClock.uptimeMillis() + 3 * 60 * 1000;
        this.pFrameTime = SystemClock.uptimeMillis() + 5 * 60 * 1000;
        Random random = new Random();
        this.iFrameTime = iFrameTime + random.nextInt(2 * 60 * 1000);
        this.pFrameTime = pFrameTime + random.nextInt(3 * 60 * 1000);
    }

    public void send(Message2 msg) {
        prepareFrame(msg, false);
    }

    @Override
    public boolean intercept(Session s, String senderId, Message2 msg) {
        if (msg instanceof MsgLiveData) {
            MsgLiveData liveData = (MsgLiveData) msg;
            switch (liveData.flag) {
                case 2: {
                    FileUtils.writeBytes(cacheFile, liveData.data, 0, liveData.dataLength);
                    return true;
                }
                case 3: {
                    String seq2 = new String(liveData.data);
                    String seq1 = FileUtils.readText(cacheFile);
                    if (seq1 != null) {
                        if (TextUtils.isEmpty(seq2) || !seq1.equals(seq2)) {
                            this.needKeyFrame = true;
                        }
                    }
                    return true;
                }
                case 4: {
                    this.needKeyFrame = true;
                    return true;
                }
            }
        }
        prepareFrame(msg, true);
        return false;
    }

    public synchronized void reset() {
        this.needKeyFrame = false;
        this.iFrameTime = 0;
        this.pFrameTime = 0;
    }
}
