/*
 * Holds the fields of a "notify-connected" message, which Msg2 fills through Gson: the device id
 * and name plus the server's version and HTTP port. ServerInfo can also travel in an Android
 * Parcel.
 */
package com.rentevio.control.msg;

import android.os.Parcel;
import android.os.Parcelable;

public class MsgSession extends Msg2 {
    public String devId;
    public String devName;
    public ServerInfo serverInfo;

    @Override
    public String toString() {
        // Prints "null" for both server fields when serverInfo was absent from the message, rather
        // than failing.
        return String.format("devId = %s\ndevName = %s\nserverVersion = %s\nhttpPort = %s",
                String.valueOf(devId),
                String.valueOf(devName),
                serverInfo != null ? String.valueOf(serverInfo.version) : "null",
                serverInfo != null ? String.valueOf(serverInfo.httpPort) : "null");
    }

    public static class ServerInfo implements Parcelable {
        public String version;
        public int httpPort;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(version);
            dest.writeInt(httpPort);
        }

        public static final Creator<ServerInfo> CREATOR = new Creator<ServerInfo>() {
            @Override
            public ServerInfo createFromParcel(Parcel source) {
                return new ServerInfo(source);
            }

            @Override
            public ServerInfo[] newArray(int size) {
                return new ServerInfo[size];
            }
        };

        /**
         * Reads in the same order that writeToParcel writes, version then port. Changing one order
         * without the other mixes up the pair.
         */
        private ServerInfo(Parcel in) {
            version = in.readString();
            httpPort = in.readInt();
        }

        public ServerInfo() {
        }
    }
}
