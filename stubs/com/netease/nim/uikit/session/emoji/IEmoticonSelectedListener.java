// Stand-in for the NetEase NIM UIKit's IEmoticonSelectedListener (no registry serves the UIKit).
package com.netease.nim.uikit.session.emoji;

public interface IEmoticonSelectedListener {
    /** key is an emoticon's text, or "/DEL" for delete. */
    void onEmojiSelected(String key);

    void onStickerSelected(String categoryName, String stickerName);
}
