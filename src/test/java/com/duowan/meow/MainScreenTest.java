/*
 * Covers the main screen and the screens it opens. Checked tag boxes become the call_tag extra of
 * the call screen, and saved call records fill the list with a name and icon derived from the user
 * id. Menu items open About and Feedback, flip the mobile-data preference and sign out, and
 * feedback is sent only when its text has content. Records are made by opening a CallActivity for
 * a user and cancelling it once its call exists. Started activities are read from the shadow of
 * the starting activity, except the login screen, which is read from the app's shadow.
 */
package com.duowan.meow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.meow.bean.CallRecord;
import com.duowan.meow.bean.property.IconFactory;
import com.duowan.meow.bean.property.MaleNameFactory;
import com.duowan.meow.db.DbManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

public class MainScreenTest extends MeowTestBase {

    @Test
    public void pickedTagsReachTheCallScreen() throws Exception {
        signIn("41001", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LinearLayout tags = (LinearLayout) main.findViewById(R.id.contentLayout);
        // Tags arrive over the network, so the test waits for at least three boxes before checking
        // the first and the third.
        waitFor("tags", () -> tags.getChildCount() > 2);
        CheckBox first = (CheckBox) tags.getChildAt(0);
        CheckBox third = (CheckBox) tags.getChildAt(2);
        first.setChecked(true);
        third.setChecked(true);
        main.callClk(null);
        Intent call = next(main);
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // The extra is the checked boxes' tags in layout order, joined by a comma.
        assertEquals(first.getTag() + "," + third.getTag(), call.getStringExtra("call_tag"));
    }

    @Test
    public void savedRecordShowsWithOneNameAndIconPerUser() throws Exception {
        signIn("41011", 1);
        // The peer must be online for the call-backs below to be placed.
        otherPhone("41012", 2, new ArrayList<Intent>());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.lsw);
        assertEquals(0, list.getAdapter().getCount());
        // Each call-back-and-cancel saves one record, so two calls to the same user give two rows.
        callBackAndCancel("41012");
        callBackAndCancel("41012");
        assertEquals(2, list.getAdapter().getCount());

        // The name is recomputed from the user id with the same factory, so both rows must show
        // that one name.
        String name = new MaleNameFactory().getProperty("41012");
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(name, ((TextView) row.findViewById(R.id.item_name_text)).getText().toString());
            assertEquals("未接通", ((TextView) row.findViewById(R.id.item_type)).getText().toString());
            final ImageView head = (ImageView) row.findViewById(R.id.item_head_image);
            // Icons load asynchronously, so the test polls until each row's image holds a bitmap.
            waitFor("icon", () -> head.getDrawable() instanceof BitmapDrawable);
        }
        String icon = "assets://icons/" + new IconFactory().getProperty("41012");
        assertEquals(icon, ((CallRecord) list.getAdapter().getItem(0)).getIcon());
        assertEquals(icon, ((CallRecord) list.getAdapter().getItem(1)).getIcon());

        // Tapping a row calls that user back by id.
        shadowOf(list).performItemClick(0);
        assertEquals("41012", next(main).getStringExtra("call_p2pid"));
    }

    @Test
    public void recycledRowWithMissingIconShowsNoOldIcon() throws Exception {
        signIn("41021", 1);
        for (String icon : new String[] {"head1.png", "head9.png"}) {
            CallRecord record = new CallRecord();
            record.setIcon("assets://icons/" + icon);
            // The timestamps 2 and 1 fix the order of the two records. The first row must load its
            // icon, and the second row, drawn into the same recycled view, must clear it.
            record.setTimestamp(icon.equals("head1.png") ? 2 : 1);
            DbManager.getInStance().getDb().save(record);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.lsw);
        View row = list.getAdapter().getView(0, null, list);
        final ImageView head = (ImageView) row.findViewById(R.id.item_head_image);
        waitFor("icon", () -> head.getDrawable() instanceof BitmapDrawable);
        // Passing row as the convertView reuses the first row's views, including its loaded image.
        list.getAdapter().getView(1, row, list);
        waitFor("no icon", () -> head.getDrawable() == null);
    }

    private void callBackAndCancel(String uid) throws Exception {
        Intent it = new Intent(app(), CallActivity.class).putExtra("call_p2pid", uid);
        final ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class, it).setup();
        // Polls the activity's private mCall by reflection and cancels only once it is set.
        waitFor("call out", () -> getField(call.get(), "mCall") != null);
        call.get().cancelClk(null);
        idle();
        // destroy ends the activity's lifecycle, so the next call-back starts from a fresh screen.
        call.destroy();
    }

    @Test
    public void menuItemsDoTheirPart() throws Exception {
        signIn("41021", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);

        // Items 1 to 4 are looked up by the ids that onCreateOptionsMenu gave them.
        main.onOptionsItemSelected(menu.findItem(1));
        assertEquals(AboutActivity.class.getName(), next(main).getComponent().getClassName());
        main.onOptionsItemSelected(menu.findItem(2));
        assertEquals(FeedbackActivity.class.getName(), next(main).getComponent().getClassName());

        // Item 3 starts checked, and each selection flips nowifi_allowed. Each getBoolean default
        // is the opposite of the expected value, so a missing key also fails the test.
        assertTrue(menu.findItem(3).isChecked());
        main.onOptionsItemSelected(menu.findItem(3));
        assertFalse(main.getSharedPreferences("Preferences", 0).getBoolean("nowifi_allowed", true));
        main.onOptionsItemSelected(menu.findItem(3));
        assertTrue(main.getSharedPreferences("Preferences", 0).getBoolean("nowifi_allowed", false));

        int from = requestCount();
        main.onOptionsItemSelected(menu.findItem(4));
        // Logging out sends the logout request, and the app then starts the login screen.
        waitFor("logout", () -> requestsSince(from).toString().contains("/user/logout.do"));
        Intent login = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void aboutShowsTitleAndText() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("功能介绍", ((TextView) about.findViewById(R.id.title_text)).getText().toString());
        List<View> texts = new ArrayList<View>();
        about.getWindow().getDecorView().findViewsWithText((ArrayList<View>) texts,
                about.getString(R.string.about_content), View.FIND_VIEWS_WITH_TEXT);
        // The about text must appear in exactly one view, and that view must be visible.
        assertEquals(1, texts.size());
        assertEquals(View.VISIBLE, texts.get(0).getVisibility());
    }

    @Test
    public void feedbackSendsThanksAndCloses_orFails() throws Exception {
        signIn("41031", 1);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText edit = (EditText) feedback.findViewById(R.id.edit);
        int from = requestCount();
        // Empty text sends nothing, so the request count stays unchanged.
        feedback.sendClk(null);
        idle();
        assertEquals(from, requestCount());

        edit.setText("   ");
        feedback.sendClk(null);
        // Whitespace-only text ends in the failure toast, and the screen stays open.
        waitFor("failure", () -> "反馈失败".equals(toastText()));
        assertFalse(feedback.isFinishing());

        edit.setText("声音有点小");
        feedback.sendClk(null);
        waitFor("thanks", () -> "感谢您的反馈。".equals(toastText()));
        assertTrue(feedback.isFinishing());
        assertTrue(server.feedbacks().contains("声音有点小"));
    }
}
