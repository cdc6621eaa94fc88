/*
 * Builds a tappable list of family or community rows from the Parcelable list in the "data"
 * argument, for one of three hosts: HomeActivity, AddFriendActivity or
 * SetFamilyPermissionActivity. onAttach records the host and onCreate reads the list.
 * onViewCreated sets the title and the back and add-family handlers for that host, then calls
 * setUi, which inflates one row per item and tags each row with its bean. itemClickListener uses
 * that tag to hand the chosen bean to the host. refreshImg swaps a row's avatar in place, and
 * onHiddenChanged rebuilds the list when the public refresh flag is set. The "family" preference
 * decides between the list and the no-community empty state.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.CommunityBean;
import com.velteza.smartlife.user.bean.FamilyBean;
import com.velteza.smartlife.user.ui.AddFriendActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.SetFamilyPermissionActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FamilyChooseFragment extends Fragment {

    /**
     * Stays null when attached to any other activity; every instanceof check below then fails, and
     * setUi fails when it inflates rows through it.
     */
    private AppCompatActivity hostActivity;
    /**
     * Read once in onCreate; items are handled only as FamilyBean or CommunityBean, and any other
     * Parcelable is cast to CommunityBean.
     */
    private ArrayList<Parcelable> dataList;
    /**
     * Scratch references reused for each row built in setUi; after the loop they point at the last
     * row.
     */
    private RelativeLayout itemLayout;
    private View itemView;
    /**
     * Taken from the template row relOne, and every generated row receives this same LayoutParams
     * instance.
     */
    private LinearLayout.LayoutParams itemLayoutParams;
    private RelativeLayout relOneLayout;
    public TextView text_one;
    private RelativeLayout addFamilyLayout;
    /**
     * Set by other classes; onHiddenChanged consumes it and resets it to false.
     */
    public boolean refresh = false;
    public View mainView;
    public LinearLayout ll_familyList;
    public TextView tool_title;
    private ImageView backButton;
    /**
     * The row tag is the bean. HomeActivity receives it as an Object, while the other hosts cast
     * it, so an AddFriendActivity row tagged with a FamilyBean would throw ClassCastException.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (hostActivity instanceof HomeActivity) {
                ((HomeActivity) hostActivity).familyDetail(v.getTag());
            } else if (hostActivity instanceof AddFriendActivity) {
                ((AddFriendActivity) hostActivity).goCommunityNeighboru((CommunityBean) v.getTag());
            } else if (hostActivity instanceof SetFamilyPermissionActivity) {
                ((SetFamilyPermissionActivity) hostActivity).choose((FamilyBean)v.getTag());
            }
        }
    };
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here; a missing "data" key leaves dataList null, and setUi
        // then builds no rows.
        dataList = getArguments().getParcelableArrayList("data");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        itemClickListener = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Rebuilds only when the fragment becomes visible and refresh is set. removeAllViews also
        // drops addFamilyLayout, and setUi appends it again after the rows. The rebuild reuses the
        // bean objects read in onCreate.
        if (!hidden) {
            if (refresh) {
                ll_familyList.removeAllViews();
                setUi(mainView);
                refresh = false;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.choose_family, container, false);
    }

    public void refreshImg(String familyId, String img) {
        // Every child is cast to RelativeLayout. addFamilyLayout is one and has no tag, so the
        // null check below skips it.
        for (int i=0; i< ll_familyList.getChildCount(); i++) {
            RelativeLayout linearLayout = (RelativeLayout) ll_familyList.getChildAt(i);
            Parcelable parcelable = (Parcelable) linearLayout.getTag();
            if (parcelable != null) {
                String id;
                // Family rows match on id, and any other tag is treated as a CommunityBean and
                // matches on getHomeId.
                if (parcelable instanceof FamilyBean) {
                    id = ((FamilyBean) parcelable).id;
                } else {
                    id = ((CommunityBean) parcelable).getHomeId();
                }

                // Every matching row is updated, not only the first. The url is loaded as given,
                // while setUi passes it through CommonUtils.getImg.
                if (TextUtils.equals(familyId, id)) {
                    ImageView imageView = linearLayout.findViewById(R.id.aiv_messageHead);
                    Picasso.with(SmartApplication.application)
                            .load(img)
                            .into(imageView);
                }
            }
        }
        // Only for HomeActivity, the host's familyList is updated and the whole list is written
        // back to the "family" preference that setUi checks. The write happens even when no id
        // matched.
        if (hostActivity instanceof HomeActivity) {
            ArrayList<FamilyBean> familyBeans = ((HomeActivity) hostActivity).familyList;
            for (FamilyBean bean:
                    familyBeans) {
                if (TextUtils.equals(familyId, bean.id)) {
                    bean.headImage = img;
                }
            }

            UserPrefs.getInstance().put("family", JSON.toJSONString(familyBeans));
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept so onHiddenChanged can rebuild from the same view.
        mainView = view;
        tool_title = view.findViewById(R.id.tool_title);
        relOneLayout = view.findViewById(R.id.relOne);
        // Captured before setUi removes relOne from the list.
        itemLayoutParams = (LinearLayout.LayoutParams) relOneLayout.getLayoutParams();
        text_one = view.findViewById(R.id.text_one);
        addFamilyLayout = view.findViewById(R.id.rl_addFamily);
        backButton = view.findViewById(R.id.back);
        if (hostActivity instanceof HomeActivity) {
            backButton.setOnClickListener(((HomeActivity) hostActivity).onClickListener);
        } else if (hostActivity instanceof AddFriendActivity) {
            backButton.setOnClickListener(((AddFriendActivity)hostActivity).onClickListener);
        } else if (hostActivity instanceof SetFamilyPermissionActivity) {
            backButton.setOnClickListener(((SetFamilyPermissionActivity)hostActivity).onClickListener);
        }

        // HomeActivity shows the add-family row unless the "message" or "histroy" argument is
        // true, which hides it and switches to the picker title. AddFriendActivity always hides it
        // and uses the community title that setUi compares against.
        if (hostActivity instanceof HomeActivity) {
            addFamilyLayout.setOnClickListener(((HomeActivity) hostActivity).onClickListener);
            tool_title.setText("我的家庭");
            if (getArguments().getBoolean("message", false) || getArguments().getBoolean("histroy", false)) {
                addFamilyLayout.setVisibility(View.GONE);
                tool_title.setText("选择家庭");
            }
        } else if (hostActivity instanceof AddFriendActivity) {
            addFamilyLayout.setVisibility(View.GONE);
            tool_title.setText("选择社区");
        }
        // A separate if rather than else-if; hostActivity has one type, so at most one branch
        // applies.
        if (hostActivity instanceof SetFamilyPermissionActivity) {
            addFamilyLayout.setVisibility(View.GONE);
            tool_title.setText("我的家庭");
        }
        // Must run after tool_title is set, because setUi reads the title to decide each row's
        // icon.
        setUi(view);
    }

    /**
     * Any stored "family" value other than the exact text "[]" takes the list branch.
     */
    public void setUi(View view) {
        ll_familyList = view.findViewById(R.id.ll_familyList);
        if (!TextUtils.equals(UserPrefs.getInstance().get("family"), "[]")) {
            // Both template rows are taken out; addFamilyLayout is added back after the generated
            // rows.
            ll_familyList.removeView(relOneLayout);
            ll_familyList.removeView(addFamilyLayout);
            if (dataList != null) {
                if (hostActivity instanceof SetFamilyPermissionActivity) {
                    // An empty list shows the empty state right away. The loop then adds nothing,
                    // and the child-count check below shows it again.
                    if (dataList.size() == 0) {
                        view.findViewById(R.id.no_M).setVisibility(View.VISIBLE);
                        TextView textView = view.findViewById(R.id.noMessage);
                        textView.setText("暂无可操作的家庭");
                    }
                }
                for (int i = 0; i < dataList.size(); i++) {
                    // Message or history pick mode; it lists rows the same way as the branch
                    // below, but with the filter that follows.
                    if ((getArguments().getBoolean("message", false) || getArguments().getBoolean("histroy", false))) {
                        // when picking for messages or history, only families bound to a room are listed
                        if (!(dataList.get(i) instanceof FamilyBean) || ((FamilyBean) dataList.get(i)).isFree) {
                            continue;
                        }
                        itemLayout = new RelativeLayout(hostActivity);

                        itemLayout.setLayoutParams(itemLayoutParams);
                        itemView = hostActivity.getLayoutInflater().inflate(R.layout.inclued_choosefamily, relOneLayout, false);
                        TextView textView = itemView.findViewById(R.id.text_one);
                        textView.setText(dataList.get(i) instanceof CommunityBean ? ((CommunityBean) dataList.get(i)).getName() : ((FamilyBean) dataList.get(i)).nickName);
                        String headImg = dataList.get(i) instanceof CommunityBean ? ((CommunityBean) dataList.get(i)).getPhotoUrl() : ((FamilyBean) dataList.get(i)).headImage;
                        if (TextUtils.isEmpty(headImg)) {
                            AvatarImageView imageView = itemView.findViewById(R.id.aiv_messageHead);
                            // The avatar text is the first character of the name; a family without
                            // a name draws none.
                            String name = dataList.get(i) instanceof CommunityBean ? ((CommunityBean) dataList.get(i)).getName().substring(0, 1) : CommonUtils.subString(((FamilyBean) dataList.get(i)).nickName, 0, 1);
                            // The letter is drawn on a fixed blue background whenever no head
                            // image exists.
                            imageView.setTextAndColor(name, Color.parseColor("#FF2195F2"));
                        } else {
                            ImageView imageView = itemView.findViewById(R.id.aiv_messageHead);
                            Picasso.with(SmartApplication.application)
                                    .load(CommonUtils.getImg(headImg))
                                    .placeholder(R.mipmap.ic_placepersonimg)
                                    .error(R.mipmap.ic_placepersonimg)
                                    .into(imageView);

                        }

                        // Every row gets the ispad icon unless the title is the community-picker
                        // one, which only AddFriendActivity sets.
                        if (!TextUtils.equals(tool_title.getText().toString().trim(), "选择社区")) {
                            ImageView imageView = itemView.findViewById(R.id.image_one);
                            imageView.setImageResource(R.drawable.ispad);
                        }
                        if (dataList.get(i) instanceof FamilyBean) {
                            if (!((FamilyBean) dataList.get(i)).isFree) {
                                TextView textView1 = itemView.findViewById(R.id.text_two);
                                // A bound family's subtitle joins the community name and house
                                // number; for example, "Garden" and "2-301" give "Garden • 2-301".
                                textView1.setText(((FamilyBean) dataList.get(i)).communityVo.name + " • " + ((FamilyBean) dataList.get(i)).houseNo);
                            } else {
                                // A family with no room is greyed out and its avatar drawn at 0.6
                                // alpha.
                                TextView textView1 = itemView.findViewById(R.id.text_two);
                                textView1.setText("暂未绑定房间");
                                TextView textView2 = itemView.findViewById(R.id.text_one);
                                textView2.setTextColor(Color.GRAY);
                                textView1.setTextColor(Color.GRAY);
                                if (!(hostActivity instanceof HomeActivity)) {
                                    // A disabled view ignores taps, so only HomeActivity can open
                                    // a family with no room.
                                    itemLayout.setEnabled(false);
                                }
                                ImageView imageview = itemView.findViewById(R.id.aiv_messageHead);
                                imageview.setAlpha(0.6f);
                            }
                        } else {
                            TextView textView1 = itemView.findViewById(R.id.text_two);
                            // Community rows use the street as their subtitle.
                            textView1.setText(((CommunityBean) dataList.get(i)).getStreet());
                        }
                        itemLayout.addView(itemView);

                        // The tag is what itemClickListener and refreshImg read back.
                        itemLayout.setTag(dataList.get(i));
                        itemLayout.setOnClickListener(itemClickListener);
                        ll_familyList.addView(itemLayout);
                    } else {
                        itemLayout = new RelativeLayout(hostActivity);

                        itemLayout.setLayoutParams(itemLayoutParams);
                        itemView = hostActivity.getLayoutInflater().inflate(R.layout.inclued_choosefamily, relOneLayout, false);
                        TextView textView = itemView.findViewById(R.id.text_one);
                        textView.setText(dataList.get(i) instanceof CommunityBean ? ((CommunityBean) dataList.get(i)).getName() : ((FamilyBean) dataList.get(i)).nickName);
                        String headImg = dataList.get(i) instanceof CommunityBean ? ((CommunityBean) dataList.get(i)).getPhotoUrl() : ((FamilyBean) dataList.get(i)).headImage;
                        if (TextUtils.isEmpty(headImg)) {
                            AvatarImageView imageView = itemView.findViewById(R.id.aiv_messageHead);
                            String name = dataList.get(i) instanceof CommunityBean ? ((CommunityBean) dataList.get(i)).getName().substring(0, 1) : CommonUtils.subString(((FamilyBean) dataList.get(i)).nickName, 0, 1);
                            imageView.setTextAndColor(name, Color.parseColor("#FF2195F2"));
                        } else {
                            ImageView imageView = itemView.findViewById(R.id.aiv_messageHead);
                            Picasso.with(SmartApplication.application)
                                    .load(CommonUtils.getImg(headImg))
                                    .placeholder(R.mipmap.ic_placepersonimg)
                                    .error(R.mipmap.ic_placepersonimg)
                                    .into(imageView);

                        }

                        if (!TextUtils.equals(tool_title.getText().toString().trim(), "选择社区")) {
                            ImageView imageView = itemView.findViewById(R.id.image_one);
                            imageView.setImageResource(R.drawable.ispad);
                        }
                        if (dataList.get(i) instanceof FamilyBean) {
                            if (!((FamilyBean) dataList.get(i)).isFree) {
                                TextView textView1 = itemView.findViewById(R.id.text_two);
                                textView1.setText(((FamilyBean) dataList.get(i)).communityVo.name + " • " + ((FamilyBean) dataList.get(i)).houseNo);
                            } else {
                                TextView textView1 = itemView.findViewById(R.id.text_two);
                                textView1.setText("暂未绑定房间");
                                TextView textView2 = itemView.findViewById(R.id.text_one);
                                textView2.setTextColor(Color.GRAY);
                                textView1.setTextColor(Color.GRAY);
                                if (!(hostActivity instanceof HomeActivity)) {
                                    itemLayout.setEnabled(false);
                                }
                                ImageView imageview = itemView.findViewById(R.id.aiv_messageHead);
                                imageview.setAlpha(0.6f);
                            }
                        } else {
                            TextView textView1 = itemView.findViewById(R.id.text_two);
                            textView1.setText(((CommunityBean) dataList.get(i)).getStreet());
                        }
                        itemLayout.addView(itemView);

                        itemLayout.setTag(dataList.get(i));
                        itemLayout.setOnClickListener(itemClickListener);
                        ll_familyList.addView(itemLayout);
                    }
                }

                // Appended even when it is hidden, so it still counts as a child.
                ll_familyList.addView(addFamilyLayout);
                // A count of 1 means no item rows were added, for example in message mode when
                // every family is free, so the empty state is shown.
                if (ll_familyList.getChildCount() == 1) {
                    view.findViewById(R.id.main_content).setBackgroundColor(Color.WHITE);
                    view.findViewById(R.id.no_M).setVisibility(View.VISIBLE);
                    TextView textView = view.findViewById(R.id.noMessage);
                    textView.setText("暂无可操作的家庭");
                }
            }
        } else {
            // The stored list is "[]", so the no-community message is shown. Only relOne is
            // removed, and addFamilyLayout stays where the layout placed it.
            view.findViewById(R.id.no_M).setVisibility(View.VISIBLE);
            view.findViewById(R.id.no_M).setBackgroundColor(Color.WHITE);
            TextView textView = view.findViewById(R.id.noMessage);
            textView.setText("你还没有加入社区");
            ll_familyList.removeView(relOneLayout);

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each branch stores the context as the base AppCompatActivity; any other context leaves
        // hostActivity null.
        if (context instanceof HomeActivity) {
            hostActivity = (HomeActivity) context;
        } else if (context instanceof AddFriendActivity) {
            hostActivity = (AddFriendActivity) context;
        } else if (context instanceof SetFamilyPermissionActivity) {
            hostActivity = (SetFamilyPermissionActivity) context;
        }
    }

}
