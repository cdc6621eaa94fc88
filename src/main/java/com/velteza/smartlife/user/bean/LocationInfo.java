/*
 * Holds a location picked on a map (latitude, longitude, address and zoom level) and carries it
 * between screens as a Parcelable. The parcel holds the two doubles and then the two strings, in
 * the same order both ways. zoom is kept as a String, not as a number.
 */
package com.velteza.smartlife.user.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picked map location: coordinates, address and the map zoom level.
 */
public class LocationInfo implements Parcelable {

    private double latitude;
    private double longitude;
    private String address;
    private String zoom;

    /**
     * Leaves both coordinates at 0.0 and address and zoom null until the setters run.
     */
    public LocationInfo() {
    }

    /**
     * Reads latitude, longitude, address and zoom in the order writeToParcel writes them; swapping
     * the two doubles would silently swap the coordinates.
     */
    protected LocationInfo(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        address = in.readString();
        zoom = in.readString();
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getZoom() {
        return zoom;
    }

    public void setZoom(String zoom) {
        this.zoom = zoom;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(address);
        dest.writeString(zoom);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LocationInfo> CREATOR = new Creator<LocationInfo>() {
        @Override
        public LocationInfo createFromParcel(Parcel in) {
            return new LocationInfo(in);
        }

        @Override
        public LocationInfo[] newArray(int size) {
            return new LocationInfo[size];
        }
    };
}
