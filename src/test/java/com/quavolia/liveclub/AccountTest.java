package com.quavolia.liveclub;

import android.widget.GridView;
import android.widget.TextView;

import android.content.Intent;

import com.facebook.AccessToken;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Hosted {
    @Test
    public void aGuestBrowsesMembersAndIsAskedToLogIn() {
        GuideActivity w_guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        click(w_guide, R.id.guide_btn_start);
        FirstListActivity w_list = next(FirstListActivity.class);
        GridView w_grid = ((PullToRefreshGridView) view(w_list, R.id.gv_main0)).getRefreshableView();
        waitUntil(() -> w_grid.getChildCount() > 0);
        assertTrue(((TextView) view(w_grid.getChildAt(0), R.id.gv_nick)).getText().length() > 0);
        w_grid.getChildAt(0).performClick();
        waitUntil(() -> w_list.getSupportFragmentManager().findFragmentByTag("Yes or No Dialog") != null);
        click(dialog(w_list, "Yes or No Dialog"), R.id.dil_yn_yes);
        next(LoginActivity.class);
    }

    @Test
    public void signUpWithIdAndPasswordThenTheProfile() {
        waitUntil(() -> app().getXmppEndPoint() != null);
        LoginActivity w_login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(w_login, R.id.login_btn_open_signup);
        type(w_login, R.id.login_et_idsg, "");
        click(w_login, R.id.login_btn_signup);
        waitForToast(R.string.login_no_id);
        String w_id = "new" + System.nanoTime();
        type(w_login, R.id.login_et_idsg, w_id);
        type(w_login, R.id.login_et_pwsg1, "secret1");
        type(w_login, R.id.login_et_pwsg2, "secret2");
        click(w_login, R.id.login_btn_signup);
        waitForToast(R.string.login_no_repw);
        type(w_login, R.id.login_et_pwsg2, "secret1");
        click(w_login, R.id.login_btn_signup);

        CategoryActivity w_category = next(CategoryActivity.class);
        assertEquals(2, w_category.getIntent().getIntExtra("movefreg", 0));
        click(w_category, R.id.category_02);
        MainActivity w_main = next(MainActivity.class);
        ProfileEditFragment w_edit = shown(w_main, ProfileEditFragment.class);
        click(w_edit, R.id.proed_img_user);
        pickPhoto(w_main, dialog(w_main, "Choice of Gallery or Camera"));
        type(w_edit, R.id.proed_et_nick, "Newcomer");
        click(w_edit, R.id.proed_btn_ok);

        waitUntil(() -> "Newcomer".equals(app().getMe().NickName));
        assertTrue(app().getMe().ImageUrl, app().getMe().ImageUrl.startsWith(ApplicationSetting.URL + "/upload/"));
        assertEquals(2, app().getMe().Category);
        shown(w_main, MainFragment.class);
        Intent w_service;
        do
            w_service = shadowOf(app()).getNextStartedService();
        while (!XmppEndPointService.class.getName().equals(w_service.getComponent().getClassName()));
    }

    @Test
    public void loginWithIdAndPasswordLoadsTheFriendAndBlockLists() {
        waitUntil(() -> app().getXmppEndPoint() != null);
        LoginActivity w_login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(w_login, R.id.login_btn_open_login);
        type(w_login, R.id.login_et_id, "pierre");
        type(w_login, R.id.login_et_pw, "");
        click(w_login, R.id.login_btn_login);
        waitForToast(R.string.login_no_pw);
        type(w_login, R.id.login_et_pw, "pierre1234");
        click(w_login, R.id.login_btn_login);
        click(next(CategoryActivity.class), R.id.category_01);
        next(MainActivity.class);
        assertEquals(1008, app().getMe().UserId);
        waitUntil(() -> app().getDbManager().isBlockUser(1004));
        assertEquals(1, app().getDbManager().isFriendUser(1005));
    }

    @Test
    public void aNewFacebookUserIsSignedUp() {
        waitUntil(() -> app().getXmppEndPoint() != null);
        Robolectric.buildActivity(LoginActivity.class).setup();
        AccessToken.setCurrentAccessToken(new AccessToken("token", "fb" + System.nanoTime()));
        CategoryActivity w_category = next(CategoryActivity.class);
        assertEquals(2, w_category.getIntent().getIntExtra("movefreg", 0));
        assertEquals("facebook", app().getSharedPreferences("UserInfo", 0).getString("Signup", ""));
    }

    @Test
    public void pickingACategoryOpensTheMainScreen() {
        MainActivity w_main = loginToMain("emma", "emma1234");
        shown(w_main, MainFragment.class);
        assertEquals(1, app().getMe().Category);
        CategoryActivity w_category = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        TextView w_count = (TextView) view(w_category, R.id.category_txt_friend_02);
        waitUntil(() -> Integer.parseInt(w_count.getText().toString()) >= 2);
        click(w_category, R.id.category_07);
        next(MainActivity.class);
        assertEquals(7, app().getMe().Category);
        w_category.onBackPressed();
        dialog(w_category, "Termination Dialog");
    }
}
