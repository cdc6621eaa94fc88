/*
 * An InputFilter that removes every char in SPECIAL, ASCII and full-width punctuation alike, from
 * typed or pasted text.
 */
package com.velteza.smartlife.user.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Drops the special characters that CommonUtils.stringFilter removes.
 */
public class SpecialCharFilter implements InputFilter {

    static final Pattern SPECIAL = Pattern.compile(
            "[`~!@#$%^&*()+=|{}':;,\\[\\].<>/?\\\\\"！@#￥%…&*（）—+|{}【】‘；：”“’。，、？《》_]");

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence part = source.subSequence(start, end);
        String kept = SPECIAL.matcher(part).replaceAll("");
        // null accepts the input unchanged. Otherwise the stripped string replaces it, so "a@b" is
        // inserted as "ab".
        return kept.length() == part.length() ? null : kept;
    }
}
