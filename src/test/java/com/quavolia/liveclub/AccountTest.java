/*
 * Runs the account screens end to end under Robolectric: browsing as a guest, signing up with an
 * id or with Facebook, logging in, and choosing a category. Each test starts a screen, taps its
 * views and then follows the screens or services it starts. The app's backend replies arrive after
 * the click, so tests wait on a condition or a toast instead of asserting at once. Results are
 * read from the app's current member, its preferences and its local database.
 */
package com.quavolia.liveclub;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.quavolia.liveclub.ui.CategoryActivity;
import com.quavolia.liveclub.ui.FirstListActivity;
import com.quavolia.liveclub.ui.GuideActivity;
import com.quavolia.liveclub.ui.LoginActivity;
import com.quavolia.liveclub.ui.MainActivity;
import com.quavolia.liveclub.ui.fragment.MainFragment;
import com.quavolia.liveclub.ui.fragment.ProfileEditFragment;
import com.quavolia.liveclub.xmpp.XmppEndPointService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Hosted {
    @Test
    public void aGuestBrowsesMembersAndIsAskedToLogIn() {
        GuideActivity w_guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Tapping start on the guide screen takes a guest straight to the member list.
        click(w_guide, R.id.guide_btn_start);
        FirstListActivity w_list = next(FirstListActivity.class);
        GridView w_grid = list(w_list, R.id.gv_main0);
        // Members load after the screen opens, so the first cell is read only once the grid has
        // children.
        waitUntil(() -> w_grid.getChildCount() > 0);
        assertTrue(text(w_grid.getChildAt(0), R.id.gv_nick).length() > 0);
        // Men in Africa: no one, and the grid gives way to its "no member" text.
        ((Spinner) view(w_list, R.id.spinner_sex0)).setSelection(1, false);
        ((Spinner) view(w_list, R.id.spinner_local0)).setSelection(6, false);
        // The wait checks two things: that the app stored the new region index 6 in sortLocal, and
        // that the empty result hid the grid.
        waitUntil(() -> app().sortLocal == 6 && w_grid.getVisibility() == View.GONE);
        ((Spinner) view(w_list, R.id.spinner_local0)).setSelection(0, false);
        // Region index 0 must bring back a visible, filled grid, because the next step taps its
        // first cell.
        waitUntil(() -> w_grid.getVisibility() == View.VISIBLE && w_grid.getChildCount() > 0);
        w_grid.getChildAt(0).performClick();
        // A guest who taps a member is asked through the yes/no dialog, and yes must lead to the
        // login screen.
        click(dialog(w_list, "Yes or No Dialog"), R.id.dil_yn_yes);
        next(LoginActivity.class);
    }

    @Test
    public void signUpWithIdAndPasswordThenTheProfile() {
        ActivityController<LoginActivity> w_controller = loginScreen();
        LoginActivity w_login = w_controller.get();
        click(w_login, R.id.login_btn_open_signup);
        // An empty id has to be refused with login_no_id before the passwords are looked at.
        type(w_login, R.id.login_et_idsg, "");
        click(w_login, R.id.login_btn_signup);
        waitForToast(R.string.login_no_id);
        // nanoTime makes the id new on every run, so the backend always sees a fresh account.
        String w_id = "new" + System.nanoTime();
        type(w_login, R.id.login_et_idsg, w_id);
        type(w_login, R.id.login_et_pwsg1, "secret1");
        type(w_login, R.id.login_et_pwsg2, "secret2");
        click(w_login, R.id.login_btn_signup);
        // Passwords that differ are refused with login_no_repw, and typing a matching one lets
        // sign-up go on.
        waitForToast(R.string.login_no_repw);
        type(w_login, R.id.login_et_pwsg2, "secret1");
        click(w_login, R.id.login_btn_signup);

        CategoryActivity w_category = category(w_controller);
        // A fresh sign-up reaches the category screen with movefreg 2. After a category is chosen,
        // the main screen then shows the profile editor.
        assertEquals(2, w_category.getIntent().getIntExtra("movefreg", 0));
        click(w_category, R.id.category_02);
        MainActivity w_main = next(MainActivity.class);
        ProfileEditFragment w_edit = shown(w_main, ProfileEditFragment.class);
        click(w_edit, R.id.proed_img_user);
        // The picture is chosen through the gallery-or-camera dialog before the nickname is typed
        // and OK is pressed.
        pickPhoto(w_main, dialog(w_main, "Choice of Gallery or Camera"));
        type(w_edit, R.id.proed_et_nick, "Newcomer");
        click(w_edit, R.id.proed_btn_ok);

        // The save is finished once the app's member carries the new nickname. Its image must lie
        // under the backend's upload path, and its category must be the 2 chosen above.
        waitUntil(() -> "Newcomer".equals(app().getMe().NickName));
        assertTrue(app().getMe().ImageUrl, app().getMe().ImageUrl.startsWith(ApplicationSetting.URL + "/upload/"));
        assertEquals(2, app().getMe().Category);
        shown(w_main, MainFragment.class);
        // Completing the profile starts the XMPP service.
        nextService(XmppEndPointService.class);
    }

    @Test
    public void loginWithIdAndPasswordLoadsTheFriendAndBlockLists() {
        ActivityController<LoginActivity> w_controller = loginScreen();
        LoginActivity w_login = w_controller.get();
        click(w_login, R.id.login_btn_open_login);
        type(w_login, R.id.login_et_id, "pierre");
        type(w_login, R.id.login_et_pw, "");
        click(w_login, R.id.login_btn_login);
        // A missing password is caught with login_no_pw while the id is filled in.
        waitForToast(R.string.login_no_pw);
        type(w_login, R.id.login_et_pw, "pierre1234");
        click(w_login, R.id.login_btn_login);
        click(category(w_controller), R.id.category_01);
        next(MainActivity.class);
        // The backend knows this login as member 1008. Its block and friend lists must reach the
        // local database: 1004 as blocked, and isFriendUser giving 1 for 1005.
        assertEquals(1008, app().getMe().UserId);
        waitUntil(() -> app().getDbManager().isBlockUser(1004));
        assertEquals(1, app().getDbManager().isFriendUser(1005));
    }

    /** Taps the login panel's Facebook button and signs in to Facebook with that account id; returns the screen the app opens. */
    static CategoryActivity facebookLogin(String p_facebookId) {
        // The Facebook button is the first child of login_ll_fblogin.
        ActivityController<LoginActivity> w_login = loginScreen();
        ((ViewGroup) view(w_login.get(), R.id.login_ll_fblogin)).getChildAt(0).performClick();
        // The Facebook screen's panel holds an account-id field as its first child and a confirm
        // button as its second. Confirming must finish that screen.
        ActivityController<FacebookActivity> w_facebook = nextController(FacebookActivity.class);
        ViewGroup w_panel = (ViewGroup) ((ViewGroup) w_facebook.get().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) w_panel.getChildAt(0)).setText(p_facebookId);
        w_panel.getChildAt(1).performClick();
        assertTrue(w_facebook.get().isFinishing());
        ShadowActivity w_answer = shadowOf(w_facebook.get());
        // The finished screen's result code and data are handed back to the login screen together
        // with the intent it was started with, as the system would do on return.
        shadowOf(w_login.get()).receiveResult(w_facebook.getIntent(), w_answer.getResultCode(), w_answer.getResultIntent());
        return category(w_login);
    }

    @Test
    public void facebookLoginSignsInAKnownAccountAndSignsUpANewOne() {
        // A known Facebook account comes back with movefreg 0, while a new one (below) gets 2, as
        // an id sign-up does.
        assertEquals(0, facebookLogin("100004321").getIntent().getIntExtra("movefreg", 0));
        assertEquals("Sofia", app().getMe().NickName);
        // The way the member signed up is kept as "Signup" in the UserInfo preferences.
        assertEquals("facebook", app().getSharedPreferences("UserInfo", 0).getString("Signup", ""));
        // A logout of the Facebook account leaves the login screen as it is.
        ActivityController<LoginActivity> w_login = loginScreen();
        AccessToken.setCurrentAccessToken(null);
        // The token change reaches listeners through the main looper, so the looper is idled
        // before the panel is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(w_login.get(), R.id.login_ll_fblogin).getVisibility());
        // This login screen is torn down before the next Facebook login builds its own.
        w_login.pause().stop().destroy();

        assertEquals(2, facebookLogin("fb" + System.nanoTime()).getIntent().getIntExtra("movefreg", 0));
    }

    @Test
    public void pickingACategoryOpensTheMainScreen() {
        MainActivity w_main = loginToMain("emma", "emma1234");
        shown(w_main, MainFragment.class);
        assertEquals(1, app().getMe().Category);
        ActivityController<CategoryActivity> w_screen = Robolectric.buildActivity(CategoryActivity.class).setup();
        CategoryActivity w_category = w_screen.get();
        // The friend count under category 02 loads later and must parse as a number of at least 2.
        waitUntil(() -> Integer.parseInt(text(w_category, R.id.category_txt_friend_02)) >= 2);
        click(w_category, R.id.category_07);
        next(MainActivity.class);
        assertEquals(7, app().getMe().Category);
        // Going back from the category screen asks through the termination dialog.
        w_category.onBackPressed();
        dialog(w_category, "Termination Dialog");
        // the device turns: the rebuilt dialog still leaves the app
        click(dialog(w_screen.recreate().get(), "Termination Dialog"), R.id.dil_end_end);
        assertTrue(w_screen.get().isFinishing());
    }
}
