/*
 * Bean holding a file's name, hash and status as strings, with a no-argument constructor and one
 * getter and setter for each field; it has no other logic and checks none of the values.
 */
package com.velteza.smartlife.user.utils;

public class FileInfo {
    private String filename;
    private String hash;
    private String status;

    public FileInfo() {
    }

    public String getFilename() {
        return this.filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getHash() {
        return this.hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
