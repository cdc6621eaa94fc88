/*
 * Hosts a photo picker whose fragments and adapters read its public fields directly. onCreate
 * reads the picker options from the launching Intent, then adds a folder-list fragment. Picking a
 * folder calls change(), which hides that list and adds a fresh photo grid; back or PhotoClick
 * removes the grid again. Chosen file paths build up in mSelectList, which the grid adapter edits
 * in place. Clicking the photo_num view returns them as the "data" extra with RESULT_OK.
 */
package com.velteza.smartlife.user.photoselect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.ui.BaseActivity;
import com.velteza.smartlife.user.utils.CacheUtils;

import java.util.ArrayList;

public class PhotoActivity extends BaseActivity {
    /**
     * Shared list of chosen file paths: PhotoGridAdapter adds and removes entries, and
     * PhotoGridFragment reads its size for the counter.
     */
    public ArrayList<String> mSelectList;
    public boolean is_show_camera;
    public int select_mode;
    public int max_num;
    public PhotoGridFragment photoFragment;
    public PhotoFolderFragment photoSelectFragment;



    /**
     * 返回已选择的图片路径并关闭页面
     */
    private void finishWithResult() {
        photoFragment = null;
        photoSelectFragment = null;
        Intent intent = new Intent();
        intent.putStringArrayListExtra("data", mSelectList);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * A null view finishes with no result set, and photo_num finishes with the selection. Any
     * other view either finishes, when the folder list is showing, or swaps the grid back to the
     * folder list.
     */
    public void PhotoClick(View v) {
        if (v == null) {
            finish();
            return;
        }

        if (v.getId() == R.id.photo_num) {
            finishWithResult();
            return;
        }

        if (photoSelectFragment.isVisible())
            finish();

        if (photoFragment != null && photoFragment.isVisible()) {
            fragmentManager.beginTransaction().remove(photoFragment).show(photoSelectFragment).commitAllowingStateLoss();
        }
    }

    /**
     * A new grid is built for each folder. The folder fragment is only hidden, not removed, so its
     * mPhotoLists and list view survive for the grid to read and to return to.
     */
    public void change(){
        photoFragment = new PhotoGridFragment();
        fragmentManager.beginTransaction().hide(photoSelectFragment).add(android.R.id.content, photoFragment).show(photoFragment).commitAllowingStateLoss();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelectList = new ArrayList<>();

        is_show_camera = getIntent().getBooleanExtra("is_show_camera", false);
        // Defaults when the extras are absent: select mode 1, which is the only mode whose tiles
        // get a click listener in PhotoGridAdapter, and a cap of one photo.
        select_mode = getIntent().getIntExtra("select_mode", 1);
        max_num = getIntent().getIntExtra("max_num", 1);


        photoSelectFragment = new PhotoFolderFragment();
        fragmentManager.beginTransaction().add(android.R.id.content, photoSelectFragment).commitAllowingStateLoss();
    }


    @Override
    public void onBackPressed() {
        // Back first leaves the grid for the folder list. Only from the folder list does it fall
        // through to the default, which closes without setting a result.
        if (photoFragment != null && photoFragment.isVisible()) {
            fragmentManager.beginTransaction().remove(photoFragment).show(photoSelectFragment).commitAllowingStateLoss();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles cached resources once the picker is gone.
        CacheUtils.getResourceCache(this).recycleAll();
    }
}
