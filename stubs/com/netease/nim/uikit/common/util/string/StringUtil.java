// Stand-in for the NetEase NIM UIKit's StringUtil (no registry serves the UIKit).
package com.netease.nim.uikit.common.util.string;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class StringUtil {

    /** Length in which an ASCII character counts 1 and any other character 2. */
    public static int counterChars(String str) {
        if (str == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            count += c > 0 && c < 127 ? 1 : 2;
        }
        return count;
    }

    /** 0.42f gives "42%". */
    public static String getPercentString(float percent) {
        return String.format(java.util.Locale.US, "%d%%", (int) (percent * 100));
    }

    /** Hex MD5 of the file's bytes (lower case), "" when it cannot be read. */
    public static String getMD5Checksum(String path) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(path);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            in.close();
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
