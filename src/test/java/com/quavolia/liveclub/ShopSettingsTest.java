/*
 * Robolectric tests that check app behaviour both through the UI and directly on the backend.
 * server sends an "id/password/func/params" payload through api and reads one integer field from
 * the JSON answer, and hearts builds the getUserItem payload from a member's "id/password". The
 * outside world is replaced in-process: a bound billing service whose paid flag a test sets, a
 * contacts provider with fixed rows, and Robolectric shadows for SMS, notifications, dialogs and
 * web views. press finds a button's call in a page's HTML and invokes the matching JavaScript
 * interface method on the app's "Android" bridge by reflection.
 */
package com.quavolia.liveclub;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.vending.billing.PlayBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.quavolia.liveclub.ui.ChargeDirectActivity;
import com.quavolia.liveclub.ui.ImageViewActivity;
import com.quavolia.liveclub.ui.IntroActivity;
import com.quavolia.liveclub.ui.MainActivity;
import com.quavolia.liveclub.ui.SmsActivity;
import com.quavolia.liveclub.ui.WebViewActivity;
import com.quavolia.liveclub.ui.fragment.AdDialogFragment;
import com.quavolia.liveclub.ui.fragment.PaypalFragment;
import com.quavolia.liveclub.ui.fragment.ProfileReadFragment;
import com.quavolia.liveclub.ui.fragment.SettingsFragment;
import com.quavolia.liveclub.ui.fragment.ShopFragment;
import com.quavolia.liveclub.xmpp.XmppEndPointService;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 21-28: shop, cash-out, settings, SMS invite, drawer, push messages, install referrer, web pages. */
@RunWith(RobolectricTestRunner.class)
public class ShopSettingsTest extends Hosted {

    /** What the backend holds, asked as another client would: "id/password/func/params". */
    private static int server(String p_payload, String p_key) {
        try {
            return api(p_payload).getInt(p_key);
        } catch (JSONException e) {
            // A JSONException is wrapped in an AssertionError, so callers fail with the cause and
            // need no checked exception.
            throw new AssertionError(e);
        }
    }

    private static int hearts(String p_member) {
        // The regex copies the leading id into the parameters: "1005/pw" becomes
        // "1005/pw/getUserItem/1005", and the heartpoint field of the answer is returned.
        return server(p_member.replaceFirst("^(\\d+)/(.*)$", "$1/$2/getUserItem/$1"), "heartpoint");
    }

    /** Presses a button of the main screen and returns the screen it shows. */
    private static <T extends Fragment> T open(MainActivity p_main, int p_button, Class<T> p_class) {
        click(p_main, p_button);
        return shown(p_main, p_class);
    }

    private static String loaded(Activity p_web) {
        // Returns the last URL loaded into the activity's webview, as recorded by its shadow.
        return shadowOf((WebView) view(p_web, R.id.webview)).getLastLoadedUrl();
    }

    /** Signs up with password "pw" + id; returns the main screen. */
    private static MainActivity signUp(String p_id) {
        return signUpToMain(p_id, "pw" + p_id, R.id.category_02, "Newbie");
    }

    /** Runs the store's purchase screen that the shop opened and hands its answer back to the main screen. */
    private static Intent store(MainActivity p_main) {
        ShadowActivity w_store = shadowOf(next(PurchaseActivity.class));
        // The shop launches the purchase through an IntentSender, so the store's result is passed
        // back under the request code of the last IntentSender request.
        shadowOf(p_main).callOnActivityResult(shadowOf(p_main).getLastIntentSenderRequest().requestCode, w_store.getResultCode(), w_store.getResultIntent());
        // The result intent is returned so a caller can inspect it or replay it.
        return w_store.getResultIntent();
    }

