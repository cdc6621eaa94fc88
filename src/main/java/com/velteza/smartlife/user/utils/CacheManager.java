/*
 * Keeps strings on disk, one file per key, in a "strings" folder under the app's cache directory,
 * through one shared instance that get creates on first call. put writes a value as UTF-8 or
 * deletes the key's file when the value is null. getAsString reads the file back whole, and clear
 * deletes every file in the folder. All three are synchronized on the instance, so reads and
 * writes through it do not overlap.
 */
package com.velteza.smartlife.user.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A small string cache on files (one file per key) under the app's cache folder.
 */
public class CacheManager {

    private static CacheManager instance;
    private final File dir;

    private CacheManager(File dir) {
        this.dir = dir;
    }

    /**
     * Synchronized on the class so two first callers cannot build two instances. Later calls
     * ignore their context, and only the first caller's application cache directory is used.
     */
    public static synchronized CacheManager get(Context context) {
        if (instance == null) {
            instance = new CacheManager(new File(context.getApplicationContext().getCacheDir(), "strings"));
        }
        return instance;
    }

    private File file(String key) {
        // The name is the key's hashCode in hex. For example, key "a" (hashCode 97) gives file
        // "61", and a negative hash such as -1 gives "ffffffff".
        return new File(dir, Integer.toHexString(key.hashCode()));
    }

    public synchronized void put(String key, String value) {
        // A null value removes the key, so a later getAsString returns null.
        if (value == null) {
            file(key).delete();
            return;
        }
        // Creates the folder on the first write; mkdirs does nothing when it already exists.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            out.write(value.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The stored text, or null. */
    public synchronized String getAsString(String key) {
        File f = file(key);
        if (!f.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads 4 KB chunks to the end of the stream, then decodes all the bytes at once, so a
            // multibyte UTF-8 character split across two chunks still decodes whole.
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            return bos.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized void clear() {
        // listFiles gives null when the folder does not exist yet, so clear before any put does
        // nothing.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
