// Stand-in for the NetEase NIM UIKit's EmojiManager (no registry serves the UIKit): the emoticon set.
// An emoticon is typed as its "[name]" text and drawn from the matching Unicode emoji glyph.
package com.netease.nim.uikit.session.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.LinkedHashMap;
import java.util.Map;

public class EmojiManager {
    private static final String[][] SET = {
            {"[微笑]", "\uD83D\uDE42"}, {"[大笑]", "\uD83D\uDE00"}, {"[呲牙]", "\uD83D\uDE01"}, {"[偷笑]", "\uD83D\uDE0A"},
            {"[可爱]", "\uD83D\uDE0B"}, {"[色]", "\uD83D\uDE0D"}, {"[亲亲]", "\uD83D\uDE18"}, {"[酷]", "\uD83D\uDE0E"},
            {"[调皮]", "\uD83D\uDE1C"}, {"[尴尬]", "\uD83D\uDE05"}, {"[疑问]", "\uD83E\uDD14"}, {"[惊恐]", "\uD83D\uDE31"},
            {"[流泪]", "\uD83D\uDE22"}, {"[大哭]", "\uD83D\uDE2D"}, {"[生气]", "\uD83D\uDE20"}, {"[晕]", "\uD83D\uDE35"},
            {"[睡]", "\uD83D\uDE34"}, {"[再见]", "\uD83D\uDC4B"}, {"[强]", "\uD83D\uDC4D"}, {"[弱]", "\uD83D\uDC4E"},
            {"[握手]", "\uD83E\uDD1D"}, {"[胜利]", "\u270C\uFE0F"}, {"[爱心]", "\u2764\uFE0F"}, {"[心碎]", "\uD83D\uDC94"},
            {"[玫瑰]", "\uD83C\uDF39"}, {"[蛋糕]", "\uD83C\uDF82"}, {"[礼物]", "\uD83C\uDF81"},
    };
    private static final Map<String, String> GLYPHS = new LinkedHashMap<>();

    static {
        for (String[] e : SET) {
            GLYPHS.put(e[0], e[1]);
        }
    }

    public static int getDisplayCount() {
        return SET.length;
    }

    /** The "[name]" text of the index-th emoticon. */
    public static String getDisplayText(int index) {
        return SET[index][0];
    }

    public static String getGlyph(String text) {
        return GLYPHS.get(text);
    }

    /** The emoticon drawn size x size px, or null for an unknown text. */
    public static Drawable getDrawable(Context context, String text, int size) {
        String glyph = GLYPHS.get(text);
        if (glyph == null || size <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size * 0.85f);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        new Canvas(bitmap).drawText(glyph, size / 2f, (size - fm.ascent - fm.descent) / 2f, paint);
        BitmapDrawable d = new BitmapDrawable(context.getResources(), bitmap);
        d.setBounds(0, 0, size, size);
        return d;
    }
}
