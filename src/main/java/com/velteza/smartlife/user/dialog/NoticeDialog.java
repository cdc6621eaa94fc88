/*
 * Shows a family-membership notice whose text, icon and buttons are chosen by an integer type
 * code, filling in names read from the JSON passed in. The constructor stores the data and type
 * before calling init, which builds the whole view, so both fields must be set first. In type 200
 * the second and third buttons share one click listener. The second only closes the dialog, while
 * the third stores a flag in UserPrefs and opens the family detail screen on the application's
 * last activity with the JSON. Whenever the first button is shown, a touch on it closes the
 * dialog.
 */
package com.velteza.smartlife.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ui.BaseActivity;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.MultiStyleTextView;

public class NoticeDialog extends Dialog {
    MultiStyleTextView messageView;
    ImageView imageView;
    LinearLayout lineLayout;
    Button button1, button2, button3;
    JSONObject data;
    BaseActivity activity;
    int type;

    public NoticeDialog(Context context, JSONObject data, int type) {
        super(context, R.style.alert_dialog);
        // The cast requires the context to be a BaseActivity; any other context throws
        // ClassCastException here.
        activity = (BaseActivity) context;
        this.data = data;
        this.type = type;
        init(context);
    }

    /**
     * Attached only in the type 200 branch, to button2 and button3; any view other than button2
     * takes the navigation path.
     */
    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId()==R.id.button2){
                dismiss();
            }else {
                Bundle bundle=new Bundle();
                UserPrefs.getInstance().put("newCount",true);
                // The whole notice JSON is serialized into the bundle under "data". The target is
                // the application's last activity, not this dialog's own context.
                bundle.putString("data",data.toJSONString());
                ((BaseActivity)SmartApplication.application.getLastActivity()).gotoFamilyDetail(bundle);
                dismiss();
            }
        }
    };

    public void init(Context context) {
        View view=LayoutInflater.from(context).inflate(R.layout.dialog_layout_quirt,null);
        imageView = (ImageView) view.findViewById(R.id.image_one);
        lineLayout = (LinearLayout) view.findViewById(R.id.line);
        button1 = ((Button) view.findViewById(R.id.button1));
        button2 = ((Button) view.findViewById(R.id.button2));
        button3 = ((Button) view.findViewById(R.id.button3));
        messageView = (MultiStyleTextView) view.findViewById(R.id.text2);
        // The branches are exclusive. Every branch except the final default reads the family name
        // from data.familyInfo; the default reads data.homeName from the top level.
        if (type == 105) {
            // When familyInfo.communityVo is null, the top-level "type" field takes the place of
            // the community name and the house number becomes an empty string. Otherwise both come
            // from familyInfo.
            messageView.setText(TextUtils.concat("遗憾的通知您：","\n\n","您的家庭","//#@1", data.getJSONObject("familyInfo").getString("nickName"), "//#!/已经解绑  ","//#@1",data.getJSONObject("familyInfo").getJSONObject("communityVo")==null? data.getString("type")
                    :data.getJSONObject("familyInfo").getJSONObject("communityVo").getString("name"),
                        data.getJSONObject("familyInfo").getJSONObject("communityVo")==null?"":
                        data.getJSONObject("familyInfo").getString("houseNo"),"//","\n\n","受此影响，您暂时：","\n\n"," ·无法访问本社区的邻里墙","\n\n"," ·无法访问社区线上购物","\n\n"," ·无法获得社区积分","\n\n"," ·所有访客记录将被删除"));

        } else if (type == 106) {
            messageView.setText(TextUtils.concat("系统通知：","\n\n","您的家庭","//#@1", data.getJSONObject("familyInfo").getString("nickName"), "//#!/已经绑定","//#@1", data.getJSONObject("familyInfo").getJSONObject("communityVo").getString("name"), data.getJSONObject("familyInfo").getString("houseNo"), "房间//","\n\n","现在您可以使用","\n\n","· 社区邻居墙","\n\n","· 社区线上购物","\n\n","· 积累社区积分","\n\n","· 查看新房间的访客记录"));
        } else if (type == 200) {
            // This is the only branch that hides button1, reveals the line layout and wires
            // button2 and button3 to clickListener.
            button1.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.face_smile);
            messageView.setText(TextUtils.concat("系统通知：","\n\n","您已成为 家庭  ","//#@1", data.getJSONObject("familyInfo").getString("nickName"), "//","  的慧管家业主\n\n", "现在您可以：", "\n\n","·    管理家庭成员权限\n\n", "·    设置家庭信息\n\n", "·    接收物业通知"));
            view.findViewById(R.id.line).setVisibility(View.VISIBLE);
            view.findViewById(R.id.button2).setOnClickListener(clickListener);
            view.findViewById(R.id.button3).setOnClickListener(clickListener);
        } else if (type == 1) {
            // Here button1 is made visible explicitly, with the same smiling image as type 200.
            button1.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.face_smile);
            messageView.setText(TextUtils.concat("系统通知：","\n\n","您被加入家庭:","//#@1", data.getJSONObject("familyInfo").getString("nickName"), "//", " 现在您可以使用：\n", "\n", "· 社区邻里墙","\n\n","· 社区线上购物","\n\n", "· 积累社区积分", "\n\n","· 查看新房间的访客记录"));
        } else if (type == 10) {
            messageView.setText(TextUtils.concat("遗憾的通知您：","\n\n","//#@1", data.getJSONObject("familyInfo").getString("ownerName"), "  //#!/已将您移出家庭:  ", "//#@1", data.getJSONObject("familyInfo").getString("nickName"), "//", "\n\n", "对应社区的邻里墙和生活圈已不可访问"));
        } else {
            // Every type code not matched above lands here, including values such as 0 or
            // negatives.
            messageView.setText(TextUtils.concat("系统通知", "\n\n", "您已申请加入家庭", "//#@1", data.getString("homeName"), "//","\n", "\n", "请等待业主审核"));
        }
        // Dismisses on the first touch event it sees, normally ACTION_DOWN. Returning false leaves
        // the button's own touch handling to run as usual.
        button1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return false;
            }
        });
        // The content view is set only after the chosen branch has configured every view.
        setContentView(view);
    }

}
