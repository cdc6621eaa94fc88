/*
 * Shows one family member's home permissions and submits changes, either as permission settings
 * or, in add mode, as a friend request. onAttach stores the host activity and builds the delete
 * dialog, onViewCreated finds the views and wires the finish button, and onActivityCreated fills
 * the header and requests the current permissions. That reply sets the switches, builds the
 * family-type rows and only then attaches the switch listener. Fields carry state between these
 * steps: selectedTypeId holds the chosen row's id and removeConfirmed turns one submit into an
 * all-off request, and every request is built in the application-wide SmartApplication.params map.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.FamilyBean;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.SetFamilyPermissionActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.utils.ScreenUtils;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.velteza.smartlife.user.view.PercentLinearLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import rx.functions.Action1;

public class SetFamilyPermissionFragment extends Fragment {
    public TextView tv_familyAddress;
    public TextView tv_familyName;
    public TextView tv_finish;
    AvatarImageView avatarImage;
    LinearLayout typeContainer;
    Switch liveInRoomSwitch;
    Switch contactPropertySwitch;
    Switch allowReleaseBoardSwitch;
    JSONObject permissions;
    TextView deleteFriendView;
    RelativeLayout liveInRoomLayout;
    /**
     * Id of the checked family-type row, set by addFamilyTypes and by row taps, and sent as typeId
     * or as familyFriendshipGroupId; it stays null until the permissions reply adds rows.
     */
    String selectedTypeId;
    AlertDialog.Builder deleteDialogBuilder;
    /**
     * True only while the delete dialog's confirm button runs its submit; it forces isPadShow,
     * isLiving, isConnProperty and isMessage to "0".
     */
    boolean removeConfirmed;
    AlertDialog.Builder tipDialogBuilder;
    /**
     * Set once a server type has state "1" and never reset, so it decides whether addFamilyTypes
     * falls back to the first row.
     */
    boolean hasSelectedType;
    /**
     * Holds the "show" flag that limits the first-use tip dialog to a single showing.
     */
    SharedPreferences firstLaunchPrefs = SmartApplication.application.getSharedPreferences("first", Context.MODE_APPEND);
    private SetFamilyPermissionActivity activity;
    /**
     * Handles the delete view and the family-type rows. A row or checkbox tap reads the type id
     * from the view's tag, unchecks the checkbox in each PercentLinearLayout child, then checks
     * the tapped one, so only one row stays checked; the instanceof test passes over the divider
     * Views that addView inserts. A tap on the CheckBox itself still works, since findViewById
     * returns a view whose own id matches.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.delete_friend)
                deleteDialogBuilder.show();
            else {
                selectedTypeId = ((String) v.getTag());
                for (int i = 0; i < typeContainer.getChildCount(); i++) {
                    if (typeContainer.getChildAt(i) instanceof PercentLinearLayout)
                        ((CheckBox) typeContainer.getChildAt(i).findViewById(R.id.image_one)).setChecked(false);
                }
                ((CheckBox) v.findViewById(R.id.image_one)).setChecked(true);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        switchCheckListener = null;
        tipDialogBuilder = null;
    }

    /**
     * Keeps the switches consistent. Turning live-in off hides its layout and turns the other two
     * off; turning it on shows the layout and type rows and turns both on. Turning either of the
     * other two on forces live-in on, and turning one off while the other is already off forces
     * live-in off. Example: with contact-property off, switching message-board off sets live-in
     * off, whose handler then hides the layout; its setChecked(false) calls change nothing, so no
     * further callbacks fire.
     */
    CompoundButton.OnCheckedChangeListener switchCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.sw_liveInRoom: {
                    if (!isChecked) {
                        liveInRoomLayout.setVisibility(View.GONE);
                        contactPropertySwitch.setChecked(false);
                        allowReleaseBoardSwitch.setChecked(false);
                    } else {
                        liveInRoomLayout.setVisibility(View.VISIBLE);
                        typeContainer.setVisibility(View.VISIBLE);
                        allowReleaseBoardSwitch.setChecked(true);
                        contactPropertySwitch.setChecked(true);
                    }
                }
                break;
                case R.id.sw_contactProPerty: {
                    if (isChecked && !liveInRoomSwitch.isChecked())
                        liveInRoomSwitch.setChecked(true);
                    if (!isChecked && !allowReleaseBoardSwitch.isChecked()) {
                        liveInRoomSwitch.setChecked(false);
                    }
                }
                break;
                case R.id.sw_allowReleaseBoard: {
                    if (isChecked && !liveInRoomSwitch.isChecked())
                        liveInRoomSwitch.setChecked(true);
                    if (!isChecked && !contactPropertySwitch.isChecked()) {
                        liveInRoomSwitch.setChecked(false);
                    }
                }
                break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = ((SetFamilyPermissionActivity) context);
        // The dialog is built here, before any view exists, so it is ready for the first delete
        // tap.
        deleteDialogBuilder = new AlertDialog.Builder(activity);
        deleteDialogBuilder.setTitle("提示");
        deleteDialogBuilder.setMessage("确认删除？");
        deleteDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Submit with every permission switched off
                removeConfirmed = true;
                dialogInterface.dismiss();
                // removeConfirmed only applies to this one submit, so later submits from this
                // screen send the switch states. The submit only goes through while live-in is
                // checked or the "toast" extra is set. Otherwise the "must pick one" toast appears.
                tv_finish.performClick();
                // performClick runs the finish listener on this thread before returning, so the
                // params were already built with the flag set when it is cleared here.
                removeConfirmed = false;
            }
        });
        deleteDialogBuilder.setNegativeButton("取消", null);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a familyBean the header comes from the cached "family" JSON list, matched by the
        // bundle's homeId; with no cache or no match the header views keep their layout content.
        if (activity.familyBean == null) {
            String homeId = activity.bundle.getString("homeId");
            if (!TextUtils.isEmpty(UserPrefs.getInstance().get("family"))) {
                ArrayList<FamilyBean> list = (ArrayList<FamilyBean>) JSON.parseArray(UserPrefs.getInstance().get("family"), FamilyBean.class);
                for (FamilyBean l : list) {
                    // Each entry whose id matches writes the header, so with duplicate ids the
                    // last match is what shows.
                    if (TextUtils.equals(l.id, homeId)) {
                        // An empty nickName draws no character.
                        if (TextUtils.isEmpty(l.headImage))
                            avatarImage.setTextAndColor(CommonUtils.subString(l.nickName, 0, 1), Color.parseColor("#FF2195F2"));
                        else
                            Picasso.with(SmartApplication.application).load(l.headImage).error(R.mipmap.ic_placepersonimg).placeholder
                                    (R.mipmap.ic_placepersonimg).config(Bitmap.Config.RGB_565).into(avatarImage);

                        tv_familyName.setText(l.nickName);
                        // The address reads as community name, a dot, then house number, for
                        // example "Park.12".
                        tv_familyAddress.setText(l.communityVo.name + "." + l.houseNo);

                    }
                }
            }
        } else {
            // Same rule as above: an empty nickName draws no character.
            if (TextUtils.isEmpty(activity.familyBean.headImage))
                avatarImage.setTextAndColor(CommonUtils.subString(activity.familyBean.nickName, 0, 1), Color.parseColor("#FF2195F2"));
            else
                Picasso.with(SmartApplication.application).load(activity.familyBean.headImage).placeholder(R.mipmap.ic_placepersonimg).error
                        (R.mipmap.ic_placepersonimg).config(Bitmap.Config.RGB_565).into(avatarImage);

            tv_familyName.setText(activity.familyBean.nickName);
            tv_familyAddress.setText(activity.familyBean.communityVo.name + "." + activity.familyBean.houseNo);
        }

        // The application-wide map is filled in place; each put replaces that key's value from any
        // earlier request.
        ArrayMap<String, String> params = SmartApplication.params;
        params.put("methodName", "/familyInfoRest/getHomePermissions");
        params.put("familyMemberId", activity.getIntent().getStringExtra("familyMemberId"));
        params.put("otherFamilyMemberId", activity.getIntent().getStringExtra("otherFamilyMemberId"));
        // homeId follows the same source as the header: familyBean's id when present, else the
        // bundle's homeId.
        params.put("homeId", activity.familyBean == null ? activity.bundle.getString("homeId") : activity.familyBean.id);
        HttpClient.http(params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                // A failed result leaves the switches at their layout state and without the
                // listener.
                if (jsonObject.getBoolean("result")) {
                    permissions = jsonObject.getJSONObject("content");
                    // In add and padAdd modes the live-in widgets stay hidden, as set in
                    // onViewCreated, whatever isLiving says.
                    if (permissions.getBoolean("isLiving")) {
                        if (!activity.add && !activity.padAdd) {
                            liveInRoomSwitch.setVisibility(View.VISIBLE);
                            liveInRoomSwitch.setChecked(true);
                            liveInRoomLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (!activity.add && !activity.padAdd)
                            liveInRoomSwitch.setVisibility(View.VISIBLE);
                    }
                    // These flags only ever turn a switch on; false leaves the layout's initial
                    // state.
                    if (permissions.getBoolean("isConnProperty"))
                        contactPropertySwitch.setChecked(true);

                    if (permissions.getBoolean("isMessage"))
                        allowReleaseBoardSwitch.setChecked(true);

                    typeContainer.setVisibility(View.VISIBLE);
                    // A missing or empty familyTypeList is skipped, so no rows are added and
                    // selectedTypeId stays unset.
                    if (!TextUtils.isEmpty(permissions.getString("familyTypeList")))
                        addFamilyTypes(permissions.getJSONArray("familyTypeList"));
                    // The listener is attached after the states above are set, so loading them
                    // does not trigger the cascade in switchCheckListener; from here on, user
                    // changes do.
                    liveInRoomSwitch.setOnCheckedChangeListener(switchCheckListener);
                    contactPropertySwitch.setOnCheckedChangeListener(switchCheckListener);
                    allowReleaseBoardSwitch.setOnCheckedChangeListener(switchCheckListener);
                }
            }
        });


    }

    /**
     * Adds one row per type, with a divider between rows but none after the last. The first row is
     * checked as it is inflated; a row whose state is "1" is checked, unchecks the container's
     * first child and becomes selectedTypeId. Example: types A (state "0"), B ("1"), C ("0") give
     * five children, row A, divider, row B, divider, row C; A is checked at first, then B unchecks
     * it and selectedTypeId becomes B's id.
     */
    void addFamilyTypes(JSONArray array) {
        for (int i = 0; i < array.size(); i++) {
            JSONObject type = (JSONObject) array.get(i);
            View v = activity.getLayoutInflater().inflate(R.layout.item_check_show_pad, typeContainer, false);
            if (TextUtils.equals(type.getString("state"), "1")) {
                ((CheckBox) v.findViewById(R.id.image_one)).setChecked(true);
                if (typeContainer.getChildCount() > 0)
                    ((CheckBox) typeContainer.getChildAt(0).findViewById(R.id.image_one)).setChecked(false);
                selectedTypeId = type.getString("id");
                hasSelectedType = true;
            }
            if (i == 0)
                ((CheckBox) v.findViewById(R.id.image_one)).setChecked(true);
            TextView t = (TextView) v.findViewById(R.id.textViewId);
            t.setText(type.getString("name"));
            v.setOnClickListener(itemClickListener);
            v.setTag(type.getString("id"));
            CheckBox c = (CheckBox) v.findViewById(R.id.image_one);
            c.setOnClickListener(itemClickListener);
            c.setTag(type.getString("id"));
            typeContainer.addView(v);
            if (i != array.size() - 1)
                addView(typeContainer);
        }
        // With no row in state "1", the first row's id is selected. An empty array adds no rows
        // and selects nothing.
        if (!hasSelectedType && array.size() > 0) {
            // The first row's checkbox was already checked at inflation; this also makes it
            // visible and selects its id.
            typeContainer.getChildAt(0).findViewById(R.id.image_one).setVisibility(View.VISIBLE);
            selectedTypeId = array.getJSONObject(0).getString("id");
        }
    }

    /**
     * Appends a 1dp-high, full-width divider line indented 15dp from the left with a 4dp top gap.
     */
    public void addView(LinearLayout linearLayout) {
        View view = new View(activity);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.fromDPToPix(1));
        layoutParams.leftMargin = ScreenUtils.fromDPToPix(15);
        layoutParams.topMargin = ScreenUtils.fromDPToPix(4);
        view.setBackgroundColor(Color.parseColor("#FFDEDFE0"));
        linearLayout.addView(view, layoutParams);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tip shows only while "show" is true, its default before any write; the flag is
        // written false just below whether or not the dialog showed, so the tip appears on first
        // use only.
        if (firstLaunchPrefs.getBoolean("show", true)) {
            tipDialogBuilder = new AlertDialog.Builder(activity);
            tipDialogBuilder.setMessage("开启本设置中任何一项功能，都会将此人视为您的家庭成员，" +
                    "之后您可以在\"个人中心>家庭管理\"中进行统一管理，如果此人的所有\"家庭权限\"设置都关闭，则同时从管理列表中移除此人。");
            tipDialogBuilder.setPositiveButton("确定", null);
            tipDialogBuilder.show();
        }

        deleteFriendView = (TextView) view.findViewById(R.id.delete_friend);
        deleteFriendView.setOnClickListener(itemClickListener);
        firstLaunchPrefs.edit().putBoolean("show", false).apply();
        typeContainer = (LinearLayout) view.findViewById(R.id.main_content);
        view.findViewById(R.id.back).setOnClickListener(activity.onClickListener);
        liveInRoomLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout1);
        tv_finish = (TextView) view.findViewById(R.id.tv_finish);
        avatarImage = (AvatarImageView) view.findViewById(R.id.aiv_familyHead);
        tv_familyName = (TextView) view.findViewById(R.id.tv_familyName);
        tv_familyAddress = (TextView) view.findViewById(R.id.tv_familyAddress);
        liveInRoomSwitch = (Switch) view.findViewById(R.id.sw_liveInRoom);
        // The "pad" extra locks the live-in switch against taps; its state can still change
        // through the other two switches' cascade.
        if (activity.getIntent().getBooleanExtra("pad", false))
            liveInRoomSwitch.setEnabled(false);
        contactPropertySwitch = (Switch) view.findViewById(R.id.sw_contactProPerty);
        allowReleaseBoardSwitch = (Switch) view.findViewById(R.id.sw_allowReleaseBoard);
        // Add mode sends a friend request using the selected type as group; other modes set home
        // permissions. Both close the activity with RESULT_OK on success, toast the server message
        // on failure, and cancel the loading dialog either way.
        tv_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.add) {
                    ArrayMap<String, String> par = SmartApplication.params;
                    par.put("methodName", "/friendShipRest/applyAddFriends");
                    // The member id comes from familyBean when it is set, else from the bundle,
                    // matching how the header was chosen.
                    par.put("myFamilyMemberId", activity.familyBean == null ? activity.bundle.getString("familyMemberId") : activity
                            .familyBean.familyMemberId);
                    par.put("familyFriendshipGroupId", selectedTypeId);
                    par.put("friendMemberId", activity.bundle.getString("otherFamilyMemberId"));
                    HttpClient.http(par, new Action1<JSONObject>() {
                        @Override
                        public void call(JSONObject jsonObject) {
                            if (jsonObject.getBoolean("result")) {
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                            } else
                                ToastUtils.showToast(jsonObject.getString("msg"));
                            activity.cancelLoadingDialog();

                        }
                    });
                } else {
                    if (liveInRoomSwitch.isChecked() || activity.getIntent().getBooleanExtra("toast", false)) {
                        activity.showLoadingDialog(true);
                        ArrayMap<String, String> params = SmartApplication.params;
                        params.put("methodName", "/familyInfoRest/setHomePermissions");
                        params.put("otherFamilyMemberId", activity.bundle.getString("otherFamilyMemberId"));
                        params.put("homeId", activity.familyBean == null ? activity.bundle.getString("homeId") : activity.familyBean.id);
                        params.put("familyMemberId", activity.familyBean == null ? activity.bundle.getString("familyMemberId") : activity
                                .familyBean.familyMemberId);
                        params.put("typeId", selectedTypeId);
                        // During the delete-dialog submit all four flags are "0" whatever the
                        // switches show; otherwise isPadShow is "1" and each other flag mirrors
                        // its switch. Example: live-in on, contact-property off, message-board on
                        // gives isLiving "1", isConnProperty "0", isMessage "1".
                        params.put("isPadShow", removeConfirmed ? "0" : "1");
                        params.put("isLiving", removeConfirmed ? "0" : liveInRoomSwitch.isChecked() ? "1" : "0");
                        // Without a familyBean the account id comes from the intent's "accid"
                        // extra.
                        params.put("familyAccId", activity.familyBean == null ? activity.getIntent().getStringExtra("accid") : activity
                                .familyBean.accid);
                        params.put("isConnProperty", removeConfirmed ? "0" : (contactPropertySwitch.isChecked() ? "1" : "0"));
                        params.put("isMessage", removeConfirmed ? "0" : (allowReleaseBoardSwitch.isChecked() ? "1" : "0"));
                        HttpClient.http(params, new Action1<JSONObject>() {
                            @Override
                            public void call(JSONObject jsonObject) {
                                if (jsonObject.getBoolean("result")) {
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                } else
                                    ToastUtils.showToast(jsonObject.getString("msg"));
                                activity.cancelLoadingDialog();

                            }
                        });
                    } else
                        ToastUtils.showToast("必须勾选一项");
                }
            }
        });
        // Add and padAdd hide the live-in section and the delete view; padAdd then shows delete
        // again, so only add mode lacks it.
        if (activity.add || activity.padAdd) {
            liveInRoomLayout.setVisibility(View.GONE);
            deleteFriendView.setVisibility(View.GONE);
            view.findViewById(R.id.tv_liveInRoomTitle).setVisibility(View.GONE);
            view.findViewById(R.id.text2).setVisibility(View.GONE);
            view.findViewById(R.id.view_bg).setVisibility(View.GONE);
            view.findViewById(R.id.sw_liveInRoom).setVisibility(View.GONE);
        }
        if (activity.padAdd) {
            deleteFriendView.setVisibility(View.VISIBLE);
        }
        if(activity.add)
        ((TextView) view.findViewById(R.id.tool_title)).setText("申请加为好友");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setfamilyrights, container, false);

    }
}
