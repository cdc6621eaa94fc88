/*
 * Shows an update prompt built from a JSON object holding fileSize, version and an optional
 * necessaryUpdate flag, with the remark text placed in the body. Closing dismisses the dialog.
 * Tapping the update image dismisses it and opens an UpdateDownloadDialog with the same JSON.
 */
package com.velteza.smartlife.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.ScreenUtils;

/**
 * 检查版本弹框
 */
public class UpdateDialog extends Dialog {


    ImageView closeButton;

    TextView newestVersionText;
    TextView updateContentText;

    ImageView updateImage;

    String updateRemark;

    JSONObject updateInfo;



    /**
     * Both fields must be assigned before init runs, because init reads updateInfo and
     * updateRemark at once.
     */
    public UpdateDialog(Context context,JSONObject obj , String updateRemark) {
        super(context, R.style.alert_dialog);
        this.updateInfo = obj;
        this.updateRemark = updateRemark;
        init(context);
    }

    public void init(Context context) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_discovery_update, null);

        updateImage =  (ImageView) view.findViewById(R.id.iv_update);
        closeButton =  (ImageView) view.findViewById(R.id.iv_closeUpdate);

        TextView versionSize = (TextView) view.findViewById(R.id.tv_versionSize);
        // fileSize is read as a long and turned into readable text by CommonUtils.convertFileSize.
        versionSize.setText("版本大小：" + CommonUtils.convertFileSize(updateInfo.getLong("fileSize")));

        closeButton.setOnClickListener(clickListener);
        updateImage.setOnClickListener(clickListener);

        newestVersionText = (TextView) view.findViewById(R.id.tv_newestVersion);
        newestVersionText.setText("最新版本："+updateInfo.getString("version"));

        updateContentText = (TextView) view.findViewById(R.id.tv_updateContent);
        updateContentText.setText(updateRemark);

        // The close button is hidden only when the key exists and is true. If the key is missing
        // or false, the button stays visible and the update stays optional.
        if(updateInfo.containsKey("necessaryUpdate")){
            if(updateInfo.getBoolean("necessaryUpdate")){
                closeButton.setVisibility(View.GONE);
            }
        }

        // The window is resized after setContentView, once the content is attached.
        setContentView(view);

        try {


            Window window=getWindow();
            WindowManager.LayoutParams wl=window.getAttributes();
            // The dialog width is set to three quarters of the screen width, cut to an int. For
            // example, 1080 pixels gives 810.
            wl.width=(int) (ScreenUtils.getScreanWidth()* 0.75);
            window.setAttributes(wl);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The close icon only dismisses. Every other view using this listener, which here is
            // only the update image, dismisses and then starts the download dialog.
            if (v.getId() == R.id.iv_closeUpdate) {
                dismiss();
            } else {
                dismiss();
                UpdateDownloadDialog updateDialog = new UpdateDownloadDialog(getContext(),updateInfo);
                updateDialog.show();
            }

        }
    };

}
