// Stand-in for the NetEase NIM UIKit's MoonUtil (no registry serves the UIKit): turns "[name]"
// emoticon texts into pictures inside text.
package com.netease.nim.uikit.session.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoonUtil {
    private static final Pattern EMOTICON = Pattern.compile("\\[[^\\[\\]]{1,6}\\]");

    /** Shows value in the TextView with its emoticons drawn 1.2 times the text size. */
    public static void identifyFaceExpression(Context context, View textView, String value, int align) {
        if (!(textView instanceof TextView)) {
            return;
        }
        TextView tv = (TextView) textView;
        SpannableString text = new SpannableString(value == null ? "" : value);
        span(context, text, 0, text.length(), (int) (tv.getTextSize() * 1.2f), align);
        tv.setText(text);
    }

    /** Draws the emoticons typed into editable[start, start + count). */
    public static void replaceEmoticons(Context context, Editable editable, int start, int count) {
        if (count <= 0 || editable.length() < start + count) {
            return;
        }
        int size = (int) (22 * context.getResources().getDisplayMetrics().density);
        span(context, editable, start, start + count, size, ImageSpan.ALIGN_BOTTOM);
    }

    private static void span(Context context, Spannable text, int from, int to, int size, int align) {
        Matcher m = EMOTICON.matcher(text.toString());
        m.region(from, to);
        while (m.find()) {
            Drawable d = EmojiManager.getDrawable(context, m.group(), size);
            if (d != null) {
                text.setSpan(new ImageSpan(d, align), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
