/*
 * Shows an incoming contact request inside ApplyAndAgreeFriendActivity. The contact JSON, from the
 * "data" argument or later from setJson, fills the postscript, nickname and avatar. The remarks
 * box is filtered as the user types. Send and back go to the host's shared click listener.
 * onViewCreated reads contactData without a null check, so the fragment must be created with a
 * "data" argument.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.ui.ApplyAndAgreeFriendActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.squareup.picasso.Picasso;

public class AddContactFragment extends Fragment {

    /**
     * Set in onAttach. The cast throws ClassCastException under any other host.
     */
    private ApplyAndAgreeFriendActivity activity;
    private JSONObject contactData;
    /**
     * Public so the host can read them. They stay null until onViewCreated runs.
     */
    public TextView fuyan_tv;
    public EditText remarks_et;
    public TextView send_tv;
    public TextView newcontact_tv;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (ApplyAndAgreeFriendActivity) context;
        if (getArguments()!=null){
            contactData = (JSONObject) getArguments().getSerializable("data");
        }
    }

    /**
     * The views must already exist, so call this only after onViewCreated. A null json throws on
     * the first getString.
     */
    public void setJson(JSONObject json){
        contactData = json;
        fuyan_tv.setText(contactData.getString("postScript"));
        newcontact_tv.setText(contactData.getString("nickName"));
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_addcontact,container,false);
        return view;
    }

        /**
         * A non-empty "headImage" is loaded through Picasso, with the placeholder shown while
         * loading and on error. Otherwise the avatar shows the first character of "nickName" on a
         * fixed blue. A null object leaves the view untouched.
         */
        public void setImage(JSONObject jsonObject,AvatarImageView imageView){
            if (jsonObject != null) {
                if (!TextUtils.isEmpty(jsonObject.getString("headImage"))) {
                    Picasso.with(activity)
                            .load(CommonUtils.getImg(jsonObject.getString("headImage")))
                            .placeholder(R.mipmap.ic_placepersonimg)
                            .error(R.mipmap.ic_placepersonimg)
                            .config(Bitmap.Config.RGB_565)
                            .into(imageView);

                } else {

                    imageView.setTextAndColor(CommonUtils.subString(jsonObject.getString("nickName"),0,1),
                                    Color.parseColor("#FF2195F2"));
                }
            }
        }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        send_tv=view.findViewById(R.id.send_tv);
        newcontact_tv=view.findViewById(R.id.newcontact_tv);
        TextView tv=view.findViewById(R.id.tool_title);
        // The title reads "Add new contact".
        tv.setText("添加新联系人");
        //好友请求填写的验证信息
        fuyan_tv=view.findViewById(R.id.fuyan_tv);
        fuyan_tv.setText(contactData.getString("postScript"));
        remarks_et=view.findViewById(R.id.remarks_et);
        // The tag records whether the remark has text: 1 when empty, 2 otherwise.
        remarks_et.setTag(1);
        remarks_et.addTextChangedListener(new TextWatcher() {
            String text;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The tag is set to 2 first and reset to 1 only for empty text, so each edit
                // leaves it matching the content.
                remarks_et.setTag(2);
                text = remarks_et.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    remarks_et.setTag(1);
                }

                // When filtering changes the text, the filtered text is written back. setText
                // moves the cursor, so it is placed at the end again, and a toast asks for no
                // illegal characters. setText also runs this watcher again on the filtered text.
                try {
                    //判断是否包含非法字符
                    if (!TextUtils.equals(text, CommonUtils.stringFilter(text))) {
                        remarks_et.setText(CommonUtils.stringFilter(text));
                        remarks_et.setSelection(CommonUtils.stringFilter(text).length());
                        ToastUtils.showToast("请不要输入非法字符");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        send_tv.setOnClickListener(activity.onClickListener);
        view.findViewById(R.id.back).setOnClickListener(activity.onClickListener);
        newcontact_tv.setText(contactData.getString("nickName"));//显示对方的名字
        AvatarImageView roundImageView=view.findViewById(R.id.newcontact_rv);
        setImage(contactData,roundImageView);//显示对方的头像
    }
}
