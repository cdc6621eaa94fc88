/*
 * Shows the stored system messages for the signed-in user in a vertical list, newest first.
 * onCreate gets the LiteOrm instance and an empty list before calling setContentView, which
 * triggers onContentChanged. That callback binds the views, runs a query keyed on the mobile
 * number saved in UserPrefs, fills the list and hands it to SystemMessageAdapter. A shared click
 * listener either closes the screen or opens AddFriendActivity.
 */
package com.velteza.smartlife.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.velteza.smartlife.user.R;
import com.velteza.smartlife.user.adapter.SystemMessageAdapter;
import com.velteza.smartlife.user.bean.RecentBean;
import com.velteza.smartlife.user.bean.SystemMsg;
import com.velteza.smartlife.user.utils.DatabaseHolder;
import com.velteza.smartlife.user.utils.UserPrefs;
import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import java.util.ArrayList;

public class SystemMessageActivity extends BaseActivity {
    UltimateRecyclerView recyclerView;
    LiteOrm liteOrm;
    SystemMessageAdapter adapter;
    ArrayList<SystemMsg> messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This and the next line must run before setContentView, because onContentChanged queries
        // through liteOrm and appends to messages; in the reverse order both fields would still be
        // null.
        liteOrm = DatabaseHolder.getDbUtil();
        messages = new ArrayList<>();
        setContentView(R.layout.activity_systemmessage);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        recyclerView = (UltimateRecyclerView) findViewById(R.id.urv_property);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.back).setOnClickListener(onClickListener);

        WhereBuilder builder = new WhereBuilder(RecentBean.class, "myMobile = ?"
                , new Object[]{UserPrefs.getInstance().get("mobile")});
        // Rows are sorted descending by the time column, so the most recent message comes first in
        // the adapter.
        QueryBuilder<SystemMsg> qb = new QueryBuilder<SystemMsg>(SystemMsg.class)
                .where(builder).appendOrderDescBy("time");
        messages.addAll(liteOrm.<SystemMsg>query(qb));
        adapter = new SystemMessageAdapter(messages);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The listener is public, and in this class only the back view is wired to it.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                // The agree branch sets the addContact preference to false and sends a broadcast
                // with action "redPoint" before opening AddFriendActivity.
                case R.id.agree:
                    UserPrefs.getInstance().put("addContact", false);
                    sendBroadcast(new Intent("redPoint"));
                    startActivity(new Intent(SystemMessageActivity.this, AddFriendActivity.class));
                    break;
            }
        }
    };
}