    @Test
    public void theShopShowsBalancesSellsHeartsOnlyWhenPaidAndTurnsCoinsIntoHearts() {
        MainActivity w_main = loginToMain("emma", "emma1234");
        // Binding the store's billing intent to an in-process PlayBillingService makes the shop
        // talk to that service.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PlayBillingService"), new PlayBillingService(app()));
        ShopFragment w_shop = open(w_main, R.id.main_btn_btm_shop, ShopFragment.class);
        int w_hearts = hearts("1005/emma1234");
        TextView w_shown = (TextView) view(w_shop, R.id.shop_txt_heart);
        // The shop shows the balance with grouping separators, for example 12345 as "12,345".
        waitUntil(() -> String.format("%,d", w_hearts).equals(w_shown.getText().toString()));
        assertEquals(View.GONE, view(w_shop, R.id.shop_ll_free_self).getVisibility());

        click(w_shop, R.id.shop_ll_51);
        // An unpaid purchase returns no INAPP_PURCHASE_DATA, and the server balance stays the
        // same.
        assertFalse(store(w_main).hasExtra("INAPP_PURCHASE_DATA"));
        assertEquals(w_hearts, hearts("1005/emma1234"));
        // The paid flag is static, so it is reset in finally; otherwise a failed assertion would
        // leave it on for later tests.
        PlayBillingService.setPaid(true);
        try {
            click(w_shop, R.id.shop_ll_51);
            Intent w_paid = store(w_main);
            waitForToast(app().getString(R.string.shop_ok_heart, 51));
            assertEquals(w_hearts + 51, hearts("1005/emma1234"));
            // Replaying the same paid answer gives the restart error toast and credits nothing a
            // second time.
            shadowOf(w_main).callOnActivityResult(ShopFragment.INAPP_PROCESS, Activity.RESULT_OK, w_paid);
            waitForToast(R.string.shop_err_restart);
            assertEquals(w_hearts + 51, hearts("1005/emma1234"));
            // A purchase whose answer never reached the app is credited when the shop opens again.
            click(w_shop, R.id.shop_ll_104);
            next(PurchaseActivity.class);
            w_shop = open(w_main, R.id.main_btn_btm_shop, ShopFragment.class);
            // The total must include both purchases, for example a start of 200 gives 355.
            waitUntil(() -> app().getMe().Heart == w_hearts + 51 + 104);
        } finally {
            PlayBillingService.setPaid(false);
        }

        int w_coins = app().getMe().Coin;
        click(w_shop, R.id.shop_ll_coin100);
        click(dialog(w_main, "Yes or No Dialog"), R.id.dil_yn_yes);
        waitForToast(R.string.shop_ok_coin);
        // Buying hearts with 100 coins lowers the server's coin balance by exactly 100.
        assertEquals(w_coins - 100, server("1005/emma1234/getUserItem/1005", "coin"));
        click(w_shop, R.id.shop_ll_coin10000);
        click(dialog(w_main, "Yes or No Dialog"), R.id.dil_yn_yes);
        // The 10000-coin purchase ends with the server_error_10026 toast instead of a success.
        waitForToast(R.string.server_error_10026);
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void inKoreaTheShopOffersFreeHeartsMobilePayAndADirectCharge() {
        MainActivity w_main = loginToMain("mina", "mina1234");
        ShopFragment w_shop = open(w_main, R.id.main_btn_btm_shop, ShopFragment.class);
        // Under the ko-rKR qualifier the shop shows its direct-charge row, which stays hidden in
        // the default-locale test above.
        waitUntil(() -> view(w_shop, R.id.shop_ll_directcharge).getVisibility() == View.VISIBLE);
        click(w_shop, R.id.shop_ll_free_linkprice);
        assertEquals("No offers available.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(w_shop, R.id.shop_ll_free_self);
        assertEquals(ApplicationSetting.URL + "/index.php/web/reward/1001", loaded(next(WebViewActivity.class)));
        click(w_shop, R.id.shop_ll_mobile);
        assertEquals(ApplicationSetting.URL + "/index.php/web/pay/1001/1", loaded(next(WebViewActivity.class)));

        click(w_shop, R.id.shop_ll_directcharge);
        ChargeDirectActivity w_charge = next(ChargeDirectActivity.class);
        type(w_charge, R.id.cd_name, "김민아");
        type(w_charge, R.id.cd_phone, "0101234567");
        ((Spinner) view(w_charge, R.id.cd_spin_money)).setSelection(2);
        click(w_charge, R.id.cd_btn_ok);
        // A ten-digit phone number is refused with this Korean toast, and the eleven-digit number
        // below is accepted.
        waitForToast("전화번호를 정확히 적어주세요.");
        type(w_charge, R.id.cd_phone, "01012345678");
        click(w_charge, R.id.cd_btn_ok);
        String w_msg = text(dialog(w_charge, "Ok Dialog"), R.id.dil_ok_txt);
        // The confirmation must contain the amount chosen at spinner index 2, 12000, and the name
        // that was typed.
        assertTrue(w_msg, w_msg.contains("12000 by 김민아"));
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void cashOutByBankThenPaypalChecksItsFieldsAndCoins() throws Exception {
        ActivityController<MainActivity> w_screen = loginToMainScreen("thandi", "thandi1234");
        int w_coins = app().getMe().Coin;
        PaypalFragment w_out = open(w_screen.get(), R.id.main_btn_btm_refund, PaypalFragment.class);
        type(w_out, R.id.refund_et_bank, "Hana Bank");
        type(w_out, R.id.refund_et_account, "123-456-7890");
        type(w_out, R.id.refund_et_name, "Thandi");
        click(w_out, R.id.refund_btn_send);
        // the device turns while the answer is on its way
        for (int i = 0; server("1007/thandi1234/getUserItem/1007", "coin") != w_coins - 1500; i++) {
            assertTrue(i < 200);
            Thread.sleep(50);
        }
        Thread.sleep(300);
        w_screen.recreate();
        waitForToast(R.string.refund_ok);
        // The cash-out screen is reopened on the rebuilt activity, since the earlier fragment
        // belongs to the old one.
        w_out = open(w_screen.get(), R.id.main_btn_btm_refund, PaypalFragment.class);

        click(w_out, R.id.refund_tab_paypal);
        click(w_out, R.id.refund_btn_send);
        // Sending with no PayPal id gives the no-id toast; with an id and an email the next send
        // gives the no-coin toast.
        waitForToast(R.string.refund_no_id);
        type(w_out, R.id.refund_payid, "thandi.pay");
        type(w_out, R.id.refund_email, "thandi@mail.example");
        click(w_out, R.id.refund_btn_send);
        waitForToast(R.string.refund_no_coin);
        click(w_out, R.id.refund_tab_store);
        assertEquals(ApplicationSetting.URL + "/index.php/web/store/1007", shadowOf((WebView) view(w_out, R.id.refund_webview)).getLastLoadedUrl());
    }

    @Test
    public void settingsSwitchVideoSoundAndNoticesSetQuietHoursShowTheTermsAndUnregister() throws Exception {
        String w_id = "quiet" + System.nanoTime();
        MainActivity w_main = signUp(w_id);
        // Payload for reading this member's own record with getUserInfo, used for the videostate
        // and status checks.
        String w_me = app().getMe().UserId + "/pw" + w_id + "/getUserInfo/" + app().getMe().UserId;
        XmppEndPointService w_service = online();
        SettingsFragment w_set = open(w_main, R.id.menu_btn_setting, SettingsFragment.class);
        click(w_set, R.id.setting_btn_video);
        waitUntil(() -> server(w_me, "videostate") == 0);
        click(w_set, R.id.setting_btn_sound);
        click(w_set, R.id.setting_btn_vibration);
        click(w_set, R.id.setting_btn_comment);
        SharedPreferences w_sp = app().getSharedPreferences("UserInfo", 0);
        // Each key defaults to 1, so "0000" proves all four settings were written as 0; a missing
        // key would show as 1.
        assertEquals("0000", "" + w_sp.getInt("VideoState", 1) + w_sp.getInt("NotiSound", 1) + w_sp.getInt("NotiVibration", 1) + w_sp.getInt("PostCommentNoti", 1));

        // Quiet hours: calls ring in the background only from start to end, here two and three hours ahead.
        int w_hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        for (int i = 0; i < 2; i++) {
            // The loop sets the start at the hour two ahead and the end at three ahead, wrapping
            // at 24. For example, at hour 23 the start is 1 and the end is 2.
            click(w_set, i == 0 ? R.id.setting_btn_time_start : R.id.setting_btn_time_end);
            Fragment w_time = dialog(w_main, "Time Settings Dialog");
            ((TimePicker) view(w_time, R.id.set_timepicker)).setCurrentHour((w_hour + 2 + i) % 24);
            ((TimePicker) view(w_time, R.id.set_timepicker)).setCurrentMinute(0);
            click(w_time, R.id.set_btn_ok);
            // Idling the main looper lets the dialog's OK handler run before the next dialog is
            // opened.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals((w_hour + 3) % 24, w_sp.getInt("timeE_h", 23));
        // The current hour lies before the quiet window, so the service's getAlram reports false.
        assertFalse(w_service.getAlram());

        click(w_set, R.id.setting_terms);
        // fetch reads the page from the backend so that its content, not just its URL, is checked.
        assertTrue(fetch(loaded(next(WebViewActivity.class))).contains("Terms of Service"));
        click(w_set, R.id.setting_privacy);
        assertTrue(fetch(loaded(next(WebViewActivity.class))).contains("Privacy Policy"));

        click(w_set, R.id.setting_unregister);
        click(dialog(w_main, "Yes or No Dialog"), R.id.dil_yn_yes);
        waitForToast(R.string.setting_unregist_ok);
        // Unregistering finishes the activity, stops the XMPP service, clears the stored password
        // to "" and sets the server's status field to 2.
        assertTrue(w_main.isFinishing());
        assertEquals(XmppEndPointService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals("", w_sp.getString("Pw", null));
        assertEquals(2, server(w_me, "status"));
    }

    @Test
    public void theQuietHoursAndUnregisterDialogsStillAnswerAfterTheDeviceTurns() {
        ActivityController<MainActivity> w_main = loginToMainScreen("john", "john1234");
        click(open(w_main.get(), R.id.menu_btn_setting, SettingsFragment.class), R.id.setting_btn_time_end);
        dialog(w_main.get(), "Time Settings Dialog");
        // The dialog is found in the first instance, then again in the rebuilt one, whose answer
        // is what gets saved.
        Fragment w_time = dialog(w_main.recreate().get(), "Time Settings Dialog");
        ((TimePicker) view(w_time, R.id.set_timepicker)).setCurrentHour(5);
        click(w_time, R.id.set_btn_ok);
        assertEquals(5, app().getSharedPreferences("UserInfo", 0).getInt("timeE_h", 23));

        click(open(w_main.get(), R.id.menu_btn_setting, SettingsFragment.class), R.id.setting_unregister);
        dialog(w_main.get(), "Yes or No Dialog");
        Fragment w_ask = dialog(w_main.recreate().get(), "Yes or No Dialog");
        assertEquals(app().getString(R.string.setting_unregist_title), text(w_ask, R.id.dil_yn_title));
        // The rebuilt unregister dialog shows its title and is answered with no, so the account
        // stays registered.
        click(w_ask, R.id.dil_yn_no);
    }

    @Test
    public void theInstallReferrerIsSentWithTheSignUp() {
        int w_hearts = hearts("1008/pierre1234");
        // As the app's own share link gives it: referrer=user%23<id>%23
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "user#1008#"));
        // Idling delivers the broadcast, which the receiver parses into a referrer class and id.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("user 1008", app().getReferrerClass() + " " + app().getReferrerId());
        assertEquals("install referrer: user#1008#", ShadowLog.getLogsForTag("IgawReceiver").get(0).msg);
        signUp("invited" + System.nanoTime());
        // A sign-up that carries this referrer credits the referring member with 50 hearts.
        assertEquals(w_hearts + 50, hearts("1008/pierre1234"));
    }

    /** The phone's contacts. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri p_uri, String[] p_columns, String p_where, String[] p_args, String p_order) {
            // Whatever the query, the same two rows are returned, so the SMS list always has
            // exactly two contacts; the other methods do nothing.
            MatrixCursor w_rows = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            w_rows.addRow(new Object[]{"Mom", "+82 10-5555-0101"});
            w_rows.addRow(new Object[]{"Jae", "010-7777-0202"});
            return w_rows;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri p_uri) { return null; }
        public Uri insert(Uri p_uri, ContentValues p_values) { return null; }
        public int delete(Uri p_uri, String p_where, String[] p_args) { return 0; }
        public int update(Uri p_uri, ContentValues p_values, String p_where, String[] p_args) { return 0; }
    }

    @Test
    public void membersInviteTheirContactsBySms() {
        // Registering the provider under the contacts authority makes the app's contact query
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MainActivity w_main = loginToMain("john", "john1234");
        click(w_main, R.id.menu_btn_share);
        ActivityController<SmsActivity> w_screen = nextController(SmsActivity.class);
        ListView w_list = (ListView) view(w_screen.get(), R.id.sms_list);
        waitUntil(() -> w_list.getChildCount() == 2);
        assertEquals("Jae", text(w_list.getChildAt(1), R.id.sms_txt_name));
        ShadowSmsManager w_sms = shadowOf(SmsManager.getDefault());
        click(w_list.getChildAt(1), R.id.sms_btn_send);
        waitUntil(() -> w_sms.getLastSentTextMessageParams() != null);
        // The first send's record is cleared, so the checks below can only pass on the second send
        // to the same row.
        w_sms.clearLastSentTextMessageParams();
        click(w_list.getChildAt(1), R.id.sms_btn_send);
        waitUntil(() -> w_sms.getLastSentTextMessageParams() != null);
        assertEquals("010-7777-0202", w_sms.getLastSentTextMessageParams().getDestinationAddress());
        // The first argument is the failure message, and the pattern requires the share link to
        // end in digits.
        assertTrue(w_sms.getLastSentTextMessageParams().getText(), w_sms.getLastSentTextMessageParams().getText()
                .matches("John invites you to video chat on LiveClub!\\nhttp://share.example/\\?q=1002k\\d+"));
        // Two sends report through one receiver, which ends with the screen.
        assertEquals(1, shadowOf(app()).getReceiversForIntent(new Intent("SMS_SENT")).size());
        w_screen.pause().stop().destroy();
        // Destroying the screen leaves no receiver for SMS_SENT.
        assertEquals(0, shadowOf(app()).getReceiversForIntent(new Intent("SMS_SENT")).size());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void theDrawerTogglesVideoSoundAndVibrationShowsBalancesAndItsAdLeadsToTheCashOutStore() {
        ActivityController<MainActivity> w_screen = loginToMainScreen("sakura", "sakura1234");
        MainActivity w_main = w_screen.get();
        // The first press turns video to 0 on the server and the second back to 1. The drawer is
        // closed before each check.
        for (int w_state : new int[]{0, 1}) {
            openDrawer(w_main, R.id.main_img_blank, Gravity.LEFT);
            assertEquals(String.format("%,d", hearts("1003/sakura1234")), text(w_main, R.id.menu_txt_heart));
            click(w_main, R.id.menu_btn_video);
            drawer(w_main, Gravity.LEFT, false);
            assertEquals(w_state, server("1003/sakura1234/getUserInfo/1003", "videostate"));
        }
        click(w_main, R.id.msgulist_btn_sound);
        click(w_main, R.id.msgulist_btn_vibration);
        SharedPreferences w_sp = app().getSharedPreferences("UserInfo", 0);
        // The message list's sound and vibration buttons both write 0, with 1 as the default when
        // a key is missing.
        assertEquals("00", "" + w_sp.getInt("NotiSound", 1) + w_sp.getInt("NotiVibration", 1));

        // the device turns with the ad shown: each ad dialog, the rebuilt one too, leads to the store
        w_main = w_screen.recreate().get();
        // The fragment list is copied before iterating because clicking an ad changes the
        // fragments the manager holds.
        for (Fragment w_ad : new ArrayList<>(w_main.getSupportFragmentManager().getFragments()))
            if (w_ad instanceof AdDialogFragment)
                click(w_ad, R.id.dil_ad_imgad);
        PaypalFragment w_out = shown(w_main, PaypalFragment.class);
        assertEquals(ApplicationSetting.URL + "/index.php/web/store/1003", shadowOf((WebView) view(w_out, R.id.refund_webview)).getLastLoadedUrl());
    }

    /** GCM delivers a message: its broadcast reaches the app's receiver, which starts GCMIntentService with it. */
    private static void push(String p_message) {
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName()).putExtra("message", p_message));
        shadowOf(Looper.getMainLooper()).idle();
        // Started services whose action is not the GCM receive intent are skipped until the
        // receiver's start is found.
        Intent w_start;
        do
            w_start = nextService(GCMIntentService.class);
        while (!"com.google.android.c2dm.intent.RECEIVE".equals(w_start.getAction()));
        // The service is built with that intent and handles it at once, on the test's thread.
        Robolectric.buildIntentService(GCMIntentService.class, w_start).create().handleIntent();
    }

    @Test
    public void pushMessagesShowANoticeOpenTheCommentedPostWithItsPictureAndEndTheApp() throws Exception {
        ShadowNotificationManager w_notes = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        // A comment's push that starts the app arrives before the XMPP server's address is known; its notice opens the app.
        assertEquals(null, app().getXmppEndPoint());
        Robolectric.buildIntentService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "{\"type\":3,\"message\":\"New comment\",\"postno\":1}")).create().handleIntent();
        // With no XMPP address known yet, the notice's content intent opens IntroActivity.
        assertEquals(IntroActivity.class.getName(), shadowOf(w_notes.getNotification(GCMIntentService.GCM_NOTIFICATION_ID).contentIntent).getSavedIntent().getComponent().getClassName());
        ActivityController<MainActivity> w_running = loginToMainScreen("mina", "mina1234");
        push("{\"type\":1,\"message\":\"Servers restart at 2:00\",\"ticker\":\"Notice\",\"title\":\"LiveClub notice\"}");
        assertEquals("Servers restart at 2:00", shadowOf(w_notes.getNotification(GCMIntentService.GCM_NOTIFICATION_ID)).getContentText());

