/*
 * Shows the chosen folder's photos in a grid and keeps the confirm control (photo_num) and the
 * selection label in step with activity.mSelectList. The adapter is built in onActivityCreated
 * from the folder fragment's mPhotoLists and the activity's options. This fragment registers
 * itself as the adapter's click callback, so each toggle refreshes the control. The control is
 * enabled only while at least one path is selected.
 */
package com.velteza.smartlife.user.photoselect;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.velteza.smartlife.user.R;

public class PhotoGridFragment extends Fragment implements PhotoGridAdapter.PhotoClickListener {
    private GridView gridView;
    public PhotoGridAdapter mPhotoAdapter;
    private PhotoActivity activity;
    private TextView folderNameText;
    private TextView photoNumText;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        folderNameText = (TextView) activity.getWindow().findViewById(R.id.floder_name);
        photoNumText = (TextView) activity.getWindow().findViewById(R.id.photo_num);
        gridView = (GridView) activity.getWindow().findViewById(R.id.photo_gridview);
        // Shares the list the folder fragment just filled; this relies on
        // activity.photoSelectFragment being set, which PhotoActivity.onCreate does.
        mPhotoAdapter = new PhotoGridAdapter(activity, activity.photoSelectFragment.mPhotoLists);
        mPhotoAdapter.setIsShowCamera(activity.is_show_camera);
        mPhotoAdapter.setSelectMode(activity.select_mode);
        mPhotoAdapter.setPhotoClickCallBack(this);
        mPhotoAdapter.setMaxNum(activity.max_num);
        gridView.setAdapter(mPhotoAdapter);

        // Because a new grid is built for each folder, the count here includes paths chosen in
        // earlier folders. Two picks elsewhere give the label a count of 2 and an enabled control.
        photoNumText.setEnabled(false);
        photoNumText.setBackgroundColor(Color.GRAY);
        if (activity.mSelectList.size() > 0) {
            photoNumText.setEnabled(true);
            photoNumText.setBackgroundColor(Color.parseColor("#FF03A8F3"));
            folderNameText.setText("已选择" + activity.mSelectList.size() + "张");
        } else {
            photoNumText.setBackgroundColor(Color.GRAY);
            photoNumText.setEnabled(false);
            folderNameText.setText("");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (PhotoActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_photo_picker, container, false);
    }


    @Override
    public void onPhotoClick() {

        if (activity.mSelectList.size() > 0) {
            photoNumText.setEnabled(true);
            photoNumText.setTextColor(Color.BLACK);
            photoNumText.setBackgroundColor(Color.parseColor("#FF03A8F3"));
            folderNameText.setText("已选择" + activity.mSelectList.size() + "张");
        } else {
            photoNumText.setBackgroundColor(Color.GRAY);
            photoNumText.setEnabled(false);
            photoNumText.setTextColor(Color.WHITE);
            folderNameText.setText("");
        }
    }
}
