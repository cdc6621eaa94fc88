/*
 * Lets the user pick one of three message text sizes and previews the choice on three sample rows.
 * When the view is created it reads "size" from the "first" preferences, default 14, and applies a
 * matching preset: 12 sp text with image heights of 55 and text-row heights of 50, 14 sp with 60
 * and 55, or 18 sp with 65 and 60, all heights passed through ScreenUtils.dip2px. Each button
 * click applies the same preset, highlights its button and writes 12, 14 or 22 back. The host must
 * be MessageSettingActivity, whose listener handles the back icon.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.ui.MessageSettingActivity;
import com.velteza.smartlife.user.utils.ScreenUtils;

public class MessageSizeFragment extends Fragment {
    /**
     * Set by the cast in onAttach, which throws ClassCastException for any other host.
     */
    MessageSettingActivity settingsActivity;
    TextView textOne;
    TextView textTwo;
    TextView textThree;
    RadioButton mediumSizeButton;
    RadioButton largeSizeButton;
    RadioButton smallSizeButton;
    ImageView imageOne;
    ImageView imageTwo;
    ImageView imageThree;
    /**
     * These hold the views' own LayoutParams objects; each is changed in place and then set again
     * so that the new height is laid out.
     */
    RelativeLayout.LayoutParams paramsOne;
    RelativeLayout.LayoutParams paramsTwo;
    RelativeLayout.LayoutParams paramsThree;
    /**
     * textOne has no params field: only its text size changes, never its height.
     */
    RelativeLayout.LayoutParams textTwoParams;
    RelativeLayout.LayoutParams textThreeParams;
    SharedPreferences preferences;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The same preferences file is read in onViewCreated and written by the click listener.
        preferences = SmartApplication.application.getSharedPreferences("first", Context.MODE_APPEND);
        settingsActivity = (MessageSettingActivity) context;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //返回
        View left = view.findViewById(R.id.back);
        // Back is handled by the host's listener, not in this fragment.
        left.setOnClickListener(settingsActivity.onClickListener);
        //初始化图片，文字RelativeLayout.LayoutParams
        imageOne = (ImageView) view.findViewById(R.id.img_one);
        imageTwo = (ImageView) view.findViewById(R.id.img_two);
        imageThree = (ImageView) view.findViewById(R.id.img_three);
        // The casts require these images to sit directly inside a RelativeLayout in the layout;
        // otherwise they throw ClassCastException.
        paramsOne = (RelativeLayout.LayoutParams) imageOne.getLayoutParams();
        paramsTwo = (RelativeLayout.LayoutParams) imageTwo.getLayoutParams();
        paramsThree = (RelativeLayout.LayoutParams) imageThree.getLayoutParams();
        textOne = (TextView) view.findViewById(R.id.text1);
        textTwo = (TextView) view.findViewById(R.id.text2);
        textThree = (TextView) view.findViewById(R.id.text3);
        textTwoParams = (RelativeLayout.LayoutParams) textTwo.getLayoutParams();
        textThreeParams = (RelativeLayout.LayoutParams) textThree.getLayoutParams();
        //初始化按钮
        mediumSizeButton = (RadioButton) view.findViewById(R.id.button1);
        largeSizeButton = (RadioButton) view.findViewById(R.id.button2);
        smallSizeButton = (RadioButton) view.findViewById(R.id.button3);
        mediumSizeButton.setOnClickListener(clickListener);
        largeSizeButton.setOnClickListener(clickListener);
        smallSizeButton.setOnClickListener(clickListener);
        //获取SharedPreferences中的相应数据并开始初始化页面
        int msgSize = preferences.getInt("size", 14);
        // Small preset: images 55, second and third text rows 50, all three texts at 12 sp.
        if (msgSize == 12){
            paramsOne.height = ScreenUtils.dip2px(55);
            paramsTwo.height = ScreenUtils.dip2px(55);
            paramsThree.height = ScreenUtils.dip2px(55);
            imageOne.setLayoutParams(paramsOne);
            imageTwo.setLayoutParams(paramsTwo);
            imageThree.setLayoutParams(paramsThree);

            textTwoParams.height = ScreenUtils.dip2px(50);
            textThreeParams.height = ScreenUtils.dip2px(50);
            textTwo.setLayoutParams(textTwoParams);
            textThree.setLayoutParams(textThreeParams);

            textOne.setTextSize(12);
            // Only the selected button's text is made white here; the other two keep their colour,
            // whereas the click handler sets the colour of all three.
            smallSizeButton.setTextColor(Color.WHITE);
            textTwo.setTextSize(12);
            textThree.setTextSize(12);

            smallSizeButton.setSelected(true);
            largeSizeButton.setSelected(false);
            mediumSizeButton.setSelected(false);

        }else if (msgSize == 14){
            // Medium preset: images 60, second and third text rows 55, all three texts at 14 sp.
            paramsOne.height = ScreenUtils.dip2px(60);
            paramsTwo.height = ScreenUtils.dip2px(60);
            paramsThree.height = ScreenUtils.dip2px(60);
            imageOne.setLayoutParams(paramsOne);
            imageTwo.setLayoutParams(paramsTwo);
            imageThree.setLayoutParams(paramsThree);

            textTwoParams.height = ScreenUtils.dip2px(55);
            textThreeParams.height = ScreenUtils.dip2px(55);
            textTwo.setLayoutParams(textTwoParams);
            textThree.setLayoutParams(textThreeParams);

            mediumSizeButton.setTextColor(Color.WHITE);
            textOne.setTextSize(14);
            textTwo.setTextSize(14);
            textThree.setTextSize(14);

            mediumSizeButton.setSelected(true);
            largeSizeButton.setSelected(false);
            smallSizeButton.setSelected(false);
        }else{
            // Every value other than 12 and 14 lands here, including the 22 the large button
            // stores, and shows the large preset at 18 sp.
            paramsOne.height = ScreenUtils.dip2px(65);
            paramsTwo.height = ScreenUtils.dip2px(65);
            paramsThree.height = ScreenUtils.dip2px(65);
            textOne.setTextSize(18);
            largeSizeButton.setTextColor(Color.WHITE);
            textTwo.setTextSize(18);
            textThree.setTextSize(18);
            imageOne.setLayoutParams(paramsOne);
            imageTwo.setLayoutParams(paramsTwo);
            imageThree.setLayoutParams(paramsThree);

            textTwoParams.height = ScreenUtils.dip2px(60);
            textThreeParams.height = ScreenUtils.dip2px(60);
            textTwo.setLayoutParams(textTwoParams);
            textThree.setLayoutParams(textThreeParams);

            mediumSizeButton.setSelected(false);
            largeSizeButton.setSelected(true);
            smallSizeButton.setSelected(false);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.msgsize,container,false);
        return view;
    }

    /**
     * Each case runs the same steps for its preset: colour the chosen button white and the other
     * two with the fixed unselected colour, resize the images and the second and third text rows,
     * set the text size of all three rows, move the selection and persist the size.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.button1:
                    // button1 is the medium preset: heights 60 and 55 with 14 sp text, stored as
                    // 14.
                    mediumSizeButton.setTextColor(Color.WHITE);
                    largeSizeButton.setTextColor(Color.parseColor("#FF2497F2"));
                    smallSizeButton.setTextColor(Color.parseColor("#FF2497F2"));

                    paramsOne.height = ScreenUtils.dip2px(60);
                    paramsTwo.height = ScreenUtils.dip2px(60);
                    paramsThree.height = ScreenUtils.dip2px(60);
                    imageOne.setLayoutParams(paramsOne);
                    imageTwo.setLayoutParams(paramsTwo);
                    imageThree.setLayoutParams(paramsThree);

                    textTwoParams.height = ScreenUtils.dip2px(55);
                    textThreeParams.height = ScreenUtils.dip2px(55);
                    textTwo.setLayoutParams(textTwoParams);
                    textThree.setLayoutParams(textThreeParams);

                    textOne.setTextSize(14);
                    textTwo.setTextSize(14);
                    textThree.setTextSize(14);

                    mediumSizeButton.setSelected(true);
                    largeSizeButton.setSelected(false);
                    smallSizeButton.setSelected(false);

                    // apply() writes in the background; the value is read back the next time the
                    // view is created.
                    preferences.edit().putInt("size", 14).apply();
                    break;
                case R.id.button2:
                    // button2 is the large preset, shown at 18 sp but stored as 22, which
                    // onViewCreated maps to the same preset through its else branch.
                    largeSizeButton.setTextColor(Color.WHITE);
                    mediumSizeButton.setTextColor(Color.parseColor("#FF2497F2"));
                    smallSizeButton.setTextColor(Color.parseColor("#FF2497F2"));

                    paramsOne.height = ScreenUtils.dip2px(65);
                    paramsTwo.height = ScreenUtils.dip2px(65);
                    paramsThree.height = ScreenUtils.dip2px(65);
                    imageOne.setLayoutParams(paramsOne);
                    imageTwo.setLayoutParams(paramsTwo);
                    imageThree.setLayoutParams(paramsThree);

                    textOne.setTextSize(18);
                    textTwo.setTextSize(18);
                    textThree.setTextSize(18);

                    textTwoParams.height = ScreenUtils.dip2px(60);
                    textThreeParams.height = ScreenUtils.dip2px(60);
                    textTwo.setLayoutParams(textTwoParams);
                    textThree.setLayoutParams(textThreeParams);

                    largeSizeButton.setSelected(true);
                    mediumSizeButton.setSelected(false);
                    smallSizeButton.setSelected(false);

                    // Example: after this, reopening the screen reads 22, fails the 12 and 14
                    // checks and restores heights 65 and 60 with 18 sp text.
                    preferences.edit().putInt("size", 22).apply();
                    break;
                case R.id.button3:
                    // button3 is the small preset, heights 55 and 50 with 12 sp text, stored as
                    // 12, which onViewCreated matches exactly.
                    smallSizeButton.setTextColor(Color.WHITE);
                    largeSizeButton.setTextColor(Color.parseColor("#FF2497F2"));
                    mediumSizeButton.setTextColor(Color.parseColor("#FF2497F2"));

                    paramsOne.height = ScreenUtils.dip2px(55);
                    paramsTwo.height = ScreenUtils.dip2px(55);
                    paramsThree.height = ScreenUtils.dip2px(55);
                    imageOne.setLayoutParams(paramsOne);
                    imageTwo.setLayoutParams(paramsTwo);
                    imageThree.setLayoutParams(paramsThree);

                    textTwoParams.height = ScreenUtils.dip2px(50);
                    textThreeParams.height = ScreenUtils.dip2px(50);
                    textTwo.setLayoutParams(textTwoParams);
                    textThree.setLayoutParams(textThreeParams);

                    textOne.setTextSize(12);
                    textTwo.setTextSize(12);
                    textThree.setTextSize(12);

                    smallSizeButton.setSelected(true);
                    mediumSizeButton.setSelected(false);
                    largeSizeButton.setSelected(false);

                    preferences.edit().putInt("size", 12).apply();
                    break;
            }
        }
    };

}
