/*
 * Chat-room message holding a room id, a display name and an array of members. Each member can
 * travel through an Android Parcel as three strings written and read in one fixed order.
 */
package com.rentevio.smartclass.msg;

import android.os.Parcel;
import android.os.Parcelable;

import com.c.message.Message2;

public class MsgChatRoom extends Message2 {

    public String roomId;
    public String roomName;
    public RoomMember[] members;

    public static class RoomMember implements Parcelable {
        public String memberId;
        public String nickname;
        public String avatarUrl;

        public RoomMember() {
        }

        /**
         * Reads memberId, nickname and avatarUrl in the same order writeToParcel writes them;
         * changing either side alone would shift every field.
         */
        private RoomMember(Parcel in) {
            memberId = in.readString();
            nickname = in.readString();
            avatarUrl = in.readString();
        }

        /**
         * Members compare equal by memberId alone, so two entries with different nicknames but one
         * id count as the same member; anything that is not a member falls back to identity
         * comparison.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof RoomMember) {
                RoomMember other = (RoomMember) o;
                return other.memberId.equals(this.memberId);
            }
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return memberId.hashCode();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(memberId);
            dest.writeString(nickname);
            dest.writeString(avatarUrl);
        }

        public static final Parcelable.Creator<RoomMember> CREATOR = new Parcelable.Creator<RoomMember>() {

            @Override
            public RoomMember createFromParcel(Parcel source) {
                return new RoomMember(source);
            }

            @Override
            public RoomMember[] newArray(int size) {
                return new RoomMember[size];
            }
        };

    }
}
