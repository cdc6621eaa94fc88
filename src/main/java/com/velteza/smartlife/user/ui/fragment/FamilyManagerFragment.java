/*
 * Shows the current user's family: a header with the family's avatar and name and, when a room is
 * bound, a list of members grouped as the server returns them. onAttach takes the family bean from
 * the HomeActivity host, and onViewCreated picks one of two layouts: quitFamUI swaps the member
 * area for a no-family placeholder, and updateQu restores it and reloads. loadFamilyMembers
 * fetches the groups and builds a header per group and a row per member through setUI, which tags
 * each row with its member JSON. A click on a relatively_familymanager view opens a chat with that
 * member. Any other click stores the member in selectedMember and opens the host's permission
 * page, which onActivityResult reopens for the same member.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.FamilyBean;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.ScreenUtils;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.velteza.smartlife.user.view.PercentRelativeLayout;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class FamilyManagerFragment extends Fragment {
    private HomeActivity activity;
    /**
     * Family shown by this fragment, taken from the host in onAttach; when it is null,
     * onViewCreated binds only the first few views and no members are loaded.
     */
    public FamilyBean familyBean;
    /**
     * True when the logged-in accid from UserPrefs equals the family's owner accid; passed on to
     * the permission page, while setUI checks familyBean.isOwner instead.
     */
    public boolean isOwner;
    public TextView et_family;
    public AvatarImageView aiv_messageHead;
    /**
     * Placeholder inflated by quitFamUI and removed again by updateQu.
     */
    View noFamilyView;
    PercentRelativeLayout contentLayout;
    /**
     * Member JSON from the last non-chat click; openPermissionPage reuses it after the dialog
     * returns.
     */
    JSONObject selectedMember;
    /**
     * Accids of the members currently listed; cleared at the start of each load and refilled by
     * setUI.
     */
    public List<String> memberList;
    /**
     * Written as a side effect of isFreeFamily and read right after it when a chat with a pad is
     * opened.
     */
    String homeId;
    private RelativeLayout topBar, familyInfoLayout;
    private ImageView threeImage, oneImage, backButton, addFamilyButton;
    private TextView infoLabelOne, infoLabelTwo, oneText, twoText, titleText;
    /**
     * The three views that quitFamUI detaches and updateQu attaches again.
     */
    public View quit_view1, quit_view2, mainView;
    public View quit_view3;
    public TextView tv_familyPoint;
    private LinearLayout familyManagerList;
    /**
     * Family id and accid, handed with the bean to CommonUtils.setOnClickListenerAndTag for the
     * header controls.
     */
    private JSONObject homeParams;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a HomeActivity; any other host fails this cast.
        activity = (HomeActivity) context;
        homeParams = new JSONObject();
        // When the host has no bean, homeParams stays empty.
        familyBean = activity.jb;
        if (familyBean != null) {
            homeParams.put("homeId", familyBean.id);
            homeParams.put("accid", familyBean.accid);
        }
    }

    /**
     * Request code that onActivityResult checks before reopening the permission page.
     */
    public final static int DIALOG_FRAGMENT = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_framilymanager, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onViewCreated, so on the non-free path familyManagerList is already
        // bound; a free family has no list to load.
        if (familyBean != null && !familyBean.isFree) {
            loadFamilyMembers();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainView = view;
        quit_view1 = mainView.findViewById(R.id.person_rl);
        quit_view2 = mainView.findViewById(R.id.tv_familyMember);
        quit_view3 = mainView.findViewById(R.id.scrollView);
        ((ImageView) view.findViewById(R.id.image_one)).setImageResource(R.drawable.ispad);
        memberList = new ArrayList<>();
        contentLayout = (PercentRelativeLayout) view.findViewById(R.id.main_content);
        tv_familyPoint = (TextView) view.findViewById(R.id.tv_familyPoint);
        titleText = (TextView) view.findViewById(R.id.tool_title);
        et_family = (TextView) view.findViewById(R.id.et_family);
        aiv_messageHead = (AvatarImageView) view.findViewById(R.id.aiv_messageHead);
        if (familyBean != null) {
            // Without a head image, the avatar shows the first character of the nickname on a
            // fixed blue.
            if (TextUtils.isEmpty(familyBean.headImage)) {
                aiv_messageHead.setTextAndColor(familyBean.nickName.substring(0, 1), Color.parseColor("#33a7ff"));
            } else {
                Picasso.with(SmartApplication.application).load(CommonUtils.getImg(familyBean.headImage)).error(R.mipmap.ic_placepersonimg).into(aiv_messageHead);
            }
            et_family.setText(familyBean.nickName);
            // addFamilyButton and familyInfoLayout are looked up before the isFree branch because
            // quitFamUI uses both.
            addFamilyButton = (ImageView) view.findViewById(R.id.add_family);
            titleText.setText("门禁终端管理");
            isOwner = TextUtils.equals(UserPrefs.getInstance().get("accid"), familyBean.ownerAccid);
            backButton = (ImageView) view.findViewById(R.id.back);
            backButton.setOnClickListener(activity.onClickListener);
            familyInfoLayout = (RelativeLayout) view.findViewById(R.id.rl_family);
            if (familyBean.isFree) {
                quitFamUI(view);
            } else {
                tv_familyPoint.setText(familyBean.communityVo.name + " • " + familyBean.houseNo);
                infoLabelOne = (TextView) view.findViewById(R.id.text3);
                infoLabelTwo = (TextView) view.findViewById(R.id.text4);
                threeImage = (ImageView) view.findViewById(R.id.imag_three);
                topBar = (RelativeLayout) view.findViewById(R.id.topbar);
                topBar.setBackgroundColor(Color.parseColor("#2196f3"));
                familyManagerList = (LinearLayout) view.findViewById(R.id.urv_familyManager);
                oneImage = (ImageView) view.findViewById(R.id.img_one);
                oneText = (TextView) view.findViewById(R.id.text1);
                twoText = (TextView) view.findViewById(R.id.text2);
                CommonUtils.setOnClickListenerAndTag(activity.onClickListener, homeParams, familyBean, infoLabelOne, infoLabelTwo, threeImage, oneImage, oneText, twoText, backButton, addFamilyButton, familyInfoLayout);
            }
        }
    }
    /**
     * Reverses quitFamUI once the family has a room: it reattaches the member views, shows the add
     * button and drops the placeholder. It then binds the views that onViewCreated skipped for a
     * free family and reloads the members. quitFamUI must have run first, and familyBean must
     * carry a communityVo.
     */
    public void updateQu() {
        contentLayout.addView(quit_view1);
        contentLayout.addView(quit_view2);
        addFamilyButton.setVisibility(View.VISIBLE);
        contentLayout.addView(quit_view3);
        contentLayout.removeView(noFamilyView);
        tv_familyPoint.setText(familyBean.communityVo.name + " • " + familyBean.houseNo);
        infoLabelOne = (TextView) mainView.findViewById(R.id.text3);
        infoLabelTwo = (TextView) mainView.findViewById(R.id.text4);
        threeImage = (ImageView) mainView.findViewById(R.id.imag_three);
        topBar = (RelativeLayout) mainView.findViewById(R.id.topbar);
        topBar.setBackgroundColor(Color.parseColor("#2196f3"));
        familyManagerList = (LinearLayout) mainView.findViewById(R.id.urv_familyManager);
        oneImage = (ImageView) mainView.findViewById(R.id.img_one);
        oneText = (TextView) mainView.findViewById(R.id.text1);
        twoText = (TextView) mainView.findViewById(R.id.text2);
        CommonUtils.setOnClickListenerAndTag(activity.onClickListener, homeParams, familyBean, infoLabelOne, infoLabelTwo, threeImage, oneImage, oneText, twoText, backButton, addFamilyButton, familyInfoLayout);
        loadFamilyMembers();
    }
    /**
     * Used when the family has no room: it detaches the member views and hides the add button. It
     * then places the no_family layout below rl_family so that it fills the rest of contentLayout.
     */
    public void quitFamUI(View view) {
        contentLayout.removeView(quit_view1);
        contentLayout.removeView(quit_view2);
        addFamilyButton.setVisibility(View.GONE);
        familyInfoLayout.setOnClickListener(activity.onClickListener);
        contentLayout.removeView(quit_view3);
        noFamilyView = activity.getLayoutInflater().inflate(R.layout.no_family, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.rl_family);
        tv_familyPoint.setText("暂未绑定房间");
        contentLayout.addView(noFamilyView, layoutParams);
    }
    /**
     * Fills one member row from its JSON and registers it: the row is tagged with the JSON and
     * given onClickListener, and its accid is appended to memberList.
     */
    public void setUI(RelativeLayout relativeLayout, JSONObject jsonObject) {
        AvatarImageView riv_familyMember = (AvatarImageView) relativeLayout.findViewById(R.id.aiv_messageHead);
        TextView tv_families = (TextView) relativeLayout.findViewById(R.id.tv_families);
        if (TextUtils.isEmpty(jsonObject.getString("headImage"))) {
            // With neither an image nor a nickname, the avatar is left as inflated.
            if (!TextUtils.isEmpty(jsonObject.getString("nickName"))) {
                riv_familyMember.setTextAndColor(jsonObject.getString("nickName").substring(0, 1), Color.parseColor("#FF2195F2"));
            }
        } else {
            Picasso.with(SmartApplication.application)
                    .load(CommonUtils.getImg(jsonObject.getString("headImage")))
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(R.mipmap.ic_placepersonimg)
                    .error(R.mipmap.ic_placepersonimg)
                    .into(riv_familyMember);
        }
        riv_familyMember.setTag(jsonObject.getString("accid"));
        // For accids that CommonUtils.isInContact accepts, the name comes from
        // CommonUtils.contactBean rather than the server's nickName; if that bean is null, the
        // name view is left unchanged.
        if (CommonUtils.isInContact(jsonObject.getString("accid"))) {
            if (CommonUtils.contactBean != null) {
                tv_families.setText(CommonUtils.contactBean.nickName);
            }
        } else {
            tv_families.setText(jsonObject.getString("nickName"));
        }
        // An owner row gets the owner badge. Otherwise, when the family bean marks the viewer as
        // owner, the row gets a manager button tagged with the member JSON, whose click takes the
        // permission branch of onClickListener.
        if (jsonObject.getBoolean("isOwner")) {
            relativeLayout.findViewById(R.id.tv_owner).setVisibility(View.VISIBLE);
        } else if (familyBean.isOwner) {
            relativeLayout.findViewById(R.id.tv_manager).setVisibility(View.VISIBLE);
            relativeLayout.findViewById(R.id.tv_manager).setTag(jsonObject);
            relativeLayout.findViewById(R.id.tv_manager).setOnClickListener(onClickListener);
        }
        // Members of type pad show the pad icon; the icon is hidden for all other types.
        if (TextUtils.equals(jsonObject.getString("memberType"), "pad")) {
            relativeLayout.findViewById(R.id.image_one).setVisibility(View.VISIBLE);
            ((ImageView) relativeLayout.findViewById(R.id.image_one)).setImageResource(R.drawable.ispad);
        } else {
            relativeLayout.findViewById(R.id.image_one).setVisibility(View.GONE);
        }
        memberList.add(jsonObject.getString("accid"));
        relativeLayout.setTag(jsonObject);
        relativeLayout.setOnClickListener(onClickListener);
    }
    void loadFamilyMembers() {
        // Without a connection only a toast is shown and the current list stays as it is.
        if (!CommonUtils.isConnected()) {
            ToastUtils.showToast("没有网络哦");
        } else {
            activity.showLoadingDialog(true);
            // The list is emptied before the request is sent, so it stays empty until the response
            // arrives.
            familyManagerList.removeAllViews();
            memberList.clear();
            // The map is taken from SmartApplication, not created here; these four keys overwrite
            // their earlier values in it.
            ArrayMap<String, String> par = SmartApplication.params;
            par.put("methodName", "/familyInfoRest/getNewFamilyMembers");
            par.put("homeId", familyBean.id);
            par.put("familyMemberId", familyBean.familyMemberId);
            par.put("ownerAccId", familyBean.ownerAccid);
            HttpClient.http(par, new Action1<JSONObject>() {
                @Override
                public void call(JSONObject object) {
                    // content is an array of groups, each with a groupName and a directoryList of
                    // members. Each group becomes a 30dp header with an 8dp top margin, followed
                    // by one row per member.
                    if (object.getBoolean("result")) {
                        JSONArray jsonArray = object.getJSONArray("content");
                        for (Object o : jsonArray) {
                            JSONObject json = (JSONObject) o;
                            FrameLayout title = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.contact_header, familyManagerList, false);
                            TextView t = (TextView) title.findViewById(R.id.text);
                            t.setBackgroundColor(Color.WHITE);
                            t.setTextSize(16);
                            t.setText(json.getString("groupName"));
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dip2px(30));
                            layoutParams.topMargin = ScreenUtils.dip2px(8);
                            familyManagerList.addView(title, layoutParams);
                            JSONArray dataArray = json.getJSONArray("directoryList");
                            for (int j = 0; j < dataArray.size(); j++) {
                                RelativeLayout relativeLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.item_familymember, familyManagerList, false);
                                if (familyBean != null) {
                                    setUI(relativeLayout, dataArray.getJSONObject(j));
                                }
                                familyManagerList.addView(relativeLayout);
                            }
                        }
                    }
                    // The loading dialog closes whether or not result was true.
                    activity.cancelLoadingDialog();
                }
            });
        }
    }
    /**
     * Finds the host's family whose accid matches, stores its id in homeId and returns its isFree
     * flag. With no match it returns true and leaves homeId unchanged. For example, the accid of a
     * pad in a bound family returns false and sets homeId to that family's id.
     */
    public boolean isFreeFamily(String accId) {
        ArrayList<FamilyBean> arrayList = activity.familyList;
        for (FamilyBean family : arrayList) {
            if (TextUtils.equals(family.accid, accId)) {
                homeId = family.id;
                return family.isFree;
            }
        }
        return true;
    }
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps on views with this id open a chat; every other view using this listener, such
            // as the manager button, leads to the permission page.
            if (v.getId() == R.id.relatively_familymanager) {
                Intent intent = new Intent(activity, NewChatActivity.class);
                JSONObject object = (JSONObject) v.getTag();
                intent.putExtra("isFriend", CommonUtils.getIsFriend(object.getString("accid")) ? 1 : 0);
                // The chat is refused only when the member is a friend, their family is found and
                // bound, and the member JSON has isFree set to true.
                if (intent.getIntExtra("isFriend", 0) == 1 && !isFreeFamily(object.getString("accid")) && object.getBoolean("isFree") != null && object.getBoolean("isFree")) {
                    ToastUtils.showToast("非常抱歉，此家庭暂未绑定任何慧管家门禁室内机，无法进行通讯");
                } else {
                    // Clears the unread count of the P2P session with this accid before the chat
                    // opens.
                    NIMClient.getService(MsgService.class).clearUnreadCount(object.getString("accid"), SessionTypeEnum.P2P);
                    intent.putExtra("contactId", object.getString("accid"));
                    intent.putExtra("familyMemberId", object.getString("familyMemberId"));
                    intent.putExtra("contact_user", object.getString("nickName"));
                    // Pads open with msgType 4. When the pad's family is bound, showBottom 0 and
                    // the homeId that isFreeFamily has just stored are added.
                    if (TextUtils.equals(object.getString("memberType"), "pad")) {
                        intent.putExtra("msgType", "4");
                        if (!isFreeFamily(object.getString("accid"))) {
                            intent.putExtra("showBottom", "0");
                            intent.putExtra("homeId", homeId);
                        }
                    } else {
                        intent.putExtra("msgType", "0");
                    }
                    intent.putExtra("imgPic", object.getString("headImage"));
                    intent.putExtra("isFamily", "1");
                    // For friends, the contact_user extra is replaced with the contact bean's
                    // nickname.
                    if (intent.getIntExtra("isFriend", 0) == 1) {
                        intent.putExtra("contact_user", CommonUtils.contactBean.nickName);
                    }
                    startActivity(intent);
                }
            } else {
                // The tag is the member JSON set in setUI, so the pad and padAdd flags are written
                // into that same object and stay on the row for later clicks.
                selectedMember = (JSONObject) v.getTag();
                if (TextUtils.equals(selectedMember.getString("memberType"), "pad")) {
                    selectedMember.put("pad", true);
                    selectedMember.put("padAdd", true);
                } else {
                    selectedMember.put("padAdd", false);
                }
                activity.gotoPermission(isOwner, selectedMember, null, true);
            }
        }
    };
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only DIALOG_FRAGMENT is handled. The result code and data are not checked, and the
        // permission page reopens for the member stored by the last click.
        switch (requestCode) {
            case DIALOG_FRAGMENT:
                openPermissionPage();
                break;
        }
    }
    void openPermissionPage() {
        activity.gotoPermission(isOwner, selectedMember, null, true);
    }
    /**
     * Updates the header name and avatar; it does nothing until onViewCreated has bound both
     * views.
     */
    public void setData(String homePicImg, String homeNickName) {
        if (et_family != null && aiv_messageHead != null) {
            et_family.setText(homeNickName);
            if (TextUtils.isEmpty(homePicImg)) {
                aiv_messageHead.setTextAndColor(homeNickName.substring(0, 1), Color.parseColor("#FF2195F2"));
            } else {
                Picasso.with(SmartApplication.application).load(CommonUtils.getImg(homePicImg)).placeholder(R.mipmap.ic_placepersonimg).error(R.mipmap.ic_placepersonimg).into(aiv_messageHead);
            }
        }
    }
}
