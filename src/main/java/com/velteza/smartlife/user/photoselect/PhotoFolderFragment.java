/*
 * Shows the folder list. Once the host activity exists, it scans photos on the shared executor
 * and, back on the UI thread, builds a folder list with the all-images entry first and selected,
 * then binds it to the ListView. Tapping a folder marks only that one selected, refills
 * mPhotoLists in place with its photos and asks PhotoActivity to show the grid. The grid's adapter
 * reads mPhotoLists through activity.photoSelectFragment. The host must be a PhotoActivity.
 */
package com.velteza.smartlife.user.photoselect;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.litego.LiteGoExecutor;
import com.velteza.smartlife.user.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class PhotoFolderFragment extends Fragment {
    private TextView headerText;
    private TextView subtitleText;
    private LiteGoExecutor executor;
    /**
     * Created once in onCreate and only cleared and refilled afterwards, so the grid fragment
     * always reads this same instance.
     */
    public List<Photo> mPhotoLists;
    private PhotoGridAdapter gridAdapter;
    private Map<String, PhotoFloder> folderMap;
    ListView folderListView;
    private PhotoActivity activity;
    boolean folderListBound = false;
    private boolean showCamera = false;
    private int selectMode = 0;
    private int maxNum;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPhotoLists = new ArrayList<>();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a PhotoActivity.
        this.activity = (PhotoActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.selectphoto, container, false);
    }


    /**
     * Expects the scan result to contain an entry under the all-images key; that entry seeds
     * mPhotoLists and heads the folder list.
     */
    private void loadPhotos() {
        mPhotoLists.addAll(folderMap.get("所有图片").getPhotoList());
        gridAdapter = new PhotoGridAdapter(activity, mPhotoLists);
        gridAdapter.setIsShowCamera(showCamera);
        gridAdapter.setSelectMode(selectMode);
        gridAdapter.setMaxNum(maxNum);
        gridAdapter.setPhotoClickCallBack(null);
        // Other folders follow in the map's iteration order.
        Set<String> keys = folderMap.keySet();
        final List<PhotoFloder> floders = new ArrayList<>();
        for (String key : keys) {
            if ("所有图片".equals(key)) {
                PhotoFloder folder = folderMap.get(key);
                folder.setIsSelected(true);
                // Inserting at index 0 puts the all-images folder first wherever the map yields
                // it: keys seen as A, all, B give the list all, A, B.
                floders.add(0, folder);
                continue;
            }
            floders.add(folderMap.get(key));
        }
        bindFolderList(floders);
    }

    /**
     * The adapter and the click handler share the floders list, so the selection flags set in the
     * handler are what the rows draw.
     */
    private void bindFolderList(final List<PhotoFloder> floders) {
        if (!folderListBound) {
            PhotoFloderAdapter adapter = new PhotoFloderAdapter(activity, floders);
            folderListView.setAdapter(adapter);
            folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // All flags are cleared first so exactly one folder ends up selected.
                    for (PhotoFloder folder : floders) {
                        folder.setIsSelected(false);
                    }
                    PhotoFloder floder = floders.get(position);
                    floder.setIsSelected(true);
                    // Cleared and refilled rather than replaced, so the list instance the grid
                    // adapter will take stays the same.
                    mPhotoLists.clear();
                    mPhotoLists.addAll(floder.getPhotoList());
                    // The new grid fragment builds its adapter from mPhotoLists, which must be
                    // filled before this call.
                    activity.change();
                }
            });
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        executor = SmartApplication.executorService;
        // The views are found through the activity window, so this requires the fragment's
        // inflated layout to be attached to the content view.
        folderListView = (ListView) activity.getWindow().findViewById(R.id.listview_floder);
        headerText = (TextView) activity.getWindow().findViewById(R.id.text_one);
        subtitleText = (TextView) activity.getWindow().findViewById(R.id.text_two);
        subtitleText.setText("选择图片");
        // The folder scan runs on the shared executor; once it is done, its result is loaded on
        // the main thread, which never waits for it.
        FutureTask<Map<String, PhotoFloder>> futureTask = new FutureTask<Map<String, PhotoFloder>>(new Callable<Map<String, PhotoFloder>>() {
            @Override
            public Map<String, PhotoFloder> call() throws Exception {
                return CommonUtils.getPhotos(activity.getApplicationContext());
            }
        }) {
            @Override
            protected void done() {
                // done() runs on the thread that finished the task, so work that touches the views
                // is posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // get() returns at once here because the task has already completed.
                            // It throws if the scan threw.
                            folderMap = get();
                        } catch (Exception e) {
                            // On failure no folders are listed: loadPhotos needs a folderMap.
                            e.printStackTrace();
                            return;
                        }
                        loadPhotos();
                    }
                });
            }
        };
        executor.submit(futureTask);
    }
}
