/*
 * Parcelable model of one photo folder: a display name, a directory path, its Photo list and a
 * selected flag that the folder list uses to draw its check mark.
 */
package com.velteza.smartlife.user.photoselect;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class PhotoFloder implements Parcelable {

    private String name;

    public static final Parcelable.Creator<PhotoFloder> CREATOR = new Parcelable.Creator<PhotoFloder>() {
        @Override
        public PhotoFloder createFromParcel(Parcel source) {
            return new PhotoFloder(source);
        }

        @Override
        public PhotoFloder[] newArray(int size) {
            return new PhotoFloder[size];
        }
    };

    private boolean selected;
    private String dirPath;
    private List<Photo> photos;

    public PhotoFloder() {
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them (name, dirPath, photos,
     * selected), so a change to one method must be made in the other as well.
     */
    protected PhotoFloder(Parcel in) {
        this.name = in.readString();
        this.dirPath = in.readString();
        this.photos = in.createTypedArrayList(Photo.CREATOR);
        // The flag travels as a single byte, 1 for true and 0 for false.
        this.selected = in.readByte() != 0;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setIsSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public List<Photo> getPhotoList() {
        return photos;
    }


    /**
     * Keeps the caller's list reference, so later changes to that list show through getPhotoList.
     */
    public void setPhotoList(List<Photo> photo) {
        photos = photo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.dirPath);
        dest.writeTypedList(this.photos);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
    }
}
