/*
 * A two-tab segmented switch between "消息" and "通讯录", built from two equal-width TextViews. Every
 * constructor runs initViews, which styles both tabs, selects the first and gives both the same
 * click listener. On a tap, that listener colors the tapped tab blue and the other white. Only
 * when the selection actually changes does it post a Message to the default Bus, with what 1 for
 * the first tab and 2 for the second.
 */
package com.velteza.smartlife.user.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.xbus.Bus;

public class SegmentedControl extends LinearLayout {

    /**
     * Public, so callers can reach both tabs directly, but the click listener tells them apart by
     * their text, not by these references.
     */
    public TextView textView1;
    public TextView textView2;

    public SegmentedControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SegmentedControl(Context context) {
        super(context);
        initViews();
    }

    // 切换监听事件
    OnClickListener tabClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            TextView tv = (TextView) v;
            String content = tv.getText().toString().trim();
            // Any tab whose trimmed text is not "消息" takes the else branch, so changing
            // textView1's text makes its taps act like the second tab.
            if (TextUtils.equals(content, "消息")) {
                textView2.setTextColor(Color.WHITE);
                textView1.setTextColor(Color.parseColor("#2196F3"));
                // 未选中时切换选中状态并发送通知
                if (!textView1.isSelected()) {
                    textView1.setSelected(true);
                    textView2.setSelected(false);
                    // Message.obtain reuses a pooled Message rather than allocating a new one each
                    // time.
                    Message message = Message.obtain();
                    message.what = 1;
                    Bus.getDefault().post(message);
                }
            } else {
                textView1.setTextColor(Color.WHITE);
                textView2.setTextColor(Color.parseColor("#2196F3"));
                if (!textView2.isSelected()) {
                    textView2.setSelected(true);
                    textView1.setSelected(false);
                    Message message = Message.obtain();
                    message.what = 2;
                    Bus.getDefault().post(message);
                }
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        tabClickListener = null;
    }

    private void initViews() {
        textView1 = new TextView(getContext());
        textView2 = new TextView(getContext());

        // Width 0 with weight 1 gives each tab half of the control's width.
        textView1.setLayoutParams(new LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1));
        textView2.setLayoutParams(new LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1));

        textView1.setGravity(Gravity.CENTER);
        textView2.setGravity(Gravity.CENTER);

        // Padding is in raw pixels, while the text size below is in dip.
        textView1.setPadding(3, 6, 3, 6);
        textView2.setPadding(3, 6, 3, 6);
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        textView1.setBackgroundResource(R.drawable.seg_left);
        textView2.setBackgroundResource(R.drawable.seg_right);

        textView1.setText("消息");
        textView2.setText("通讯录");
        // Only the first tab starts selected, so the first tap on the second tab posts what 2.
        textView1.setSelected(true);

        // 添加分别监听
        textView1.setOnClickListener(tabClickListener);
        textView2.setOnClickListener(tabClickListener);
        addView(textView1);
        addView(textView2);
        // These starting colors match the selection set above: blue for the selected tab, white
        // for the other.
        textView2.setTextColor(Color.WHITE);
        textView1.setTextColor(Color.parseColor("#2196F3"));
    }

}
