/*
 * Hosts the screen for setting a family's permissions, with or without a family chooser in front
 * of it. With the intent action "newChat", it shows FamilyChooseFragment with the user's own bound
 * families from the stored "family" JSON. When a family is picked, choose() asks the server
 * whether its pad is already a friend of otherAccId, then shows a fresh
 * SetFamilyPermissionFragment. Otherwise the family comes from the "rsl" or "homeMsg" extra, and
 * the permission fragment is shown at once. The public fields add, padAdd, familyBean and bundle
 * are state that the fragments can read.
 */
package com.velteza.smartlife.user.ui;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.FamilyBean;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.ui.fragment.FamilyChooseFragment;
import com.velteza.smartlife.user.ui.fragment.SetFamilyPermissionFragment;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;

import rx.functions.Action1;

public class SetFamilyPermissionActivity extends BaseActivity {

    SetFamilyPermissionFragment permissionFragment;

    /**
     * add starts from the "add" extra and is replaced in choose() by the inverse of the server's
     * friendship answer. padAdd comes only from the extras.
     */
    public boolean add, padAdd;
    FamilyChooseFragment chooseFragment;
    public FamilyBean familyBean;
    public Bundle bundle;

    @Override
    public void onBackPressed() {
        // Going back from the permission fragment returns to the chooser when one exists. Without
        // a chooser, or from the chooser itself, back behaves normally.
        if (permissionFragment != null && permissionFragment.isVisible()) {
            if (chooseFragment != null) {
                fragmentManager.beginTransaction().hide(permissionFragment).show(chooseFragment).commitAllowingStateLoss();
            } else super.onBackPressed();
        } else super.onBackPressed();
    }

    /**
     * Nothing changes on screen until the server replies with result true. Any other reply leaves
     * the chooser showing.
     */
    public void choose(final FamilyBean familyBean) {
        ArrayMap<String, String> params = SmartApplication.params;
        params.put("padAccId", familyBean.accid);
        params.put("methodName", "/friendShipRest/isPadFriends");
        params.put("otherAccId", getIntent().getStringExtra("otherAccId"));
        HttpClient.http(params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                if (jsonObject.getBoolean("result")) {
                    // A server content of true means the pad is already a friend, so add becomes
                    // false. A content of false gives add = true.
                    add = !jsonObject.getBoolean("content");
                    SetFamilyPermissionActivity.this.familyBean = familyBean;
                    // Stored in this activity's own intent, so later reads of getIntent see the
                    // chosen family's member id.
                    getIntent().putExtra("familyMemberId", familyBean.familyMemberId);
                    // Any earlier permission fragment is removed, so each pick gets a new fragment
                    // built from the new familyBean and add values.
                    if (permissionFragment != null)
                        fragmentManager.beginTransaction().remove(permissionFragment).commitAllowingStateLoss();
                    fragmentManager.beginTransaction().hide(chooseFragment).add(android.R.id.content, permissionFragment = new SetFamilyPermissionFragment()).commitAllowingStateLoss();

                }


            }
        });


    }


    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    onBackPressed();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept as a field and may be null when the intent has no extras. In that case add and
        // padAdd stay false.
        bundle = getIntent().getExtras();
        if (bundle != null) {
            add = bundle.getBoolean("add");
            padAdd = bundle.getBoolean("padAdd");
        }

        if (TextUtils.equals(getIntent().getAction(), "newChat")) {
            Bundle bundle = new Bundle();
            // The stored string is parsed only when it is non-empty and CommonUtils.isJson accepts
            // it. Otherwise the chooser gets a bundle with no "data" list.
            if (!TextUtils.isEmpty(UserPrefs.getInstance().get("family")) && CommonUtils.isJson(UserPrefs.getInstance().get("family"))) {
                ArrayList<FamilyBean> familyBeanArrayList = (ArrayList<FamilyBean>) JSON.parseArray(UserPrefs.getInstance().get("family"), FamilyBean.class);
                Iterator<FamilyBean> iterator = familyBeanArrayList.iterator();
                // keep only bound families owned by the current user
                while (iterator.hasNext()) {
                    FamilyBean familyBean = iterator.next();
                    if (!TextUtils.equals(UserPrefs.getInstance().get("accid"), familyBean.ownerAccid) || familyBean.isFree) {
                        iterator.remove();
                    }
                }
                bundle.putParcelableArrayList("data", familyBeanArrayList);
            }
            chooseFragment = new FamilyChooseFragment();
            chooseFragment.setArguments(bundle);
            fragmentManager.beginTransaction().add(android.R.id.content, chooseFragment).commitAllowingStateLoss();

        } else {

            if (bundle != null) {
                // "rsl" is tried first, and "homeMsg" only when it is absent. familyBean stays
                // null if neither is present.
                familyBean = bundle.getParcelable("rsl");
                if (familyBean == null)
                    familyBean = bundle.getParcelable("homeMsg");
            }
            // On this path chooseFragment stays null, so back from the permission fragment leaves
            // the activity.
            fragmentManager.beginTransaction().add(android.R.id.content, permissionFragment = new SetFamilyPermissionFragment()).commitAllowingStateLoss();

        }


    }

}
