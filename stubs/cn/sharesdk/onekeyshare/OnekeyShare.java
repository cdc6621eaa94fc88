// Stand-in for ShareSDK's OnekeyShare panel as the app customises it (no registry serves ShareSDK; social
// platforms are not rebuilt): show(Context) opens a dialog with the app's two custom entries, SMS
// ("手机短信") and copy link ("复制链接"); a tap closes it and calls the listener given to the constructor
// with the tapped view, whose tag is its CustomerLogo.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OnekeyShare {

    private static final String[] ENTRIES = {"手机短信", "复制链接"};

    private final View.OnClickListener customerListener;
    private String titleUrl;
    private String url;
    private String text;

    public OnekeyShare(View.OnClickListener customerListener) {
        this.customerListener = customerListener;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void show(Context context) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(panel).create();
        for (String label : ENTRIES) {
            TextView entry = new TextView(context);
            entry.setText(label);
            entry.setPadding(pad, pad, pad, pad);
            entry.setTag(new CustomerLogo(label));
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (customerListener != null) {
                        customerListener.onClick(v);
                    }
                }
            });
            panel.addView(entry);
        }
        dialog.show();
    }
}
