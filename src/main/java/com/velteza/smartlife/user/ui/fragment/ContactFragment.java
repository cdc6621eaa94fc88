/*
 * Shows the user's contacts in a RecyclerView with sticky section headers and a side bar for
 * jumping through the list. One shared runnable rebuilds the list; it is posted 150 ms after the
 * view is set up, whenever getData is called, and on each ContactDelete bus event. The runnable
 * reads contacts from CommonUtils, folds entries that match the host HomeActivity's familyList
 * into that list, sorts the rest and recreates the adapter and header decoration. onClickListener
 * reads the ContactBean stored in a clicked view's tag and opens NewChatActivity with its fields.
 * The fragment stays registered on the Bus from attach until destroy.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.adapter.ContactAdapter2;
import com.velteza.smartlife.user.bean.ContactBean;
import com.velteza.smartlife.user.bean.ContactDelete;
import com.velteza.smartlife.user.bean.FamilyBean;
import com.velteza.smartlife.user.bean.RecentBean;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.ContactComparator;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.velteza.smartlife.user.widget.StickyHeaderDecoration;
import com.velteza.smartlife.user.widget.ZSideBar;
import com.velteza.smartlife.user.xbus.Bus;
import com.velteza.smartlife.user.xbus.annotation.BusReceiver;
import com.velteza.smartlife.user.yuntx.activity.NewChatActivity;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ContactFragment extends Fragment {
  private HomeActivity homeActivity;
  public ContactAdapter2 contactAdapter;
  private RecyclerView contactRecycler; //联系人列表控件
  private ZSideBar sideBar; //首字母导航条
  private StickyHeaderDecoration headerDecoration;
  private RelativeLayout emptyView;
  TextView titleText;

  /**
   * Each run rebuilds the adapter and decoration from scratch. The previous decoration is removed
   * first, so repeated runs do not stack several header decorations on the list.
   */
  public Runnable runnable = new Runnable() {

    @Override
    public void run() {

      if (headerDecoration != null) {
        contactRecycler.removeItemDecoration(headerDecoration);
      }

      // The list may be null. Both a null and an empty list show the empty view, and the adapter
      // is still created with that list.
      List<ContactBean> list = CommonUtils.getContact();


      if (list == null || list.size() == 0) {
        emptyView.setVisibility(View.VISIBLE);
      } else {
        emptyView.setVisibility(View.GONE);
      }

      // contacts that are also family members only update the family entry's nickname
      if (list != null && list.size() > 0) {

        Iterator<ContactBean> iterator = list.iterator();
        while (iterator.hasNext()) {
          ContactBean integer = iterator.next();

          // Matching relies on familyList's contains and indexOf, which compare entries by
          // equality. Removing through the iterator avoids a ConcurrentModificationException while
          // the loop runs.
          if (homeActivity.familyList.contains(integer)) {
            FamilyBean familyBean = homeActivity.familyList.get(homeActivity.familyList.indexOf(integer));

            familyBean.nickName = integer.nickName;
            iterator.remove();

          }

        }

        // Sorting happens after family matches are removed, so only the remaining contacts are
        // ordered by ContactComparator.
        Collections.sort(list, new ContactComparator());

      }


      // The adapter gets both the remaining contacts and the family list, so one adapter renders
      // both groups.
      contactAdapter = new ContactAdapter2(list, homeActivity.familyList);
      contactRecycler.setAdapter(contactAdapter);


      headerDecoration = new StickyHeaderDecoration(contactAdapter);
      contactRecycler.addItemDecoration(headerDecoration);

      // When the adapter reports a change, the cached headers are invalidated so that the sticky
      // headers do not show stale sections.
      contactAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
          headerDecoration.invalidateHeaders();
        }
      });

      // The side bar is bound again on every run because the adapter has just been replaced.
      sideBar.setupWithRecycler(contactRecycler);

    }
  };



  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_contact, container, false);
  }


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host must be a HomeActivity; any other host throws a ClassCastException here.
    homeActivity = (HomeActivity) context;
    Bus.getDefault().register(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Bus.getDefault().unregister(this);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }

  public View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      ContactBean s = (ContactBean) v.getTag();

      // The recent-chats unread total is cleared only when it is exactly 1 and the clicked
      // contact's recent entry holds that single unread message. For example, a total of 1 with
      // r.unreadCount 1 becomes 0, while a total of 3 stays unchanged.
      if (homeActivity.recentFragment.unReadCount == 1) {

        for (RecentBean r : homeActivity.recentFragment.dataList) {

          if (r.accid.equals(s.accid)) {
            if (r.unreadCount == 1) {
              homeActivity.recentFragment.unReadCount=0;
            }

          }
        }
      }

      Intent intent = new Intent(homeActivity, NewChatActivity.class);
      intent.putExtra("contactId", s.accid);
      intent.putExtra("familyMemberId", s.familyMemberId);
      intent.putExtra("id", s.id);
      intent.putExtra("contact_user", s.nickName);
      intent.putExtra("neighborhoodId", s.neighborhoodId);
      intent.putExtra("imgPic", s.headImage);
      intent.putExtra("homeId", s.homeId);
      intent.putExtra("title", s.title);
      intent.putExtra("position", s.position);

      // msgType is "4" only for memberType "pad". A null, empty or any other memberType gives "0".
      if(!TextUtils.isEmpty(s.memberType)) {
        if(s.memberType.equals("pad")) {
          intent.putExtra("msgType", "4");
        }else {
          intent.putExtra("msgType", "0");
        }
      }else {
        intent.putExtra("msgType", "0");
      }

      intent.putExtra("isFriend", 1);
      intent.putExtra("familyMemberId", s.familyMemberId);
      intent.putExtra("mobile", s.friendMobile);
      intent.putExtra("friendNickName", s.primitive);
      startActivity(intent);
    }
  };

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // The red add icon shows when either the activity's addContact flag or the persisted
    // "addContact" preference is true.
    if (homeActivity.addContact || UserPrefs.getInstance().getBollean("addContact")) {
      homeActivity.right_icon.setImageResource(R.mipmap.ic_add_red);
    } else {
      homeActivity.right_icon.setImageResource(R.mipmap.ic_add);
    }
  }



  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Removing the pending runnable stops a delayed rebuild from touching views after they are
    // destroyed.
    contactRecycler.removeCallbacks(runnable);
  }

  public void getData() {
    contactRecycler.postDelayed(runnable, 150);

  }


  @BusReceiver
  public void onEvent(ContactDelete contactDelete) {
    // Each event posts another run, so several events close together cause several rebuilds.
    contactRecycler.postDelayed(runnable, 150);

  }


  @Override
  public void onViewCreated(View homeView, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(homeView, savedInstanceState);

    emptyView = (RelativeLayout) homeView.findViewById(R.id.indicator);
    ((TextView) emptyView.findViewById(R.id.noMessage)).setText("还没有联系人，赶快去加个好友吧");

    sideBar = (ZSideBar) homeView.findViewById(R.id.contact_sidebar);
    titleText = (TextView) homeView.findViewById(R.id.text1);
    contactRecycler = (RecyclerView) homeView.findViewById(R.id.contact_ev);
    contactRecycler.setLayoutManager(new LinearLayoutManager(homeActivity));
    contactRecycler.setHasFixedSize(true);
    // The first load is posted only after every view field is bound, because the runnable
    // dereferences all of them.
    getData();





  }
}
