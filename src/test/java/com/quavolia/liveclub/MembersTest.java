package com.quavolia.liveclub;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.ui.CategoryActivity;
import com.quavolia.liveclub.ui.LoginActivity;
import com.quavolia.liveclub.ui.MainActivity;
import com.quavolia.liveclub.ui.fragment.BlockListFragment;
import com.quavolia.liveclub.ui.fragment.FriendFragment;
import com.quavolia.liveclub.ui.fragment.MainFragment;
import com.quavolia.liveclub.ui.fragment.MessageFragment;
import com.quavolia.liveclub.ui.fragment.ProfileFragment;
import com.quavolia.liveclub.xmpp.XmppEndPointService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MembersTest extends Hosted {
    /** The list or grid inside a pull-to-refresh view. */
    static <T extends AbsListView> T list(Object p_screen, int p_id) {
        @SuppressWarnings("unchecked") T w_list = ((PullToRefreshBase<T>) view(p_screen, p_id)).getRefreshableView();
        return w_list;
    }

    /** The shown row of a list whose text view p_textId reads p_text, or null. */
    static View find(AbsListView p_list, int p_textId, String p_text) {
        for (int i = 0; i < p_list.getChildCount(); i++) {
            TextView t = p_list.getChildAt(i).findViewById(p_textId);
            if (t != null && p_text.equals(t.getText().toString()))
                return p_list.getChildAt(i);
        }
        return null;
    }

    /** Waits for that row, scrolling down as a user looks for it. */
    static View row(AbsListView p_list, int p_textId, String p_text) {
        waitUntil(() -> {
            if (find(p_list, p_textId, p_text) != null)
                return true;
            if (p_list.getLastVisiblePosition() < p_list.getCount() - 1)
                p_list.setSelection(p_list.getFirstVisiblePosition() + 1);
            return false;
        });
        return find(p_list, p_textId, p_text);
    }

    /** The fragment the main screen shows once the screen change just asked for has run. */
    static <T extends Fragment> T now(MainActivity p_main, Class<T> p_class) {
        shadowOf(Looper.getMainLooper()).idle();
        return shown(p_main, p_class);
    }

    /** Opens a side drawer with its button; the frames the device draws run the drawers' slides (an earlier close first). */
    static void openDrawer(MainActivity p_main, int p_button, int p_side) {
        DrawerLayout w_drawers = (DrawerLayout) view(p_main, R.id.drawer_layout);
        View w_window = p_main.getWindow().getDecorView();
        Canvas w_frame = new Canvas(Bitmap.createBitmap(w_window.getWidth(), w_window.getHeight(), Bitmap.Config.ARGB_8888));
        for (boolean w_open : new boolean[]{false, true}) {
            waitUntil(() -> {
                w_window.draw(w_frame);
                return w_drawers.isDrawerOpen(p_side) == w_open;
            });
            if (!w_open)
                click(p_main, p_button);
        }
    }

    /**
     * Hosted.loginToMain, but the login screen, which finishes itself after the login, is also destroyed as on a
     * device: otherwise its Facebook trackers (static in the stand-in) stay and answer a later test's Facebook login.
     */
    static MainActivity login(String p_id, String p_pw) {
        waitUntil(() -> app().getXmppEndPoint() != null);
        ActivityController<LoginActivity> w_login = Robolectric.buildActivity(LoginActivity.class).setup();
        click(w_login.get(), R.id.login_btn_open_login);
        type(w_login.get(), R.id.login_et_id, p_id);
        type(w_login.get(), R.id.login_et_pw, p_pw);
        click(w_login.get(), R.id.login_btn_login);
        CategoryActivity w_category = next(CategoryActivity.class);
        assertTrue(w_login.get().isFinishing());
        w_login.pause().stop().destroy();
        click(w_category, R.id.category_01);
        return next(MainActivity.class);
    }

    /** Logs in and runs the XMPP service that the login asks Android to start, as a device does. */
    static MainActivity loginOnline(String p_id, String p_pw) {
        MainActivity w_main = login(p_id, p_pw);
        Intent w_service;
        do
            w_service = shadowOf(app()).getNextStartedService();
        while (!XmppEndPointService.class.getName().equals(w_service.getComponent().getClassName()));
        Robolectric.buildService(XmppEndPointService.class, w_service).create().startCommand(0, 1);
        waitUntil(() -> app().getXmppEndPoint().isConnected());
        return w_main;
    }

    /** Ends a test's XMPP session, as a device that goes away does, so that it doesn't answer for the member later. */
    @After
    public void offline() {
        if (app().getXmppEndPoint() != null)
            app().getXmppEndPoint().doDisconnect();
    }

    /** Shows members of both sexes, searches them from the menu's search box and opens the popup of the one found. */
    static Fragment popup(MainActivity p_main, String p_nick) {
        ((Spinner) view(now(p_main, MainFragment.class), R.id.spinner_sex)).setSelection(0, false);
        waitUntil(() -> app().sortSex == 0 && !p_main.m_ArrayUserInfo.isEmpty());
        type(p_main, R.id.menu_et_search, p_nick);
        click(p_main, R.id.menu_btn_search);
        row(list(now(p_main, MainFragment.class), R.id.gv_main), R.id.gv_nick, p_nick).performClick();
        return dialog(p_main, "User Profile Info");
    }

    /** Sends a text from the member's profile (its message dialog), then opens the chat with them from the right drawer. */
    static MessageFragment chatFromProfile(MainActivity p_main, ProfileFragment p_profile, String p_nick) {
        click(row(list(p_profile, R.id.profile_lv_list), R.id.pro_txt_nickname, p_nick), R.id.pro_btn_msg);
        Fragment w_dialog = dialog(p_main, "Message Input Dialog");
        type(w_dialog, R.id.dil_msgin_et, "hello " + p_nick);
        click(w_dialog, R.id.dil_msgin_send);
        openDrawer(p_main, R.id.main_img_msg, Gravity.RIGHT);
        row((ListView) view(p_main, R.id.lv_recent_messages), R.id.msglist_nick, p_nick).performClick();
        MessageFragment w_chat = now(p_main, MessageFragment.class);
        waitUntil(() -> w_chat.getView().findViewById(R.id.msg_txt_nickname) != null
                && p_nick.equals(((TextView) view(w_chat, R.id.msg_txt_nickname)).getText().toString()));
        return w_chat;
    }

    static boolean all(Iterable<UserInfo> p_users, java.util.function.Predicate<UserInfo> p_test) {
        boolean w_any = false;
        for (UserInfo u : p_users) {
            if (!p_test.test(u))
                return false;
            w_any = true;
        }
        return w_any;
    }

    @Test
    public void browseAndSearchMembersThenOpenThePopup() {
        MainActivity w_main = login("liam", "liam1234");
        MainFragment w_members = now(w_main, MainFragment.class);
        waitUntil(() -> all(w_main.m_ArrayUserInfo, u -> u.Sex == 1)); // the other sex first
        ((Spinner) view(w_members, R.id.spinner_sex)).setSelection(1, false);
        waitUntil(() -> all(w_main.m_ArrayUserInfo, u -> u.Sex == 0));
        ((Spinner) view(w_members, R.id.spinner_local)).setSelection(2, false);
        waitUntil(() -> all(w_main.m_ArrayUserInfo, u -> u.Sex == 0 && u.Local == 2));
        ((Spinner) view(w_members, R.id.spinner_new)).setSelection(1, false);
        waitUntil(() -> app().sortSorting == 1 && all(w_main.m_ArrayUserInfo, u -> u.Sex == 0 && u.Local == 2));
        for (int i = 1; i < w_main.m_ArrayUserInfo.size(); i++)
            assertTrue(w_main.m_ArrayUserInfo.get(i - 1).UserId > w_main.m_ArrayUserInfo.get(i).UserId);

        TextView w_nick = (TextView) view(popup(w_main, "John"), R.id.propop_txt_nick);
        assertEquals("John", w_nick.getText().toString());
        assertEquals(1, w_main.m_ArrayUserInfo.size());
    }

    @Test
    public void addAndRemoveAFriendFromThePopupTheFriendListTheProfileAndTheChat() {
        MainActivity w_main = loginOnline("thandi", "thandi1234");
        assertEquals(0, app().getDbManager().isFriendUser(1004));
        click(popup(w_main, "Lucas"), R.id.propop_friend);
        waitForToast(R.string.friend_add);
        assertEquals(1, app().getDbManager().isFriendUser(1004));

        click(w_main, R.id.menu_btn_friend);
        row(list(now(w_main, FriendFragment.class), R.id.gv_friend), R.id.gv_nick, "Lucas").performClick();
        ProfileFragment w_profile = now(w_main, ProfileFragment.class);
        click(row(list(w_profile, R.id.profile_lv_list), R.id.pro_txt_nickname, "Lucas"), R.id.pro_btn_friend);
        waitUntil(() -> app().getDbManager().isFriendUser(1004) == 0);

        MessageFragment w_chat = chatFromProfile(w_main, w_profile, "Lucas");
        click(w_chat, R.id.msg_btn_friend);
        waitUntil(() -> app().getDbManager().isFriendUser(1004) == 1);
        click(w_chat, R.id.msg_btn_friend);
        waitUntil(() -> app().getDbManager().isFriendUser(1004) == 0);
    }

    @Test
    public void blockFromTheChatThenUnblockFromTheBlockListsProfile() {
        MainActivity w_main = loginOnline("sakura", "sakura1234");
        click(popup(w_main, "Liam"), R.id.propop_profile);
        MessageFragment w_chat = chatFromProfile(w_main, now(w_main, ProfileFragment.class), "Liam");
        click(w_chat, R.id.msg_btn_block);
        waitUntil(() -> app().getDbManager().isBlockUser(1006));

        click(w_main, R.id.menu_btn_block);
        row(list(now(w_main, BlockListFragment.class), R.id.gv_friend), R.id.gv_nick, "Liam").performClick();
        View w_header = row(list(now(w_main, ProfileFragment.class), R.id.profile_lv_list), R.id.pro_txt_nickname, "Liam");
        assertEquals(View.GONE, view(w_header, R.id.pro_btn_msg).getVisibility());
        click(w_header, R.id.pro_btn_block);
        waitUntil(() -> !app().getDbManager().isBlockUser(1006));
    }
}
