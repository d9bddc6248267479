package com.c.message;

import android.util.JsonWriter;
import android.util.Log;

import com.google.gson.Gson;
import com.rentevio.control.msg.Msg2;
import com.rentevio.ik.msg.MsgHeartbeat;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 消息基类，用户可以继承此类自定义消息类型，<br>
 * 但传输仅限Json格式字符串和字节数组
 */
public abstract class Message2 {
    /**
     * Log tag shared by the error messages written in fromBytes and toBytes.
     */
    private static final String TAG = "Msg";
    /**
     * 不进行反射解析实例的消息列表
     */
    private static final List<String> ExcludeMessages = new ArrayList<>();
    public static final int OFF = 0;
    public static final int ON = 1;

    static {
        // 心跳消息不进行解析
        ExcludeMessages.add(MsgHeartbeat.class.getName());

        // 鼠标模拟，不进行解析
        ExcludeMessages.add("mouse-event");
    }

    /**
     * 关闭Closeable对象
     *
     * @param closable Closeable对象
     */
    private static void close(Closeable closable) {
        // Null is skipped, and an IOException from close is printed rather than thrown, so one
        // failed close in toBytes does not stop the later ones.
        try {
            if (closable != null) {
                closable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * fromBytes reads the same keys that toBytes writes, so renaming either one breaks messages
     * sent by the other side.
     */
    private static final String KEY_CLASS_NAME = "className";
    private static final String KEY_MSG = "msgJson";

    /**
     * 内置的临时变量，不提供该变量的序列化和反序列化，发送端可以使用该变量存储数据
     */
    public transient Object temp;

    /**
     * 从字节数组中构建消息对象
     *
     * @param buffer 缓冲区
     * @param offset 偏移量
     * @param length 消息长度
     * @return 消息对象，解析失败或消息被排除时返回null
     */
    public static Message2 fromBytes(byte[] buffer, int offset, int length) {
        // 将字节数组包装为字节缓冲区，使用小端字节序
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, offset, length);
        // The frame starts with a 4-byte little-endian JSON length, matching the order set in
        // toBytes; e.g. bytes 1A 00 00 00 mean 26 bytes of JSON.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // 读取JSON字符串长度
        int jsonLength = byteBuffer.getInt();
        // A zero or negative length is not parsed, and the raw input is logged instead.
        if (jsonLength > 0) {
            // byteBuffer.position() is an index into the whole buffer because wrap keeps the
            // array's indexing, so the JSON starts at offset + 4. A jsonLength running past the
            // array throws inside this try.
            try {
                // 读取JSON字符串
                String jsonString = new String(buffer, byteBuffer.position(), jsonLength);
                // 构建JSON对象
                JSONObject jsonObject = new JSONObject(jsonString);
                // 未定义消息类型则尝试解析为控制消息
                if (!jsonObject.has(KEY_CLASS_NAME)) {
                    // 指针前进到二进制数据
                    byteBuffer.position(byteBuffer.position() + jsonLength);
                    // 返回控制消息
                    byte[] data = null;
                    // The binary tail is optional, and data stays null when the JSON fills the
                    // rest of the range.
                    if (byteBuffer.hasRemaining()) {
                        data = new byte[byteBuffer.remaining()];
                        byteBuffer.get(data);
                    }
                    // JSON without a className is handed to Msg2 with the parsed object and the
                    // tail.
                    return Msg2.fromBytes(jsonObject, data);
                }
                // 读取消息类名
                String className = jsonObject.getString(KEY_CLASS_NAME);

                // 排除消息类型
                if (ExcludeMessages.contains(className)) {
                    // Excluded names return null before any class lookup, so no instance is built
                    // for them.
                    return null;
                }

                // 读取消息内容
                String jsonMsg = jsonObject.getString("msgJson");
                // 解析消息
                Message2 msg = new Gson().fromJson(jsonMsg, Class.forName(className, false, Message2.class.getClassLoader()).asSubclass(Message2.class));
                // 指针前进到二进制数据
                byteBuffer.position(byteBuffer.position() + jsonLength);
                // 带有二进制数据
                if (byteBuffer.hasRemaining()) {
                    // The tail is copied into a new array, so offset is 0 and length is the whole
                    // copy. Without a tail, dataLength keeps whatever value the JSON carried.
                    msg.data = new byte[byteBuffer.remaining()];
                    msg.dataOffset = 0;
                    msg.dataLength = msg.data.length;
                    byteBuffer.get(msg.data);
                }
                return msg;
            } catch (Exception e) {
                // Bad JSON, a missing msgJson, an unknown class, or a class that is not a Message2
                // all end here and give null.
                Log.e(TAG, "消息反序列化出错");
                e.printStackTrace();
            }
        } else {
            // The range is checked first because new String throws on an out-of-range offset or
            // length.
            if (offset >= 0 && length > 0 && (offset + length) <= buffer.length) {
                Log.e(TAG, new String(buffer, offset, length));
            } else {
                Log.e(TAG, String.format("capacity=%d, offset=%d, length=%d",
                        buffer.length, offset, length));
            }
        }

        return null;
    }

    /**
     * 二进制数据
     */
    public transient byte[] data;
    /**
     * 二进制数据偏移量
     */
    public transient int dataOffset;
    /**
     * 二进制数据长度
     */
    public int dataLength;

    public Message2() {
        this(null);
    }

    /**
     * setData(null) leaves data null with offset and length 0.
     */
    public Message2(byte[] data) {
        setData(data);
    }

    /**
     * This keeps a reference to buffer, not a copy, so later writes to that array show up in
     * toBytes.
     */
    public void setBuffer(byte[] buffer, int offset, int length) {
        this.data = buffer;
        this.dataOffset = offset;
        this.dataLength = length;
    }

    public void setData(byte[] data) {
        if (data != null) {
            setBuffer(data, 0, data.length);
        } else {
            setBuffer(null, 0, 0);
        }
    }

    /**
     * 序列化为字节数组，注意二进制数据的正确性
     *
     * @return 字节数组，序列化失败时返回null
     */
    public byte[] toBytes() {
        JsonWriter writer = null;
        OutputStreamWriter strWriter = null;
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            // The JSON is encoded as UTF-8 so the length prefix counts bytes, not characters.
            strWriter = new OutputStreamWriter(out, "utf-8");
            writer = new JsonWriter(strWriter);
            // 写入消息对象
            writer.beginObject();
            // 类名
            writer.name(KEY_CLASS_NAME).value(getClass().getName());
            // JSON消息
            writer.name(KEY_MSG).value(new Gson().toJson(this));
            // msgJson holds Gson output as a string value, so the nested JSON is escaped.
            // Transient fields such as data, dataOffset and temp are left out, and dataLength is
            // kept.
            writer.endObject();
            // The flush must come before toByteArray, or text still buffered in the writers is
            // missing from jsonBytes.
            writer.flush();
            // JSON数据
            byte[] jsonBytes = out.toByteArray();
            // 申请缓冲区
            byte[] buffer = new byte[4 + jsonBytes.length + dataLength];
            // The size is 4 + JSON bytes + dataLength; e.g. 30 bytes of JSON with 100 data bytes
            // gives a 134-byte buffer.
            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // 写入JSON长度
            byteBuffer.putInt(jsonBytes.length);
            // 写入JSON数据
            byteBuffer.put(jsonBytes);
            // 写入二进制数据
            if (dataLength > 0) {
                // This copies dataLength bytes of data from dataOffset. If that range falls
                // outside data, the call throws and the method returns null.
                byteBuffer.put(this.data, this.dataOffset, dataLength);
            }
            return buffer;
        } catch (Exception e) {
            Log.e(TAG, "消息序列化出错");
            e.printStackTrace();
        } finally {
            // The writers are closed outermost first, and each close is attempted even if an
            // earlier one fails.
            close(writer);
            close(strWriter);
            close(out);
        }
        return null;
    }
}
