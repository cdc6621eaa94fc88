// Stand-in for the NetEase NIM UIKit's MsgAdapter (no registry serves the UIKit): the chat list adapter; the panel's delegate picks the holder classes.
package com.netease.nim.uikit.session.module.list;

import android.content.Context;
import android.view.View;

import com.netease.nim.uikit.common.adapter.TAdapter;
import com.netease.nim.uikit.common.adapter.TAdapterDelegate;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgAdapter extends TAdapter<IMMessage> {
    /** Times closer than this to the message before are not shown. */
    private static final long SHOW_TIME_GAP = 5 * 60 * 1000;

    private ViewHolderEventListener eventListener;
    private final Map<String, Float> progresses = new HashMap<>();
    private String uuid;

    public MsgAdapter(Context context, List<IMMessage> items, TAdapterDelegate delegate) {
        super(context, items, delegate);
    }

    /** The first message and any message more than 5 minutes after the one before it show their time. */
    public boolean needShowTime(IMMessage message) {
        int i = items.indexOf(message);
        return i <= 0 || message.getTime() - items.get(i - 1).getTime() > SHOW_TIME_GAP;
    }

    public ViewHolderEventListener getEventListener() {
        return eventListener;
    }

    public void setEventListener(ViewHolderEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /** The uuid of the message that shows the read label (the last one the peer has read). */
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public float getProgress(IMMessage message) {
        Float p = progresses.get(message.getUuid());
        return p == null ? 0 : p;
    }

    public void putProgress(IMMessage message, float progress) {
        progresses.put(message.getUuid(), progress);
    }

    public interface ViewHolderEventListener {
        void onFailedBtnClick(IMMessage resendMessage);

        boolean onViewHolderLongClick(View clickView, View viewHolderView, IMMessage item);
    }
}
