// Stand-in for the NetEase NIM SDK's FileAttachment (no registry serves the SDK): a local file and,
// once uploaded, the URL the stub server serves it under.
package com.netease.nimlib.sdk.msg.attachment;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.SdkClient;

import java.io.File;

public class FileAttachment implements MsgAttachment {
    private String path, url, displayName;
    private long size;

    public String getPath() {
        return path != null && new File(path).exists() ? path : null;
    }

    public void setPath(String path) {
        this.path = path;
        if (path != null) {
            File f = new File(path);
            size = f.length();
            if (displayName == null) {
                displayName = f.getName();
            }
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public String getThumbPath() {
        return null;
    }

    /** Where a download of this attachment goes. */
    public String getPathForSave() {
        String name = displayName != null ? displayName : "file";
        return SdkClient.storageDir("file") + "/" + Integer.toHexString(String.valueOf(url).hashCode()) + "_" + name;
    }

    String thumbPathForSave() {
        String key = url != null ? url : String.valueOf(path);
        return SdkClient.storageDir("thumb") + "/" + Integer.toHexString(key.hashCode()) + ".jpg";
    }

    @Override
    public String toJson(boolean send) {
        JSONObject o = new JSONObject();
        o.put("url", url);
        o.put("name", displayName);
        o.put("size", size);
        if (this instanceof ImageAttachment) {
            o.put("w", ((ImageAttachment) this).width);
            o.put("h", ((ImageAttachment) this).height);
        } else if (this instanceof VideoAttachment) {
            o.put("w", ((VideoAttachment) this).width);
            o.put("h", ((VideoAttachment) this).height);
            o.put("dur", ((VideoAttachment) this).duration);
        } else if (this instanceof AudioAttachment) {
            o.put("dur", ((AudioAttachment) this).duration);
        }
        if (!send) {
            o.put("path", path);
        }
        return o.toJSONString();
    }

    /** Rebuilds an attachment of the given class from toJson's output. */
    public static FileAttachment fromJson(FileAttachment a, JSONObject o) {
        a.url = o.getString("url");
        a.displayName = o.getString("name");
        a.size = o.getLongValue("size");
        if (a instanceof ImageAttachment) {
            ((ImageAttachment) a).width = o.getIntValue("w");
            ((ImageAttachment) a).height = o.getIntValue("h");
        } else if (a instanceof VideoAttachment) {
            ((VideoAttachment) a).width = o.getIntValue("w");
            ((VideoAttachment) a).height = o.getIntValue("h");
            ((VideoAttachment) a).duration = o.getLongValue("dur");
        } else if (a instanceof AudioAttachment) {
            ((AudioAttachment) a).duration = o.getLongValue("dur");
        }
        if (o.getString("path") != null) {
            a.path = o.getString("path");
        }
        return a;
    }
}
