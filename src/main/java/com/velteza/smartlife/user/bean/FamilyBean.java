/*
 * Holds a family record whose public fields fastjson maps straight to and from the server's JSON,
 * and carries it between screens as a Parcelable. The parcel holds eleven strings, then isFree and
 * isOwner as one byte each, then the nested CommunityVo through writeParcelable; the Parcel
 * constructor reads them back in exactly that order. CommunityVo keeps propertyInfoVo as a
 * fastjson JSONObject and puts it in the parcel as its JSON text, parsing that text back on the
 * way in.
 */
package com.velteza.smartlife.user.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A family (room terminal) as the server sends it in familyInfo lists. The public field names are
 * the server's keys, so fastjson reads and writes it unchanged (isFree, isOwner included).
 */
public class FamilyBean implements Parcelable {

    public String id;
    public String accid;
    public String familyMemberId;
    public String headImage;
    public String nickName;
    public String ownerAccid;
    public String ownerName;
    public String ownerHeadImage;
    public String houseNo;
    public String neighborhoodId;
    public String communityId;
    public boolean isFree;
    public boolean isOwner;
    public CommunityVo communityVo;

    public FamilyBean() {
    }

    protected FamilyBean(Parcel in) {
        id = in.readString();
        accid = in.readString();
        familyMemberId = in.readString();
        headImage = in.readString();
        nickName = in.readString();
        ownerAccid = in.readString();
        ownerName = in.readString();
        ownerHeadImage = in.readString();
        houseNo = in.readString();
        neighborhoodId = in.readString();
        communityId = in.readString();
        // The reader treats any non-zero byte as true; the writer only ever writes 1 or 0.
        isFree = in.readByte() != 0;
        isOwner = in.readByte() != 0;
        // The class loader lets readParcelable find CommunityVo's CREATOR; a null written by
        // writeParcelable comes back as null.
        communityVo = in.readParcelable(CommunityVo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(accid);
        dest.writeString(familyMemberId);
        dest.writeString(headImage);
        dest.writeString(nickName);
        dest.writeString(ownerAccid);
        dest.writeString(ownerName);
        dest.writeString(ownerHeadImage);
        dest.writeString(houseNo);
        dest.writeString(neighborhoodId);
        dest.writeString(communityId);
        // Booleans go in as bytes, 1 for true and 0 for false, at the same positions the
        // constructor reads them.
        dest.writeByte((byte) (isFree ? 1 : 0));
        dest.writeByte((byte) (isOwner ? 1 : 0));
        // writeParcelable stores the class name before the content, or only a null marker when
        // communityVo is null.
        dest.writeParcelable(communityVo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FamilyBean> CREATOR = new Creator<FamilyBean>() {
        @Override
        public FamilyBean createFromParcel(Parcel in) {
            return new FamilyBean(in);
        }

        @Override
        public FamilyBean[] newArray(int size) {
            return new FamilyBean[size];
        }
    };

    /**
     * The family's community; propertyInfoVo (its property office) is kept as the server sent it.
     */
    public static class CommunityVo implements Parcelable {
        public String id;
        public String name;
        public String photoUrl;
        public String street;
        public JSONObject propertyInfoVo;

        public CommunityVo() {
        }

        /**
         * Reads the four strings and then the JSON text of propertyInfoVo, in writeToParcel's
         * order.
         */
        protected CommunityVo(Parcel in) {
            id = in.readString();
            name = in.readString();
            photoUrl = in.readString();
            street = in.readString();
            String property = in.readString();
            // A null string stands for no propertyInfoVo. Otherwise the text is parsed into a new
            // JSONObject, so the copy holds the same keys and values but is a different instance
            // from the one written.
            propertyInfoVo = property == null ? null : JSON.parseObject(property);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
            dest.writeString(photoUrl);
            dest.writeString(street);
            // Written as JSON text, since the parcel holds strings here; null is kept as null so
            // the reader can tell it apart.
            dest.writeString(propertyInfoVo == null ? null : propertyInfoVo.toJSONString());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<CommunityVo> CREATOR = new Creator<CommunityVo>() {
            @Override
            public CommunityVo createFromParcel(Parcel in) {
                return new CommunityVo(in);
            }

            @Override
            public CommunityVo[] newArray(int size) {
                return new CommunityVo[size];
            }
        };
    }
}
