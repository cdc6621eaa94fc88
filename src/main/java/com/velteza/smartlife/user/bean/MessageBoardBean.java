/*
 * Carries one message-board entry between Android components as a Parcelable. The read state
 * travels as a single byte.
 */
package com.velteza.smartlife.user.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 留言板
 */

public class MessageBoardBean implements Parcelable {

    public String accid;
    public String id;
    public String createDate;
    public String content;
    public String headImage;
    public String nickName;
    public String photoUrl;
    public boolean isRead;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor, which reads back 8 strings and 1 byte in this
     * sequence. The accid field is not among the values written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.createDate);
        dest.writeString(this.content);
        dest.writeString(this.headImage);
        dest.writeString(this.nickName);
        dest.writeString(this.photoUrl);
        // Parcel has no boolean writer here, so true is sent as 1 and false as 0.
        dest.writeByte(this.isRead ? (byte) 1 : (byte) 0);
        dest.writeString(this.familyMemberId);
        dest.writeString(this.familyInfoId);
    }
    /**
     * These two fields are declared after writeToParcel but are written and read last.
     */
    public String familyMemberId;
    public String familyInfoId;

    public boolean isRead() {
        return isRead;
    }

    public MessageBoardBean() {
    }

    protected MessageBoardBean(Parcel in) {
        this.id = in.readString();
        this.createDate = in.readString();
        this.content = in.readString();
        this.headImage = in.readString();
        this.nickName = in.readString();
        this.photoUrl = in.readString();
        // Any nonzero byte reads back as true.
        this.isRead = in.readByte() != 0;
        this.familyMemberId = in.readString();
        this.familyInfoId = in.readString();
    }

    public static final Creator<MessageBoardBean> CREATOR = new Creator<MessageBoardBean>() {
        @Override
        public MessageBoardBean createFromParcel(Parcel source) {
            return new MessageBoardBean(source);
        }

        @Override
        public MessageBoardBean[] newArray(int size) {
            return new MessageBoardBean[size];
        }
    };
}
