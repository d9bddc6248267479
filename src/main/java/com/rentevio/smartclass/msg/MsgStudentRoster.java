/*
 * Roster message carrying an array of students, each Parcelable with an id, name, photo and online
 * flag.
 */
package com.rentevio.smartclass.msg;

import android.os.Parcel;
import android.os.Parcelable;

import com.c.message.Message2;

public class MsgStudentRoster extends Message2 {

    public Student[] students;

    public static final class Student implements Parcelable {
        public String id;
        public String name;
        public String photo;
        public boolean online;

        public Student() {
        }

        /**
         * Field order must match writeToParcel; the flag comes back as an int, so 1 reads as true
         * and any other value as false.
         */
        private Student(Parcel in) {
            id = in.readString();
            name = in.readString();
            photo = in.readString();
            online = in.readInt() == 1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
            dest.writeString(photo);
            // Stores online as 1 or 0, the encoding the Parcel constructor decodes.
            dest.writeInt(online ? 1 : 0);
        }

        public static final Parcelable.Creator<Student> CREATOR = new Parcelable.Creator<Student>() {
            @Override
            public Student createFromParcel(Parcel source) {
                return new Student(source);
            }

            @Override
            public Student[] newArray(int size) {
                return new Student[size];
            }
        };
    }
}
