// Stand-in for the NetEase NIM UIKit's EmoticonPickerView (no registry serves the UIKit): a grid of the
// emoticons and a delete key ("/DEL") that reports taps to its listener.
package com.netease.nim.uikit.session.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows one grid of emoji glyphs plus a delete key and has no sticker pages, so it never calls
 * onStickerSelected, unlike the NetEase NIM UIKit picker, which also offers stickers.
 */
public class EmoticonPickerView extends LinearLayout {
    public static final String DEL = "/DEL";
    private static final int COLUMNS = 7;

    private IEmoticonSelectedListener listener;
    private boolean built;

    public EmoticonPickerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public EmoticonPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public EmoticonPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    public void show(IEmoticonSelectedListener listener) {
        this.listener = listener;
        if (!built) {
            build();
            built = true;
        }
        setVisibility(VISIBLE);
    }

    private void build() {
        int cellHeight = (int) (44 * getResources().getDisplayMetrics().density);
        int total = EmojiManager.getDisplayCount() + 1;
        LinearLayout row = null;
        for (int i = 0; i < total; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, cellHeight));
            }
            final String key = i < total - 1 ? EmojiManager.getDisplayText(i) : DEL;
            TextView cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            cell.setText(DEL.equals(key) ? "\u232B" : EmojiManager.getGlyph(key));
            cell.setContentDescription(key);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onEmojiSelected(key);
                    }
                }
            });
            row.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        int rest = total % COLUMNS;
        for (int i = 0; rest > 0 && i < COLUMNS - rest; i++) {
            row.addView(new View(getContext()), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }
}
