/*
 * Builds the home screen: a row of tag check boxes filled from the server, and a call log read
 * from the local database and listed newest first. Tapping a log row opens CallActivity with that
 * record's user id, and callClk opens it with the checked tag ids joined by commas. mRecords is
 * the single list the adapter reads; loadRecords refills it in place, both at start and on every
 * local ACTION_UPDATE_RECORD broadcast. The options menu offers about, feedback, a checkable
 * setting kept in shared preferences, and logout.
 */
package com.duowan.meow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.meow.bean.CallRecord;
import com.duowan.meow.bean.Tag;
import com.duowan.meow.db.DbManager;
import com.duowan.meow.net.Netroid;
import com.duowan.meow.net.request.TagRequest;
import com.duowan.meow.user.UserManager;
import com.duowan.meow.utils.Constancts;
import com.duowan.meow.utils.ViewHelper;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.image.NetworkImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 主界面：选标签匹配通话，通话记录（点击回拨），菜单。
 */
public class MainActivity extends BasicActivity {
    /**
     * Item ids passed to menu.add and matched again in onOptionsItemSelected, so each value must
     * stay unique.
     */
    private static final int MENU_ABOUT = 1;
    private static final int MENU_FEEDBACK = 2;
    private static final int MENU_NOWIFI = 3;
    private static final int MENU_LOGOUT = 4;

    /**
     * Holds only CheckBoxes built in loadTags; callClk casts every child to CheckBox, so adding
     * any other view here would throw there.
     */
    @ViewInject(id = R.id.contentLayout)
    private LinearLayout mTagLayout;
    @ViewInject(id = R.id.lsw)
    private ListView mRecordList;
    @ViewInject(id = R.id.emptyView)
    private TextView mEmptyView;

    /**
     * Backing list of the adapter, kept newest first; it is cleared and refilled rather than
     * replaced, so the adapter always reads this same instance.
     */
    private final List<CallRecord> mRecords = new ArrayList<CallRecord>();
    private RecordAdapter mAdapter;

