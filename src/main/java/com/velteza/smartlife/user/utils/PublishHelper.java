package com.velteza.smartlife.user.utils;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.bean.MessageBoardBean;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.xbus.Bus;

import rx.functions.Action1;

/**
 * Publishes a neighbour-wall post or a family message-board note. On success the published item
 * goes on the bus: the post as a JSONObject, the note as a MessageBoardBean.
 */
public class PublishHelper {

    private static final String TAG = "publish";

    /** A text-only post in the category. */
    public static void publish(String category, String content) {
        publish(category, content, "", false);
    }

    /** A text-only note on the message board of the pad accid in the family homeId. */
    public static void publishMessage(String content, String accid, String homeId) {
        publishMessage(content, accid, homeId, "", false);
    }

    static void publish(String category, String content, String images, final boolean uploading) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("methodName", "/neighborRest/publishNeighborBoard");
        params.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
        params.put("communityId", UserPrefs.getInstance().get("communityId"));
        params.put("typeId", category);
        params.put("content", content);
        params.put("images", images);
        // Its own tag: the publishing screen closes before the answer comes.
        HttpClient.http(params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject json) {
                JSONObject post = json.getBooleanValue("result") ? json.getJSONObject("content") : null;
                if (post == null) {
                    ImageUploader.failed(withMsg(json), uploading);
                    return;
                }
                ToastUtils.showToast("发布成功");
                Bus.getDefault().post(post);
            }
        }, TAG);
    }

    static void publishMessage(String content, String accid, String homeId, String photos, final boolean uploading) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("methodName", "/familyMessageBoardRest/publishMessageBoard");
        params.put("familyMemberId", UserPrefs.getInstance().get("memberId"));
        params.put("homeId", homeId);
        params.put("accid", accid);
        params.put("content", content);
        params.put("photoUrl", photos);
        // Its own tag: the publishing screen closes before the answer comes.
        HttpClient.http(params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject json) {
                if (!json.getBooleanValue("result")) {
                    ImageUploader.failed(withMsg(json), uploading);
                    return;
                }
                JSONObject note = json.getJSONObject("content");
                ToastUtils.showToast("留言成功");
                Bus.getDefault().post(note == null ? new MessageBoardBean() : note.toJavaObject(MessageBoardBean.class));
            }
        }, TAG);
    }

    private static JSONObject withMsg(JSONObject json) {
        if (TextUtils.isEmpty(json.getString("msg"))) {
            json.put("msg", "发布失败");
        }
        return json;
    }
}
