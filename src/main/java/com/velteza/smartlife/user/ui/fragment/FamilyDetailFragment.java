/*
 * Shows one family's avatar, name and address, and lets the avatar be replaced, in one of two
 * modes fixed in onAttach. If the arguments carry a "data" JSON string, the fragment subscribes to
 * the bus, wires its own click listener and reads everything from its "familyInfo" object.
 * Otherwise it uses the HomeActivity host's jb and onClickListener. In data mode a new avatar goes
 * from a tap, through the photo popup, camera or picker and onActivityResult, to cutPhoto's
 * circular crop. The cropped file is shown and uploaded, and onEvent later sends the uploaded
 * image to the server; imageUri and cropUri carry the file locations between these calls.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.FamilyBean;
import com.velteza.smartlife.user.event.ImageUploadEvent;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.popup.QuitFamilyPopWindow;
import com.velteza.smartlife.user.ui.BaseActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.FileUtils;
import com.velteza.smartlife.user.utils.ImageUploader;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.utils.ToastUtils;
import com.velteza.smartlife.user.view.AvatarImageView;
import com.velteza.smartlife.user.view.PhotoPopupWindow;
import com.velteza.smartlife.user.view.cropview.ImageCropper;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import rx.functions.Action1;

public class FamilyDetailFragment extends Fragment {
    /**
     * Avatar view; setData checks it for null so that calls made before onViewCreated only store
     * values.
     */
    public AvatarImageView riv_familyDetail;
    private TextView nickNameView;
    private ImageView backButton;
    private BaseActivity activity;
    private Button quitButton;
    /**
     * Timestamp name from the pattern yyyyMMddHHmmss, giving 14 digits plus ".jpg"; takePhoto and
     * cutPhoto each overwrite it.
     */
    private String photoFileName;
    /**
     * Source image for the crop: the camera output file set by takePhoto, or the picked content
     * Uri set in onActivityResult; it must be set before cutPhoto runs.
     */
    private Uri imageUri;
    /**
     * File the cropper writes to, read back when REQUEST_IMAGE_CROP returns.
     */
    private Uri cropUri;
    private String headImageUrl, nickName;
    private Bundle arguments;
    /**
     * Parsed "data" argument; non-null selects data mode, which decides bus registration,
     * quit-button visibility and which click listeners are attached.
     */
    public JSONObject data;
    /**
     * Created only in host mode, with the host's listener.
     */
    public QuitFamilyPopWindow quitFamilyPopWindow;

    public ImageView right_img;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BaseActivity, and in host mode a HomeActivity, or these casts fail.
        activity = (BaseActivity) context;

        arguments = getArguments();
        if (arguments != null) {
            headImageUrl = arguments.getString("homePicImg");
            nickName = arguments.getString("homeNickName");
            data = JSON.parseObject(arguments.getString("data"));
            if (data != null) {
                // Registration depends on the same data check that onDestroy uses to unregister,
                // so the two stay paired.
                Bus.getDefault().register(this);

                // Values from familyInfo replace the plain argument strings; a missing familyInfo
                // object fails here.
                nickName = data.getJSONObject("familyInfo").getString("nickName");
                headImageUrl = data.getJSONObject("familyInfo").getString("headImage");
            }
        }
        if (data == null) {
            quitFamilyPopWindow = new QuitFamilyPopWindow(((HomeActivity) activity).onClickListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the condition under which onAttach registered.
        if (data != null) {
            Bus.getDefault().unregister(this);
        }
    }

    /**
     * The picked image comes back under REQUEST_IMAGE_LOCAL with its Uri in the result intent.
     */
    public void selectPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_IMAGE_LOCAL);
    }

    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image to this file; imageUri is stored before launching
        // because the camera case in onActivityResult reads imageUri, not the result intent.
        photoFileName = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        File dirpath = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/images/");
        if (!dirpath.exists()) {
            dirpath.mkdirs();
        }
        File file = new File(dirpath, photoFileName);
        imageUri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_IMAGE_CAMERA);
    }

    /**
     * Attached only in data mode: the avatar opens the photo popup, and any other view it is set
     * on (the back button) removes this fragment.
     */
    View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.riv_familyDetail) {
                PhotoPopupWindow familyWindow = new PhotoPopupWindow(activity, new PhotoPopupWindow.PhotoActionListener() {
                    @Override
                    public void onTakePhoto() {
                        takePhoto();
                    }

                    @Override
                    public void onPickPhoto() {
                        selectPhoto();
                    }
                });
                familyWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                familyWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            } else {
                // commitAllowingStateLoss lets the removal run even after the host has saved its
                // state.
                activity.getSupportFragmentManager().beginTransaction().remove(FamilyDetailFragment.this).commitAllowingStateLoss();
            }
        }
    };

    /**
     * Delivered only while registered, that is in data mode, so data is non-null here.
     */
    @BusReceiver
    public void onEvent(ImageUploadEvent uploadImg) {
        String uploadImages = uploadImg.img;


        // SmartApplication.params is one application-wide map, also filled by other screens; only
        // these four keys are set here.
        final ArrayMap<String, String> para = SmartApplication.params;
        para.put("headImg", uploadImages);
        para.put("homeId", data.getJSONObject("familyInfo").getString("id"));
        para.put("familyAccId", data.getJSONObject("familyInfo").getString("accid"));
        para.put("methodName", "/familyInfoRest/setFamilyHeadImg");

        // The view and the "homePicImg" pref are updated before the server replies.
        setData(uploadImages, data.getJSONObject("familyInfo").getString("nickName"));

        final String sFamilyImg = uploadImages;
        UserPrefs.getInstance().put("homePicImg", uploadImages);

        // On reply: toast, clear "newCount", broadcast a refresh to the home screen and patch the
        // cached family list; the callback does not read json.
        HttpClient.http(para, new Action1<JSONObject>() {

            @Override
            public void call(JSONObject json) {

                ToastUtils.showToast("设置成功");
                UserPrefs.getInstance().put("newCount", false);

                Intent intent = new Intent("HomeActivityRefreshData");
                intent.putExtra("permission", "removeFamily");
                SmartApplication.application.sendBroadcast(intent);
                // sFamilyImg is the final copy the inner class needs.
                refreshImg(data.getJSONObject("familyInfo").getString("id"), sFamilyImg);
            }
        });
    }

    //更新家庭列表中对应家庭的头像并保存
    public void refreshImg(String homeId, String img) {
        // Only a HomeActivity host holds the list (in notice mode the host is any screen). Every
        // entry with a matching id is updated, and the whole list is saved as JSON under "family".
        if (!(activity instanceof HomeActivity)) return;
        ArrayList<FamilyBean> family = ((HomeActivity) activity).familyList;
        for (FamilyBean familyBean : family) {
            if (TextUtils.equals(homeId, familyBean.id)) {
                familyBean.headImage = img;
            }
        }
        // The whole list is saved again even if no id matched.
        UserPrefs.getInstance().put("family", JSON.toJSONString(family));
    }

    /**
     * Request codes that tell apart the three results handled in onActivityResult.
     */
    private final int
            REQUEST_IMAGE_LOCAL = 222,
            REQUEST_IMAGE_CAMERA = 111,
            REQUEST_IMAGE_CROP = 1010;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, capture or crop stops here, so the avatar stays unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_IMAGE_CAMERA:
                // Camera result: imageUri already points at the file chosen in takePhoto.
                cutPhoto();
                break;
            case REQUEST_IMAGE_LOCAL:
                // Picker result: the chosen content Uri becomes the crop source.
                imageUri = data.getData();
                cutPhoto();
                break;
            case REQUEST_IMAGE_CROP:
                Bitmap bitmap = null;
                try {
                    // On IOException bitmap stays null, so nothing is shown or uploaded.
                    bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), cropUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    riv_familyDetail.setImageBitmap(bitmap);
                    // The cropped bitmap is shown at once and its bytes handed to ImageUploader.
                    ImageUploader.uploadImage(FileUtils.getBitmapByte(bitmap));
                }
                break;
        }
    }

    public void cutPhoto() {
        // A fresh timestamp name for the crop output; two crops within the same second share a
        // file, and an existing file is reused.
        photoFileName = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        File cache = null, dir = null;
        // Only with mounted external storage; otherwise cache stays null and no crop is started,
        // so the picked or captured image goes unused.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            dir = new File(FileUtils.DIR);
            cache = new File(FileUtils.DIR, photoFileName);
        }

        if (cache != null) {
            if (!dir.exists()) {
                try {
                    dir.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!cache.exists()) {
                try {
                    cache.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Stored so that the REQUEST_IMAGE_CROP case can decode what the cropper wrote.
            cropUri = Uri.fromFile(cache);
            ImageCropper imageCropper = ImageCropper.of(imageUri, cropUri);
            imageCropper.asCircle();
            imageCropper.withOutputSize(450, 450);
            // Crops to a 450x450 circle and launches from this fragment, whose onActivityResult
            // expects the result under REQUEST_IMAGE_CROP.
            imageCropper.start(this);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        right_img = (ImageView) view.findViewById(R.id.right_img);
        if (activity instanceof HomeActivity
                && ((HomeActivity) activity).familyManagerFragment != null
                && !((HomeActivity) activity).familyManagerFragment.isOwner) {//如果不是管理员身份删除按钮是不显示的，
            right_img.setVisibility(View.GONE);
        }
        backButton = (ImageView) view.findViewById(R.id.back);
        riv_familyDetail = (AvatarImageView) view.findViewById(R.id.riv_familyDetail);
        nickNameView = (TextView) view.findViewById(R.id.tv_nick_name);
        TextView tv_street = (TextView) view.findViewById(R.id.tv_street);
        quitButton = (Button) view.findViewById(R.id.bt_quitFamily);
        // Data mode never offers quitting.
        if (data != null) {
            quitButton.setVisibility(View.GONE);
        }

        // An empty nickname falls back to the fixed default name.
        nickNameView.setText(TextUtils.isEmpty(nickName) ? "家庭名" : nickName);
        if (data == null) {
            // Host mode reads the host's current family; owners get no quit button.
            FamilyBean jb = ((HomeActivity) activity).jb;
            if (jb.isOwner) {
                quitButton.setVisibility(View.GONE);
            }
            // A non-free family shows "community name • house number", a free one the fixed
            // unbound text.
            if (!jb.isFree)
                tv_street.setText(jb.communityVo.name + " • " + jb.houseNo);
            else
                tv_street.setText("暂未绑定房间");

            // All four views route to the host's shared listener.
            quitButton.setOnClickListener(((HomeActivity) activity).onClickListener);
            backButton.setOnClickListener(((HomeActivity) activity).onClickListener);
            riv_familyDetail.setOnClickListener(((HomeActivity) activity).onClickListener);
            nickNameView.setOnClickListener(((HomeActivity) activity).onClickListener);
        } else {
            backButton.setOnClickListener(headerClickListener);
            // Without communityVo the address falls back to the unbound text.
            JSONObject communityVo = data.getJSONObject("familyInfo").getJSONObject("communityVo");
            if (communityVo != null)
                tv_street.setText(communityVo.getString("name") + " • " + data.getJSONObject("familyInfo").getString("houseNo"));
            else
                tv_street.setText("暂未绑定房间");
            riv_familyDetail.setOnClickListener(headerClickListener);
        }
        // A URL is loaded through CommonUtils.getImg with a placeholder on error; with no URL the
        // avatar shows the first character of the name on a fixed blue, e.g. "Home" shows "H".
        if (!TextUtils.isEmpty(headImageUrl)) {
            Picasso.with(SmartApplication.application).load(CommonUtils.getImg(headImageUrl)).error(R.mipmap.ic_placepersonimg).into(riv_familyDetail);
        } else {
            riv_familyDetail.setTextAndColor(TextUtils.isEmpty(nickName) ? "家庭名".substring(0, 1) : nickName.substring(0, 1), Color.parseColor("#FF2195F2"));
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_familydetail, container, false);
    }

    /**
     * The fields are always stored, so a call made before the view exists is applied when
     * onViewCreated reads them; the views are updated only once both are found.
     */
    public void setData(String imgPic, String nickName) {
        this.headImageUrl = imgPic;
        this.nickName = nickName;
        if (riv_familyDetail != null && nickNameView != null) {
            nickNameView.setText(TextUtils.isEmpty(nickName) ? "家庭名" : nickName);
            if (!TextUtils.isEmpty(imgPic)) {
                Picasso.with(SmartApplication.application).load(CommonUtils.getImg(imgPic)).error(R.mipmap.ic_placeholderimg).into(riv_familyDetail);
            } else {
                riv_familyDetail.setTextAndColor(TextUtils.isEmpty(nickName) ? "家庭名".substring(0, 1) : nickName.substring(0, 1), Color.parseColor("#FF2195F2"));
            }
        }
    }
}
