/*
 * Builds the user's personal QR card from stored user preferences: an avatar, the nickname, and a
 * QR image whose text carries the mobile number and a deadline seven days from now. The host
 * activity, either HomeActivity or AddFriendActivity, supplies the back button's listener. A
 * HomeActivity host also has its home fields copied once, in onAttach. When the fragment is
 * destroyed, the shared resource cache is recycled.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ui.AddFriendActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.utils.CacheUtils;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.squareup.picasso.Picasso;

import java.util.Date;

public class MyQrFragment extends Fragment {
    private AppCompatActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // getData runs only for a HomeActivity host, after activity is set, so the home fields are
        // copies taken at attach time and do not follow later changes in the activity.
        if (context instanceof HomeActivity) {
            this.activity = (HomeActivity) context;
            getData();
        }else if(context instanceof AddFriendActivity){
            this.activity = (AddFriendActivity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_myqr, container, false);
    }
    public String homeId;
    public String homeNickName;
    public String homeImgPic;

    /**
     * Does nothing unless activity is a HomeActivity; otherwise the three home fields keep their
     * previous values, which start as null.
     */
    public void getData() {
        if (activity instanceof HomeActivity) {
            homeNickName = ((HomeActivity) activity).homeNickName;
            homeImgPic = ((HomeActivity) activity).homeImgPic;
            homeId = ((HomeActivity) activity).homeId;
        }
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView iv_qr = (ImageView) view.findViewById(R.id.iv_qr);
        TextView tv_qr = (TextView) view.findViewById(R.id.tv_qr);
        AvatarImageView riv_qr = (AvatarImageView) view.findViewById(R.id.riv_qr);

        TextView tv_join=(TextView)view.findViewById(R.id.tv_join);
        TextView tv_pleaseQr=(TextView)view.findViewById(R.id.tv_pleaseQr);
        ImageView back=(ImageView)view.findViewById(R.id.back);
        // Under any other host, the back icon gets no listener.
        if(activity instanceof HomeActivity){
            back.setOnClickListener(((HomeActivity) activity).onClickListener);
        }else   if(activity instanceof  AddFriendActivity){
            back.setOnClickListener(((AddFriendActivity) activity).onClickListener);
        }
        // A stored head image wins and is loaded through CommonUtils.getImg, with the placeholder
        // shown while loading and on error. Without one, the avatar shows the first character of a
        // non-empty nickname. With neither, the view stays as inflated.
        if (!TextUtils.isEmpty(UserPrefs.getInstance().get("headImage"))) {
            Picasso.with(SmartApplication.application).load(CommonUtils.getImg(UserPrefs.getInstance().get("headImage"))).placeholder(R.mipmap.ic_placepersonimg).error(R.mipmap.ic_placepersonimg).into(riv_qr);

        } else if (!TextUtils.isEmpty(UserPrefs.getInstance().get("nickName"))) {
            riv_qr.setTextAndColor(UserPrefs.getInstance().get("nickName").substring(0, 1), Color.parseColor("#FF2195F2"));
        }
        tv_qr.setText(UserPrefs.getInstance().get("nickName"));
        tv_join.setText("扫一扫二维码，加我好友");

        tv_pleaseQr.setVisibility(View.GONE);

        // The QR text joins mobile=, the stored mobile, &ZHSHMYQRCODE&deadline= and
        // CommonUtils.getDateAfter(now, 7); for mobile M and date D it reads
        // mobile=M&ZHSHMYQRCODE&deadline=D.
        iv_qr.setImageBitmap(CommonUtils.createQRImage(TextUtils.concat("mobile=", UserPrefs.getInstance().get("mobile"), "&ZHSHMYQRCODE&deadline=", CommonUtils.getDateAfter(new Date(), 7)).toString()));
    }

    @Override
    public void onDestroy() {
        // The whole CacheUtils resource cache is recycled each time this fragment is destroyed.
        CacheUtils.recycleAllResourceCache();
        super.onDestroy();
    }
}
