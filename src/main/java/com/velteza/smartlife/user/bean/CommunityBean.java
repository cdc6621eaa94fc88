/*
 * Holds one community as reached through one of the user's families, with getters, setters and
 * Parcelable support. Equality and the hash use only id, so two beans for the same community taken
 * from different families (different homeId or accid) are equal, and a HashSet keeps only the
 * first of them. The parcel holds the six strings in one fixed order, which writeToParcel and the
 * Parcel constructor must share.
 */
package com.velteza.smartlife.user.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A community the user belongs to through one of its families (homeId, accid: that family).
 * Two beans of the same community are equal.
 */
public class CommunityBean implements Parcelable {

    private String id;
    private String photoUrl;
    private String name;
    private String street;
    private String homeId;
    private String accid;

    public CommunityBean() {
    }

    public CommunityBean(String id, String photoUrl, String name, String street, String homeId, String accid) {
        this.id = id;
        this.photoUrl = photoUrl;
        this.name = name;
        this.street = street;
        this.homeId = homeId;
        this.accid = accid;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; a new field has to go at the
     * same position in both, or every later field shifts.
     */
    protected CommunityBean(Parcel in) {
        id = in.readString();
        photoUrl = in.readString();
        name = in.readString();
        street = in.readString();
        homeId = in.readString();
        accid = in.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHomeId() {
        return homeId;
    }

    public void setHomeId(String homeId) {
        this.homeId = homeId;
    }

    public String getAccid() {
        return accid;
    }

    public void setAccid(String accid) {
        this.accid = accid;
    }

    @Override
    public boolean equals(Object o) {
        // TextUtils.equals treats two nulls as equal, so two beans that both lack an id are equal;
        // hashCode gives 0 for a null id, which keeps it consistent with this.
        return o instanceof CommunityBean && TextUtils.equals(id, ((CommunityBean) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(photoUrl);
        dest.writeString(name);
        dest.writeString(street);
        dest.writeString(homeId);
        dest.writeString(accid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild beans, and arrays of beans, from a Parcel.
     */
    public static final Creator<CommunityBean> CREATOR = new Creator<CommunityBean>() {
        @Override
        public CommunityBean createFromParcel(Parcel in) {
            return new CommunityBean(in);
        }

        @Override
        public CommunityBean[] newArray(int size) {
            return new CommunityBean[size];
        }
    };
}