        push("{\"type\":3,\"message\":\"New comment\",\"postno\":1}");
        Notification w_note = w_notes.getNotification(GCMIntentService.GCM_NOTIFICATION_ID);
        assertEquals(app().getString(R.string.noti_postcomment), shadowOf(w_note).getContentText());
        // The notice's flags (CLEAR_TOP | SINGLE_TOP) hand its intent to the running main screen.
        MainActivity w_main = w_running.newIntent(shadowOf(w_note.contentIntent).getSavedIntent()).get();
        ProfileReadFragment w_read = shown(w_main, ProfileReadFragment.class);
        // Idling lets the post screen finish loading before its picture is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        click(w_read, R.id.profile_read_img);
        String w_viewer = loaded(next(ImageViewActivity.class));
        assertEquals(ApplicationSetting.URL + "/imageview/imageviewer.php?url=" + ApplicationSetting.URL.substring(7) + "/files/p1.png", w_viewer);
        assertTrue(fetch(w_viewer).contains("<img style=\"max-width:100%\" src=\"" + ApplicationSetting.URL + "/files/p1.png\">"));

        push("{\"type\":9,\"message\":\"\"}");
        // A type 9 push makes the running main activity finish.
        assertTrue(w_main.isFinishing());
    }

    /** The page a web view shows, as the backend serves it. */
    private static String page(WebView p_web) throws Exception {
        return fetch(shadowOf(p_web).getLastLoadedUrl());
    }

    /** Presses the page's button that calls this method of the app's "Android" bridge, as the page's script would. */
    private static void press(WebView p_web, String p_page, String p_call) throws Exception {
        // Finds the first "window.Android.<call>(...)" in the page. The single-quoted arguments
        // are then collected, so "window.Android.CheckApp('7', 'x')" gives ["7", "x"].
        Matcher w_button = Pattern.compile("window\\.Android\\." + p_call + "\\(([^)]*)\\)").matcher(p_page);
        assertTrue(p_call, w_button.find());
        List<String> w_args = new ArrayList<>();
        for (Matcher w_arg = Pattern.compile("'([^']*)'").matcher(w_button.group(1)); w_arg.find(); )
            w_args.add(w_arg.group(1));
        Object w_bridge = shadowOf(p_web).getJavascriptInterface("Android");
        // Only a public method with the same name, the same argument count and
        // @JavascriptInterface is called. All arguments are passed as strings, and the looper is
        // idled so posted UI work runs.
        for (Method w_method : w_bridge.getClass().getMethods())
            if (w_method.getName().equals(p_call) && w_method.getParameterCount() == w_args.size() && w_method.isAnnotationPresent(JavascriptInterface.class)) {
                w_method.invoke(w_bridge, w_args.toArray());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        // Reached when no bridge method fits the call found in the page.
        throw new AssertionError("the bridge has no " + p_call);
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void theStorePayAndRewardPagesCallTheAppThroughItsBridge() throws Exception {
        MainActivity w_main = loginToMain("mina", "mina1234");
        PaypalFragment w_out = open(w_main, R.id.main_btn_btm_refund, PaypalFragment.class);
        click(w_out, R.id.refund_tab_store);
        WebView w_web = (WebView) view(w_out, R.id.refund_webview);
        String w_page = page(w_web);
        press(w_web, w_page, "MsgToast");
        waitForToast("PayPal payments are not available on this server");
        press(w_web, w_page, "webViewCall");
        WebViewActivity w_pay = next(WebViewActivity.class);
        assertEquals(ApplicationSetting.URL + "/index.php/web/pay/1001/1", loaded(w_pay));
        w_web = (WebView) view(w_pay, R.id.webview);
        w_page = page(w_web);
        press(w_web, w_page, "MsgToast");
        waitForToast("Payment request sent");
        press(w_web, w_page, "appclose");
        assertTrue(w_pay.isFinishing());
        // A link to another site opens in the browser, not under the bridge.
        shadowOf(w_web).getWebViewClient().shouldOverrideUrlLoading(w_web, "https://www.example.org/");
        assertEquals("https://www.example.org/", shadowOf(app()).getNextStartedActivity().getDataString());
        // The web view stays on the pay page after the outside link.
        assertEquals(ApplicationSetting.URL + "/index.php/web/pay/1001/1", shadowOf(w_web).getLastLoadedUrl());

        click(open(w_main, R.id.main_btn_btm_shop, ShopFragment.class), R.id.shop_ll_free_self);
        w_web = (WebView) view(next(WebViewActivity.class), R.id.webview);
        w_page = page(w_web);
        press(w_web, w_page, "InstallApp");
        assertEquals("market://details?id=com.example.partner", shadowOf(app()).getNextStartedActivity().getDataString());
        // InstallApp answers back into the page by loading a javascript: URL that calls
        // getInstallApp; CheckApp does the same with getCheckApp.
        assertEquals("javascript:getInstallApp('1', '1')", shadowOf(w_web).getLastLoadedUrl());
        press(w_web, w_page, "CheckApp");
        assertEquals("javascript:getCheckApp('1001')", shadowOf(w_web).getLastLoadedUrl());
        // The page must define both callbacks that the bridge calls back into.
        assertTrue(w_page.contains("function getInstallApp(p_state, p_adId)") && w_page.contains("function getCheckApp(p_code)"));
    }
}
