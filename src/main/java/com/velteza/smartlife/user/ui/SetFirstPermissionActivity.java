/*
 * Lists the families from the stored "family" JSON that are bound (isFree false) and whose owner
 * is not the accid passed in the intent, so the user can pick one to grant permissions in. Rows
 * are built at runtime from the layout's template row inside onContentChanged. A single click
 * listener serves both the back button and every row. If the current user owns the tapped family,
 * the listener checks pad friendship via /friendShipRest/isPadFriends and opens
 * SetFamilyPermissionActivity. Otherwise it opens ToOwnerPermissionActivity for a result. A result
 * code of 200 from any child closes this screen.
 */
package com.velteza.smartlife.user.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.FamilyBean;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.squareup.picasso.Picasso;

import rx.functions.Action1;

public class SetFirstPermissionActivity extends BaseActivity {


    /**
     * Taken from the template row so each generated row gets the same size and margins. All rows
     * share this one params object.
     */
    private LinearLayout.LayoutParams itemLayoutParams;
    /**
     * Template row from the layout. It serves as the parent for inflation and is then removed from
     * the list.
     */
    private RelativeLayout templateItem;
    private LinearLayout familyListLayout;
    private RelativeLayout familyItemView;
    private View itemView;

    /**
     * The first HomeActivity found in the application's activity list, or null if none is open.
     * Its familyList maps family ids to pad accids.
     */
    HomeActivity homeActivity;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 200)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_family);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // Scans the activities the application keeps and stops at the first HomeActivity.
        for (Activity activity : SmartApplication.application.activities) {
            if (activity instanceof HomeActivity) {
                homeActivity = (HomeActivity) activity;
                break;
            }
        }


        findViewById(R.id.rl_addFamily).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tool_title)).setText("请选择");
        findViewById(R.id.back).setOnClickListener(itemClickListener);
        templateItem = (RelativeLayout) findViewById(R.id.relOne);
        itemLayoutParams = (LinearLayout.LayoutParams) templateItem.getLayoutParams();
        familyListLayout = (LinearLayout) findViewById(R.id.ll_familyList);
        // The template and the add-family row are removed so that the child count checked at the
        // end counts only generated family rows.
        familyListLayout.removeView(templateItem);
        familyListLayout.removeView(findViewById(R.id.rl_addFamily));
        // An empty stored string adds no rows, so the empty message is shown.
        if (!TextUtils.isEmpty(UserPrefs.getInstance().get("family"))) {
            familyArray = JSON.parseArray(UserPrefs.getInstance().get("family"));
            for (Object arr : familyArray) {
                JSONObject jsonObject = (JSONObject) arr;
                // Keeps a row only when isFree is false and ownerAccid differs from the intent's
                // accid. For example, a family owned by the person named in the intent is left
                // out.
                if (!jsonObject.getBoolean("isFree") && !TextUtils.equals(jsonObject.getString("ownerAccid"), getIntent().getStringExtra("accid"))) {
                    familyItemView = new RelativeLayout(this);
                    familyItemView.setLayoutParams(itemLayoutParams);
                    // Inflated with the template as parent only so its layout attributes resolve.
                    // It is not attached there, and each row is wrapped in a new RelativeLayout.
                    itemView = getLayoutInflater().inflate(R.layout.inclued_choosefamily, templateItem, false);
                    // Without a head image, the first character of nickName is drawn instead. An
                    // empty nickName draws no character.
                    if (TextUtils.isEmpty(jsonObject.getString("headImage"))) {
                        ((AvatarImageView) itemView.findViewById(R.id.aiv_messageHead)).setTextAndColor(CommonUtils.subString(jsonObject.getString("nickName"), 0, 1), Color.parseColor("#FF2195F2"));
                    } else {
                        Picasso.with(SmartApplication.application).load(CommonUtils.getImg(jsonObject.getString("headImage"))).error(R.mipmap.ic_placepersonimg).into(
                                ((ImageView) itemView.findViewById(R.id.aiv_messageHead)));

                    }
                    ((TextView) itemView.findViewById(R.id.text_one)).setText(jsonObject.getString("nickName"));
                    ((TextView) itemView.findViewById(R.id.text_two)).setText(jsonObject.getJSONObject("communityVo").getString("name") + " • " + jsonObject.getString("houseNo"));
                    if (jsonObject.getBoolean("isFree")) {
                        ((TextView) itemView.findViewById(R.id.text_one)).setTextColor(Color.GRAY);
                        ((TextView) itemView.findViewById(R.id.text_two)).setText("暂未绑定房间");
                        ((TextView) itemView.findViewById(R.id.text_two)).setTextColor(Color.GRAY);
                        itemView.findViewById(R.id.aiv_messageHead).setAlpha(0.6F);
                        familyItemView.setEnabled(false);
                    }
                    familyItemView.addView(itemView);
                    // The row's JSON travels in the tag, and the click listener reads it back to
                    // decide where to go.
                    familyItemView.setTag(jsonObject);
                    familyItemView.setOnClickListener(itemClickListener);
                    familyListLayout.addView(familyItemView);

                }
            }
        }

        // Zero children means no family passed the filter, so the empty view explains that no
        // family can be acted on.
        if (familyListLayout.getChildCount() == 0) {
            ((TextView) findViewById(R.id.no_M).findViewById(R.id.noMessage)).setText("暂无可操作的家庭");
            findViewById(R.id.no_M).setVisibility(View.VISIBLE);
        }
    }

    JSONArray familyArray;
    /**
     * The generated rows have no id, so row clicks fall through to the default branch. Only the
     * back button matches a case.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;


                default:
                    final JSONObject jsonObject = (JSONObject) v.getTag();
                    // The branch depends on whether the current user owns the tapped family.
                    if (TextUtils.equals(jsonObject.getString("ownerAccid"), UserPrefs.getInstance().get("accid"))) {

                        final Intent newChatIntent = new Intent(SetFirstPermissionActivity.this, SetFamilyPermissionActivity.class);
                        ArrayMap<String, String> params = SmartApplication.params;
                        // Cleared first so a padAccId left in the shared params map by an earlier
                        // request is not sent when no family matches.
                        params.remove("padAccId");
                        if (homeActivity != null) {
                            // Matches the row to a HomeActivity family by id to get the pad accid
                            // and familyMemberId. Without a match, no padAccId is sent.
                            for (FamilyBean familyBean : homeActivity.familyList) {
                                // The loop does not stop at a match. If ids repeat, the last
                                // matching family's values are used.
                                if (familyBean.id.equals(jsonObject.getString("id"))) {
                                    params.put("padAccId", familyBean.accid);
                                    newChatIntent.putExtra("familyMemberId", familyBean.familyMemberId);
                                    newChatIntent.putExtra("accid", familyBean.accid);
                                }
                            }
                        }
                        params.put("methodName", "/friendShipRest/isPadFriends");
                        params.put("otherAccId", getIntent().getStringExtra("accid"));
                        HttpClient.http(params, new Action1<JSONObject>() {
                            @Override
                            public void call(JSONObject data) {
                                if (data.getBoolean("result")) {
                                    // content true means the pad is already a friend, so add is
                                    // false. content false gives add true.
                                    if (data.getBoolean("content")) {
                                        newChatIntent.putExtra("add", false);
                                    } else newChatIntent.putExtra("add", true);

                                    newChatIntent.putExtra("toast", true);

                                    newChatIntent.putExtra("homeId", jsonObject.getString("id"));
                                    // This overwrites the true put just above, so the extra ends
                                    // up as the incoming intent's "toast" flag, or false if the
                                    // intent has none.
                                    newChatIntent.putExtra("toast", getIntent().getBooleanExtra("toast", false));
                                    newChatIntent.putExtra("homeNickName", jsonObject.getString("nickName"));
                                    newChatIntent.putExtra("otherFamilyMemberId", getIntent().getStringExtra("otherFamilyMemberId"));
                                    newChatIntent.putExtra("imgPic", jsonObject.getString("headImage"));
                                    startActivity(newChatIntent);
                                }


                            }
                        });


                    } else {
                        // For a family the user does not own, the request goes to the owner
                        // through ToOwnerPermissionActivity. It carries the row's data plus this
                        // screen's intent extras, and its 200 result closes this screen via
                        // onActivityResult.
                        Intent intent = new Intent(SetFirstPermissionActivity.this, ToOwnerPermissionActivity.class);
                        intent.putExtra("ownerAccId", jsonObject.getString("ownerAccid"));
                        intent.putExtra("accid", getIntent().getStringExtra("accid"));
                        intent.putExtra("homeNickname", jsonObject.getString("nickName"));
                        intent.putExtra("homeId", jsonObject.getString("id"));
                        intent.putExtra("nickName", getIntent().getStringExtra("nickName"));
                        intent.putExtra("imgPic", getIntent().getStringExtra("imgPic"));
                        intent.putExtra("respondentFamilyMemberId", getIntent().getStringExtra("respondentFamilyMemberId"));
                        intent.putExtra("data", jsonObject.toJSONString());
                        startActivityForResult(intent, 200);

                    }


                    break;

            }
        }
    };

}
