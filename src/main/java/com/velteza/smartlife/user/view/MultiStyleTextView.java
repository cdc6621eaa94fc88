/*
 * Rewrites text that contains the open marker into a SpannableStringBuilder with the markers
 * removed and a span over each segment; other text goes to the superclass unchanged.
 */
package com.velteza.smartlife.user.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import com.velteza.smartlife.user.R;

/**
 * TextView that renders the inline markup of system messages: "//#@N" opens a styled segment
 * (N = 1: highlight colour, other N: bold), and "//#!/" or "//" closes it (a "//" outside a
 * segment, as in a URL, stays). Spans already on the
 * text (e.g. clickable names) are kept.
 */
public class MultiStyleTextView extends AppCompatTextView {
    private static final String OPEN = "//#@";
    private static final String CLOSE_PLAIN = "//#!/";
    private static final String CLOSE = "//";
    private int highlightColor;

    public MultiStyleTextView(Context context) {
        this(context, null);
    }

    public MultiStyleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public MultiStyleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiStyleTextView);
        highlightColor = a.getColor(R.styleable.MultiStyleTextView_mstv_highlightColor, Color.parseColor("#FF2196F3"));
        a.recycle();
        // the superclass constructor already set any XML text without markup handling
        if (getText() != null && getText().toString().contains(OPEN)) {
            setText(getText());
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // highlightColor is still 0 while the superclass constructor runs, so its early setText
        // call is passed through unparsed; an XML colour of 0 also turns parsing off.
        if (text == null || highlightColor == 0 || !text.toString().contains(OPEN)) {
            super.setText(text, type);
            return;
        }
        super.setText(parse(text), type);
    }

    private SpannableStringBuilder parse(CharSequence text) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        int i = 0, styleStart = -1, style = 0;
        while (i < sb.length()) {
            // The string is rebuilt on each pass because deletions shift the text; after a
            // deletion, i stays put so the character that moved into place is examined.
            String s = sb.toString();
            // The open marker is tested first because it also starts with //, and the plain close
            // is tested before // so it is removed whole; a lone // counts only inside a segment.
            if (s.startsWith(OPEN, i)) {
                int j = i + OPEN.length();
                while (j < s.length() && Character.isDigit(s.charAt(j))) j++;
                // Digits after the marker give the style; no digits means 1.
                style = j > i + OPEN.length() ? Integer.parseInt(s.substring(i + OPEN.length(), j)) : 1;
                sb.delete(i, j);
                styleStart = i;
            } else if (s.startsWith(CLOSE_PLAIN, i) || (styleStart >= 0 && s.startsWith(CLOSE, i))) {
                sb.delete(i, i + (s.startsWith(CLOSE_PLAIN, i) ? CLOSE_PLAIN.length() : CLOSE.length()));
                // E.g. "Hi //#@1Bob// joined": the open marker is deleted at 3 and the // at 6,
                // leaving "Hi Bob joined" with the highlight on 3–6; an empty segment gets no
                // span.
                if (styleStart >= 0 && i > styleStart) {
                    applyStyle(sb, style, styleStart, i);
                }
                styleStart = -1;
            } else {
                i++;
            }
        }
        // A segment left open runs to the end of the text.
        if (styleStart >= 0 && sb.length() > styleStart) {
            applyStyle(sb, style, styleStart, sb.length());
        }
        return sb;
    }

    private void applyStyle(SpannableStringBuilder sb, int style, int start, int end) {
        // Any style other than 1, including 0, means bold.
        Object span = style == 1 ? new ForegroundColorSpan(highlightColor) : new StyleSpan(Typeface.BOLD);
        sb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
