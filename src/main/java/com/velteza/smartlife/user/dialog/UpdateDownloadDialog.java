/*
 * Downloads an update APK as soon as the dialog is constructed, then hands the file to the system
 * installer. init builds a non-cancelable progress view three quarters of the screen wide and
 * derives the target file name from the "versionId" field. It then starts a FileDownloader task on
 * the URL in the "imageurl" field. The task's listener updates the percentage shown. On completion
 * or error it dismisses the dialog while the application still tracks activities, and on
 * completion it also launches an ACTION_VIEW intent for the saved file.
 */
package com.velteza.smartlife.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.utils.ScreenUtils;
import com.velteza.smartlife.user.yuntx.util.ChatFileStorage;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

public class UpdateDownloadDialog extends Dialog {
    private ProgressBar progressBar;
    private TextView progressText;
    private JSONObject updateInfo;
    private File apkFile;

    public UpdateDownloadDialog(Context context, JSONObject updateInfo) {
        super(context, R.style.alert_dialog);
        // Back presses cannot close the dialog; within this class it is dismissed only from the
        // download listener.
        setCancelable(false);
        this.updateInfo = updateInfo;
        init(context);
    }

    public void init(Context context) {
        View view =
                LayoutInflater.from(context).inflate(R.layout.dialog_update_download, null);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_downloadPorgress);
        progressText = (TextView) view.findViewById(R.id.tv_downloadProgress);
        setContentView(view);
        try {
            Window window = this.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // For example, a 1080-pixel-wide screen gives an 810-pixel dialog. If this throws, the
            // default width stays and the download still starts.
            lp.width = (int) ((ScreenUtils.getScreanWidth()) * 0.75);
            window.setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The file name embeds versionId, so each version gets its own file in the ChatFileStorage
        // directory.
        apkFile = new File(
                ChatFileStorage.getFilePathName(),
                "smailLife" + updateInfo.getString("versionId") + ".apk");
        // The progress bar is made visible only when no file for this version exists on disk yet;
        // the download starts in either case.
        if (!apkFile.exists()) {
            progressBar.setVisibility(View.VISIBLE);
        }
        FileDownloader.getImpl()
                .create(updateInfo.getString("imageurl"))
                .setPath(apkFile.getAbsolutePath(), false)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        // The percentage is truncated after double division; for example,
                        // 3,000,000 of 12,000,000 bytes shows 25%.
                        progressText.setText(((int) ((soFarBytes / ((double) totalBytes)) * 100)) + "%");
                        progressBar.setProgress((int) ((soFarBytes / ((double) totalBytes)) * 100));
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        // The activity list is checked only for the dismiss call; the installer
                        // intent below is launched even when the list is empty.
                        if (SmartApplication.application.activities.size() > 0) {
                            dismiss();
                        }
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // NEW_TASK lets the intent start from the dialog's context even when that
                        // context is not an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri data = Uri.parse("file://" + apkFile.toString());
                        intent.setDataAndType(data, "application/vnd.android.package-archive");
                        getContext().startActivity(intent);
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        e.printStackTrace();
                        // On failure the dialog closes, provided activities remain, and no
                        // installer is launched.
                        if (SmartApplication.application.activities.size() > 0) {
                            dismiss();
                        }
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {

                    }
                }).start();
    }

}
