/*
 * Builds directory and file locations under the external storage root and creates directories when
 * they are needed. Each directory getter returns null when storage is not mounted or the directory
 * cannot be made. Most failures also show a toast.
 */
package com.velteza.smartlife.user.yuntx.util;

import android.os.Environment;
import android.text.format.DateFormat;

import com.velteza.smartlife.user.utils.ToastUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class ChatFileStorage {
    public static final String TAG = ChatFileStorage.class.getName();


    /**
     * This is worked out once, when the class loads. If storage was not mounted then, it is null,
     * and string concatenation makes the paths below start with "null".
     */
    public static String EXTERNAL_STOREPATH = getExternalStorePath();
    public static final String IMESSAGE_IMAGE = EXTERNAL_STOREPATH + "/zdl/image";
    public static final String FILE_DIR = EXTERNAL_STOREPATH + "/zdl/file";

    /**
     * 获取图片路径
     */
    public static File getImagePathName() {
        File file = null;
        if (isExistExternalStore()) {
            file = new File(IMESSAGE_IMAGE);
            // exists() is checked first because mkdirs() returns false when the directory already
            // exists.
            if (!file.exists() && !file.mkdirs()) {
                ToastUtils.showToast("Path to file could not be created");
                return null;
            }
        } else {
            // After the notice, the method goes on and returns the still-null file.
            ToastUtils.showToast("储存卡已拔出，语音功能将暂时不可用");
        }

        return file;
    }

    /**
     * 获取文件路径
     */
    public static File getFilePathName() {
        File file = null;
        // Same flow as getImagePathName(), but for the file directory.
        if (isExistExternalStore()) {
            file = new File(FILE_DIR);
            if (!file.exists() && !file.mkdirs()) {
                ToastUtils.showToast("Path to file could not be created");
                return null;
            }
        } else {
            ToastUtils.showToast("储存卡已拔出，语音功能将暂时不可用");
        }
        return file;
    }

    public static String getExternalStorePath() {
        if (isExistExternalStore()) {
            File sdCardDir = Environment.getExternalStorageDirectory();

            return sdCardDir.getAbsolutePath();
        }
        return null;
    }


    /**
     * Determine is exist external store
     *
     * @return <p>if return true, external store is ready</p>
     */
    public static boolean isExistExternalStore() {
        // Only MEDIA_MOUNTED counts as present, so read-only storage is treated as absent.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取临时照片路径
     */
    public static File getTackPicFilePath() {
        // The root is looked up again at call time, unlike the constants. The fixed name means
        // every call points at the same temp file.
        File file = new File(ChatFileStorage.getExternalStorePath() + "/ECSDK_Kit/tempchat", "temp.jpg");
        if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                // Null tells the caller that the parent directory could not be created.
                file = null;
            }
        }
        return file;
    }

    /**
     * 上传的照片路径
     */
    public static File getUploadingTackPicFilePath() {
        // The name is a timestamp to the second, so two calls in the same second get the same file
        // name.
        File file = new File(ChatFileStorage.getExternalStorePath() + "/ECSDK_Kit/tempchat", DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg");
        if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                file = null;
            }
        }
        return file;
    }

}
