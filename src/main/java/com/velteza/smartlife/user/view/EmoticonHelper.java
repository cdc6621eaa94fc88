package com.velteza.smartlife.user.view;

import android.content.Context;
import android.text.Editable;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.nim.uikit.session.emoji.MoonUtil;

/**
 * Emoticon text ("[name]" tokens) in lists and in the chat input.
 */
public class EmoticonHelper {

    /** Shows text with its emoticon tokens as images, the same way the chat bubbles do. */
    public static void identifyFaceExpression(Context context, TextView textView, String value, int align) {
        MoonUtil.identifyFaceExpression(context, textView, value, align);
    }

    /**
     * Called while a "]" at start - 1 is being deleted: once that deletion is done, removes the
     * rest of the "[name]" token that ended there, so an emoticon goes away in one step.
     */
    public static void removeLastEmoticons(Context context, final EditText editText, final int start, int end) {
        final int close = start - 1;
        final int open = editText.getText().toString().lastIndexOf('[', close);
        if (open < 0 || editText.getText().toString().substring(open, close).indexOf(']') >= 0) {
            return;
        }
        editText.post(new Runnable() {
            @Override
            public void run() {
                Editable text = editText.getText();
                if (open < close && close <= text.length() && text.charAt(open) == '[' && text.toString().substring(open, close).indexOf(']') < 0) {
                    text.delete(open, close);
                }
            }
        });
    }
}
