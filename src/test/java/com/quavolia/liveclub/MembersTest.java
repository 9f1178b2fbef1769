/*
 * Robolectric tests that drive the member screens of a logged-in seed account. They cover
 * filtering and sorting the member grid with its three spinners, pulls on empty member and friend
 * lists, toggling friendship from the popup, the friend list, the profile and the chat, and
 * blocking then unblocking. Server answers arrive asynchronously, so after each click a test polls
 * either the activity's m_ArrayUserInfo list or the local database behind getDbManager until the
 * expected state holds. chatFromProfile and all are shared steps that several tests call.
 */
package com.quavolia.liveclub;

import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.ui.MainActivity;
import com.quavolia.liveclub.ui.fragment.BlockListFragment;
import com.quavolia.liveclub.ui.fragment.FriendFragment;
import com.quavolia.liveclub.ui.fragment.MainFragment;
import com.quavolia.liveclub.ui.fragment.MessageFragment;
import com.quavolia.liveclub.ui.fragment.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MembersTest extends Hosted {
    /** Sends a text from the member's profile (its message dialog), then opens the chat with them from the right drawer. */
    static MessageFragment chatFromProfile(MainActivity p_main, ProfileFragment p_profile, String p_nick) {
        // The message button on the profile's header row opens the message input dialog. The
        // dialog must be looked up after that click, so the order click, dialog, type, send cannot
        // change.
        click(row(list(p_profile, R.id.profile_lv_list), R.id.pro_txt_nickname, p_nick), R.id.pro_btn_msg);
        Fragment w_dialog = dialog(p_main, "Message Input Dialog");
        type(w_dialog, R.id.dil_msgin_et, "hello " + p_nick);
        click(w_dialog, R.id.dil_msgin_send);
        // The message just sent is what gives the right drawer's recent-messages list a row for
        // p_nick, which the next line searches for.
        openDrawer(p_main, R.id.main_img_msg, Gravity.RIGHT);
        row((ListView) view(p_main, R.id.lv_recent_messages), R.id.msglist_nick, p_nick).performClick();
        MessageFragment w_chat = shown(p_main, MessageFragment.class);
        // The chat fills its nickname view after it is shown. Checking that the view exists before
        // reading its text keeps the poll from reading a view that is not yet there.
        waitUntil(() -> w_chat.getView().findViewById(R.id.msg_txt_nickname) != null && p_nick.equals(text(w_chat, R.id.msg_txt_nickname)));
        return w_chat;
    }

    /**
     * Returns true only for a non-empty list whose every member passes p_test. For example, [Sex
     * 1, Sex 1] with u.Sex == 1 gives true, [Sex 1, Sex 0] stops at the second member with false,
     * and [] gives false. Because an empty list fails, a wait cannot pass on a list that was
     * cleared before the next page arrived.
     */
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
        // The controller is kept rather than only its activity because recreate() is needed at the
        // end of this test.
        ActivityController<MainActivity> w_screen = loginToMainScreen("liam", "liam1234");
        MainActivity w_main = w_screen.get();
        MainFragment w_members = shown(w_main, MainFragment.class);
        waitUntil(() -> all(w_main.m_ArrayUserInfo, u -> u.Sex == 1)); // the other sex first
        ((Spinner) view(w_members, R.id.spinner_sex)).setSelection(1, false);
        // Choosing sex index 1 reloads the grid, and the wait passes once the whole non-empty list
        // has Sex 0.
        waitUntil(() -> all(w_main.m_ArrayUserInfo, u -> u.Sex == 0));
        ((Spinner) view(w_members, R.id.spinner_local)).setSelection(2, false);
        // Local index 2 is added on top of the sex filter, so both conditions must hold for every
        // loaded member.
        waitUntil(() -> all(w_main.m_ArrayUserInfo, u -> u.Sex == 0 && u.Local == 2));
        ((Spinner) view(w_members, R.id.spinner_new)).setSelection(1, false);
        // The third spinner sets the app's sortSorting to 1. The loop below then requires UserId
        // to strictly fall from each row to the next: ids 9, 6, 4 pass, while two equal neighbours
        // fail.
        waitUntil(() -> app().sortSorting == 1 && all(w_main.m_ArrayUserInfo, u -> u.Sex == 0 && u.Local == 2));
        for (int i = 1; i < w_main.m_ArrayUserInfo.size(); i++)
            assertTrue(w_main.m_ArrayUserInfo.get(i - 1).UserId > w_main.m_ArrayUserInfo.get(i).UserId);

        assertEquals("John", text(popup(w_main, "John"), R.id.propop_txt_nick));
        // With both filters and the sort in place, exactly one member is left in the list.
        assertEquals(1, w_main.m_ArrayUserInfo.size());
        // Unreachable server: the failure's text is the connect error itself, not a resource name.
        String w_url = Net.URL_SERVER;
        // URL_SERVER is a shared static, so its value is saved first and put back right after the
        // failure toast. Later steps in this test need the real server again.
        Net.URL_SERVER = "http://localhost:1/index.php/newapi/";
        ((Spinner) view(shown(w_main, MainFragment.class), R.id.spinner_sex)).setSelection(1, false);
        waitForToast(R.string.net_connect_error);
        Net.URL_SERVER = w_url;

        // the device turns: the rebuilt popup still opens the profile
        click(dialog(w_screen.recreate().get(), "User Profile Info"), R.id.propop_profile);
        // The activity is taken from w_screen, not w_main, because recreate() replaced the
        // instance.
        shown(w_screen.get(), ProfileFragment.class);
    }

    @Test
    public void emptyMemberAndFriendListsEndTheirPulls() {
        MainActivity w_main = loginToMain("liam", "liam1234");
        MainFragment w_members = shown(w_main, MainFragment.class);
        waitUntil(() -> all(w_main.m_ArrayUserInfo, u -> u.Sex == 1)); // the other sex first
        ((Spinner) view(w_members, R.id.spinner_sex)).setSelection(1, false);
        waitUntil(() -> all(w_main.m_ArrayUserInfo, u -> u.Sex == 0));
        ((Spinner) view(w_members, R.id.spinner_local)).setSelection(6, false); // no man in Africa
        GridView w_grid = list(w_members, R.id.gv_main);
        // Local index 6 empties the list. The wait also requires the grid to have dropped its
        // children, so the pulls below act on a truly empty grid.
        waitUntil(() -> w_main.m_ArrayUserInfo.isEmpty() && w_grid.getChildCount() == 0);
        // On the empty grid one pull must return true at once, and a second pull must return true
        // within the wait. This shows that an empty answer does not leave the grid stuck.
        assertTrue(pull(w_members, R.id.gv_main, true));
        waitUntil(() -> pull(w_members, R.id.gv_main, true));

        click(w_main, R.id.menu_btn_friend);
        FriendFragment w_friends = shown(w_main, FriendFragment.class); // Liam has no friends
        assertTrue(pull(w_friends, R.id.gv_friend, true));
        waitUntil(() -> pull(w_friends, R.id.gv_friend, true));
    }

    @Test
    public void addAndRemoveAFriendFromThePopupTheFriendListTheProfileAndTheChat() {
        MainActivity w_main = loginToMain("thandi", "thandi1234");
        online();
        // isFriendUser returns 0 or 1 in this test, and member 1004 starts as not a friend.
        assertEquals(0, app().getDbManager().isFriendUser(1004));
        click(popup(w_main, "Lucas"), R.id.propop_friend);
        waitForToast(R.string.friend_add);
        assertEquals(1, app().getDbManager().isFriendUser(1004));

        click(w_main, R.id.menu_btn_friend);
        // The member just added now has a row in the friend list, and tapping that row opens their
        // profile.
        row(list(shown(w_main, FriendFragment.class), R.id.gv_friend), R.id.gv_nick, "Lucas").performClick();
        ProfileFragment w_profile = shown(w_main, ProfileFragment.class);
        // On a friend's profile header the same friend button removes them, so the button toggles.
        click(row(list(w_profile, R.id.profile_lv_list), R.id.pro_txt_nickname, "Lucas"), R.id.pro_btn_friend);
        waitUntil(() -> app().getDbManager().isFriendUser(1004) == 0);

        MessageFragment w_chat = chatFromProfile(w_main, w_profile, "Lucas");
        // Each press of the chat's friend button flips the local friend flag: the first press sets
        // it to 1, the second back to 0.
        click(w_chat, R.id.msg_btn_friend);
        waitUntil(() -> app().getDbManager().isFriendUser(1004) == 1);
        click(w_chat, R.id.msg_btn_friend);
        waitUntil(() -> app().getDbManager().isFriendUser(1004) == 0);
    }

    @Test
    public void blockFromTheChatThenUnblockFromTheBlockListsProfile() {
        MainActivity w_main = loginToMain("sakura", "sakura1234");
        online();
        click(popup(w_main, "Liam"), R.id.propop_profile);
        MessageFragment w_chat = chatFromProfile(w_main, shown(w_main, ProfileFragment.class), "Liam");
        click(w_chat, R.id.msg_btn_block);
        // Blocking is confirmed in the local database under the blocked member's id, 1006.
        waitUntil(() -> app().getDbManager().isBlockUser(1006));

        click(w_main, R.id.menu_btn_block);
        View w_blocked = row(list(shown(w_main, BlockListFragment.class), R.id.gv_friend), R.id.gv_nick, "Liam");
        // Each request shows a loading dialog. Once the page after Liam's has come back empty, the list asks no more.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The number of loading dialogs shown so far is recorded. Two seconds later the count must
        // be unchanged, which shows the block list sent no further request.
        int w_asked = ShadowDialog.getShownDialogs().size();
        // The deadline is fixed in a local before the wait because the lambda can only read
        // effectively final values.
        long w_end = System.currentTimeMillis() + 2000;
        waitUntil(() -> System.currentTimeMillis() > w_end);
        assertEquals(w_asked, ShadowDialog.getShownDialogs().size());
        w_blocked.performClick();
        View w_header = row(list(shown(w_main, ProfileFragment.class), R.id.profile_lv_list), R.id.pro_txt_nickname, "Liam");
        // A blocked member's profile header hides its message button.
        assertEquals(View.GONE, view(w_header, R.id.pro_btn_msg).getVisibility());
        click(w_header, R.id.pro_btn_block);
        waitUntil(() -> !app().getDbManager().isBlockUser(1006));
    }
}
