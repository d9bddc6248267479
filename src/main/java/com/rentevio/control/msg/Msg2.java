/*
 * Converts control-channel messages to and from their wire form. A command table picks the
 * concrete subclass, Gson fills its fields from the JSON "msg" object, and an optional binary
 * payload is carried alongside. fromBytes decodes from an already parsed header object. toBytes
 * prefixes the JSON header with its length and appends the payload. getCmd uses the same table in
 * reverse.
 */
package com.rentevio.control.msg;

import android.util.Log;

import com.google.gson.Gson;
import com.c.message.Message2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class Msg2 extends Message2 {
    private static final String TAG = "Msg2";
    private static final String KEY_CMD = "cmd";
    private static final String KEY_MSG = "msg";
    /**
     * Maps each wire command to a subclass name and is read forward by fromBytes and backward by
     * getCmd. Every value here is a distinct class, so the reverse lookup can match at most one
     * key.
     */
    private static final HashMap<String, String> classMap = new HashMap<>();
    private static final String EMPTY_OBJECT = "{}";

    static {
        classMap.put("register", MsgEndpointRegister.class.getName());
        classMap.put("endpoint-login", MsgEndpointLogin.class.getName());
        classMap.put("notify-connected", MsgSession.class.getName());
        classMap.put("heartbeat", MsgHeartbeat.class.getName());
        classMap.put("forward-data-to-manager", MsgForwardToManager.class.getName());
        classMap.put("media-start", MsgMediaStart.class.getName());
        classMap.put("video-data", MsgMediaDataV.class.getName());
        classMap.put("audio-data", MsgMediaDataA.class.getName());
        classMap.put("media-stop", MsgMediaStop.class.getName());
        classMap.put("thumbnail", MsgThumbnail.class.getName());
        classMap.put("request-desktop-live", MsgStartMiracast.class.getName());
        classMap.put("stop-desktop-live", MsgStopMiracast.class.getName());
        classMap.put("do-schedule", MsgDoSchedule.class.getName());
        classMap.put("stop-schedule", MsgStopSchedule.class.getName());
        classMap.put("stop-notice", MsgStopNotice.class.getName());
        classMap.put("audio-frame-data", MsgAdtsData.class.getName());
        classMap.put("query-dev-info", MsgQueryDeviceInfo.class.getName());
        classMap.put("dev-info", MsgDeviceInfo.class.getName());
    }

    Msg2() {
    }

    public static Msg2 fromBytes(JSONObject obj, byte[] data) {
        try {
            final String cmd = obj.getString(KEY_CMD);
            final String className = classMap.get(cmd);
            if (className != null) {
                // isNull is also true when the key is absent, so in either case "{}" is
                // deserialized, giving a subclass with default field values.
                final String msg = obj.isNull(KEY_MSG) ? EMPTY_OBJECT : obj.getJSONObject(KEY_MSG).toString();
                final Class<?> clazz = Class.forName(className);
                final Msg2 msg2 = (Msg2) new Gson().fromJson(msg, clazz);
                msg2.setData(data);
                return msg2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, obj.toString());
        }
        // Reached for an unknown command and after any caught failure, such as a missing "cmd"
        // key, so callers get null in both cases.
        return null;
    }

    /**
     * Linear scan over the table, returning null for a subclass that has no entry.
     */
    String getCmd() {
        final String className = getClass().getName();
        for (Map.Entry<String, String> entry : classMap.entrySet()) {
            if (entry.getValue().equals(className)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public byte[] toBytes() {
        try {
            final byte[] infoBytes = new Gson().toJson(new MsgWrapper(this)).getBytes();
            // Layout is a four-byte little-endian header length, then the JSON header, then the
            // payload. A 20-byte header with 100 payload bytes gives a 124-byte frame starting
            // 20,0,0,0.
            final byte[] data = new byte[4 + infoBytes.length + dataLength];
            final ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(infoBytes.length);
            buffer.put(infoBytes);
            if (dataLength > 0) {
                // Copies only the dataLength bytes of this.data that start at dataOffset.
                buffer.put(this.data, dataOffset, dataLength);
            }
            return data;
        } catch (Exception e) {
            Log.e(TAG, "消息序列化出错");
            e.printStackTrace();
        }
        return null;
    }
}