    /**
     * Any ACTION_UPDATE_RECORD broadcast reloads the whole log from the database instead of
     * inserting single rows.
     */
    private final BroadcastReceiver mRecordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadRecords();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The adapter must exist before loadRecords runs, because loadRecords ends with
        // mAdapter.notifyDataSetChanged().
        mAdapter = new RecordAdapter();
        mRecordList.setAdapter(mAdapter);
        // The list swaps in mEmptyView whenever getCount returns 0, that is, when the database
        // holds no records.
        mRecordList.setEmptyView(mEmptyView);
        mRecordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 回拨
                Intent it = new Intent(MainActivity.this, CallActivity.class);
                // The list has no header rows, so position indexes mRecords directly in the same
                // order the adapter shows.
                it.putExtra(Constancts.EXTRA_KEY_P2PID, mRecords.get(position).getUserId());
                startActivity(it);
            }
        });
        // Paired with the unregister in onDestroy; from here on, a record broadcast can trigger
        // loadRecords.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRecordReceiver,
                new IntentFilter(Constancts.ACTION_UPDATE_RECORD));
        // The tag request returns later through its listener, while loadRecords fills the list
        // within this call.
        loadTags();
        loadRecords();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRecordReceiver);
        super.onDestroy();
    }

    private void loadTags() {
        // Each success removes the old boxes and adds one per tag, with the tag id stored as the
        // view's tag so callClk can read it back.
        new TagRequest("http://api.meow.example/tag/list.do", new Listener<List<Tag>>() {
            @Override
            public void onSuccess(List<Tag> tags) {
                mTagLayout.removeAllViews();
                for (Tag tag : tags) {
                    CheckBox box = new CheckBox(MainActivity.this);
                    box.setText(tag.getName());
                    box.setTag(tag.getId());
                    mTagLayout.addView(box);
                }
            }

            @Override
            public void onError(NetroidError error) {
                // The superclass handling runs first, then the error text is shown as a toast; the
                // old boxes stay as they were.
                super.onError(error);
                ViewHelper.toast(getApplicationContext(), error.getMessage());
            }
        }).execute();
    }

    /**
     * 按选中的标签匹配通话
     */
    public void callClk(View v) {
        // Collects the ids of the checked boxes in layout order; for example, checked tags with
        // ids 3 and 7 give "3,7", and with nothing checked an empty string is sent.
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < mTagLayout.getChildCount(); i++) {
            CheckBox box = (CheckBox) mTagLayout.getChildAt(i);
            if (box.isChecked()) {
                ids.add(String.valueOf(box.getTag()));
            }
        }
        Intent it = new Intent(this, CallActivity.class);
        it.putExtra(Constancts.EXTRA_KEY_TAGS, TextUtils.join(",", ids));
        startActivity(it);
    }

    private void loadRecords() {
        // Every stored record is read, then sorted by timestamp with larger values first; for a at
        // 100 and b at 200, Long.compare(200, 100) is positive, so b comes first.
        List<CallRecord> records = DbManager.getInStance().getDb().findAll(CallRecord.class);
        Collections.sort(records, new Comparator<CallRecord>() {
            @Override
            public int compare(CallRecord a, CallRecord b) {
                return Long.compare(b.getTimestamp(), a.getTimestamp());
            }
        });
        // Clearing before addAll keeps the list free of duplicates when it is reloaded again and
        // again.
        mRecords.clear();
        mRecords.addAll(records);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The third argument is the display order, here the same as the item id.
        menu.add(Menu.NONE, MENU_ABOUT, 1, R.string.about);
        menu.add(Menu.NONE, MENU_FEEDBACK, 2, R.string.feedback);
        // The check mark mirrors the stored preference, and it shows as checked when the
        // preference has never been written.
        menu.add(Menu.NONE, MENU_NOWIFI, 3, R.string.net_call).setCheckable(true)
                .setChecked(getPreferences().getBoolean(Constancts.NOWIFI_ALLOWED, true));
        menu.add(Menu.NONE, MENU_LOGOUT, 4, "退出登录");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_ABOUT:
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        case MENU_FEEDBACK:
            startActivity(new Intent(this, FeedbackActivity.class));
            return true;
        case MENU_NOWIFI:
            // The item's own check state is flipped first and that new state is stored, so the
            // menu and the preference stay equal without rebuilding the menu.
            item.setChecked(!item.isChecked());
            getPreferences().edit().putBoolean(Constancts.NOWIFI_ALLOWED, item.isChecked()).commit();
            return true;
        case MENU_LOGOUT:
            UserManager.get().logout();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Both the menu's read and its write go through this one private preferences file.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences(Constancts.Preferences, MODE_PRIVATE);
    }

    /**
     * Reads rows straight from the outer mRecords, so it has no list of its own to keep in sync.
     */
    private class RecordAdapter extends BaseAdapter {
        /**
         * Formats the record time as month-day hour:minute; it is created once per adapter rather
         * than once per row.
         */
        private final SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

        @Override
        public int getCount() {
            return mRecords.size();
        }

        @Override
        public Object getItem(int position) {
            return mRecords.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mRecords.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one and inflates a new one only when it
            // does not.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.record_item, parent, false);
            }
            CallRecord record = mRecords.get(position);
            ((TextView) convertView.findViewById(R.id.item_name_text)).setText(record.getName());
            ((TextView) convertView.findViewById(R.id.item_type)).setText(
                    record.getType() == Constancts.TYPE_CALL ? "已接通" : "未接通");
            // Duration is stored in milliseconds; 125000 gives 125 s, shown as "02:05", while
            // leftover milliseconds are cut off and 6000 s shows as "100:00".
            int seconds = record.getDuration() / 1000;
            ((TextView) convertView.findViewById(R.id.item_duration)).setText(
                    String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            ((TextView) convertView.findViewById(R.id.item_time_text)).setText(
                    mDateFormat.format(new Date(record.getTimestamp())));
            Netroid.displayImage(record.getIcon(), (NetworkImageView) convertView.findViewById(R.id.item_head_image));
            return convertView;
        }
    }
}
