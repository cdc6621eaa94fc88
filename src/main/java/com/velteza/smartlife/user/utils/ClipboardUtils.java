/*
 * Static helpers that put plain text on the system clipboard and read back the primary clip,
 * either its item count or the text of one item.
 */
package com.velteza.smartlife.user.utils;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.velteza.smartlife.user.SmartApplication;

public class ClipboardUtils {
    /**
     * 复制内容到剪贴板
     *
     * @param text 要复制的内容
     */
    public static void copyToClipboardSupport(String text) {
        // Uses the application-wide context, so no Activity is needed, but
        // SmartApplication.application must already be set.
        ClipboardManager clipboard = (ClipboardManager) SmartApplication.application
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // "text" is only the clip's label; the content is the given string.
        ClipData myClip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(myClip);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getItemCount(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = clipboard.getPrimaryClip();
        // No primary clip counts as zero items.
        if (data == null) {
            return 0;
        }
        return data.getItemCount();
    }

    /**
     * 检索剪贴板内容
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static String getText(Context context, int index) {
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // Only the upper bound is checked, so callers must pass an index of zero or more.
        if (clip != null && clip.getItemCount() > index) {
            ClipData.Item item = clip.getItemAt(index);
            // coerceToText also turns non-text items into text, so any kind of item yields a
            // string.
            CharSequence text = item.coerceToText(context);
            return String.valueOf(text);
        }
        // Null means there is no clip or the index is past the last item.
        return null;
    }
}
