/*
 * Shows the locally stored contacts for the user to pick from, hosted by either HomeActivity or
 * ContactSettingActivity. onAttach records the host. onViewCreated finds the views, wires the back
 * button to the host's listener, copies the current family member accids when the host is
 * HomeActivity, opens the loading dialog and hands sortTask to SmartApplication.executorService.
 * sortData then queries every ContactBean and removes entries according to the host. It then
 * either shows the empty-state layout or calls showContacts, which sorts the list and builds it on
 * the UI thread, and both paths close the loading dialog.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.ContactBean;
import com.velteza.smartlife.user.ui.BaseActivity;
import com.velteza.smartlife.user.ui.ContactSettingActivity;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.utils.ContactComparator;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.ScreenUtils;
import com.velteza.smartlife.user.view.DividerItemDecoration;
import com.velteza.smartlife.user.widget.StickyHeaderDecoration;
import com.velteza.smartlife.user.widget.ZSideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ContactSelectFragment extends Fragment{
    RelativeLayout noMessageLayout;
    RecyclerView recyclerView;
    com.velteza.smartlife.user.adapter.ContactAdapter3 adapter;
    private List<ContactBean> contacts;
    /**
     * Filled only in onViewCreated when the host is HomeActivity; isExis reads it, so isExis may
     * only be called with that host, as sortData does.
     */
    private List<String> memberAccids;

    private ZSideBar sideBar;
    private AppCompatActivity activity;
    /**
     * Read only when the host is not HomeActivity, and only once, by sortData; it must be set
     * before onViewCreated starts sortTask.
     */
    public String forbiddenUser ="";     //不显示在列表中的accid

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // For any other host, activity stays null, and the later casts to BaseActivity require the
        // host to extend it.
        if (context instanceof HomeActivity) {
            activity = (HomeActivity) context;
        } else if (context instanceof ContactSettingActivity) {
            activity = (ContactSettingActivity) context;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selectfromcontact, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noMessageLayout = (RelativeLayout) view.findViewById(R.id.no_M);
        sideBar = (ZSideBar) view.findViewById(R.id.contact_sidebar);
        recyclerView = (RecyclerView) view.findViewById(R.id.contact_ev);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        ImageView back = (ImageView) view.findViewById(R.id.back);
        contacts = new ArrayList<>();

        if (activity instanceof HomeActivity){               //邀请添加家庭人员选联系人
            back.setOnClickListener(((HomeActivity) activity).onClickListener);
            memberAccids=new ArrayList<>();
            memberAccids.clear();
            // The accids are copied into a new list, so changes to the family list after this
            // point do not change the exclusions. If the family fragment or its list is null, no
            // members are excluded.
            if (((HomeActivity) activity).familyManagerFragment!=null&&((HomeActivity) activity).familyManagerFragment.memberList!=null){
                memberAccids.addAll(((HomeActivity) activity).familyManagerFragment.memberList);
            }

        }else if (activity instanceof ContactSettingActivity){
            back.setOnClickListener(((ContactSettingActivity)activity).onClickListener);
        }

        ((BaseActivity) activity).showLoadingDialog(true);
        SmartApplication.executorService.execute(sortTask);

    }

    public boolean isExis(String string){
        return memberAccids.contains(string);
    }


    public void sortData() {
        // Runs on the executor thread. The query result replaces the empty list from onViewCreated
        // and is pruned in place with iterator.remove, which avoids a
        // ConcurrentModificationException during the loop.
        contacts = (List<ContactBean>) DatabaseHolder.getDbUtil().query(ContactBean.class);//获取联系人
        Iterator<ContactBean> iterator = contacts.iterator();
        if (activity instanceof HomeActivity){    //邀请添加家庭人员选联系人
            while (iterator.hasNext()) {
                ContactBean integer = iterator.next();
                if (activity instanceof HomeActivity){
                    // With jb non-null, a contact is dropped when it is already a family member,
                    // shares jb's accid, or has memberType "pad"; with jb null nothing is removed.
                    // Example: members [a1], jb.accid a2, contacts a1, a2, a3 leaves only a3.
                    if (((HomeActivity) activity).jb != null && (isExis(integer.accid) || ((HomeActivity) activity).jb.accid.equals(integer.accid) || "pad".equals(integer.memberType))){
                        iterator.remove();
                    }
                }else{
                    if (((HomeActivity) activity).jb != null && (isExis(integer.accid)|| ((HomeActivity) activity).jb.accid.equals(integer.accid))){
                        iterator.remove();
                    }
                }
            }
        }else {
            while (iterator.hasNext()) {
                ContactBean integer = iterator.next();
                // TextUtils.equals also treats two nulls as equal, so a null forbiddenUser removes
                // every contact whose accid is null.
                if (TextUtils.equals(integer.accid, forbiddenUser)) {
                    iterator.remove();
                }
            }
        }
        // The UI work is posted through noMessageLayout because this method runs off the main
        // thread.
        if (contacts.size() == 0) {
            noMessageLayout.post(new Runnable() {
                @Override
                public void run() {
                    ((BaseActivity) activity).cancelLoadingDialog();
                    ((TextView) noMessageLayout.findViewById(R.id.noMessage)).setText("暂无可操作的联系人");
                    noMessageLayout.setVisibility(View.VISIBLE);
                }
            });
        } else {
            showContacts();
        }
    }

    Runnable sortTask = new Runnable() {
        @Override
        public void run() {
            sortData();
        }
    };

    private void showContacts() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((BaseActivity) activity).cancelLoadingDialog();
                // The list is sorted here, on the UI thread, before the adapter and the sticky
                // header decoration are built from it.
                Collections.sort(contacts, new ContactComparator());
                adapter = new com.velteza.smartlife.user.adapter.ContactAdapter3(contacts);
                recyclerView.setAdapter(adapter);
                StickyHeaderDecoration headersDecor = new StickyHeaderDecoration(adapter); //  分组头部
                recyclerView.addItemDecoration(headersDecor);
                recyclerView.addItemDecoration(new DividerItemDecoration("#B6B6B6", ScreenUtils.dip2px(0.3f),ScreenUtils.dip2px(85.0f),0)); //  分割线
                sideBar.setupWithRecycler(recyclerView);
            }
        });
    }


}
