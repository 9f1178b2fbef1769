package com.quavolia.liveclub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.ui.CategoryActivity;
import com.quavolia.liveclub.ui.IntroActivity;
import com.quavolia.liveclub.ui.LoginActivity;
import com.quavolia.liveclub.ui.MainActivity;
import com.quavolia.liveclub.ui.fragment.MainFragment;
import com.quavolia.liveclub.ui.fragment.ProfileEditFragment;
import com.quavolia.liveclub.xmpp.XmppEndPointService;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app the way a device does, against the stand-ins: Prosody and the backend, started once per JVM. */
public abstract class Hosted {
    private static BackendServer s_backend;

    @BeforeClass
    public static void startServers() throws Exception {
        // @BeforeClass runs for every test class; the backend field being set means the servers of
        // this JVM already run.
        if (s_backend != null)
            return;
        File w_data = new File(System.getProperty("backend.prosodyData"));
        // Wipes the XMPP server's data left by an earlier run, and waits for the deletion to end
        // before the folder is made again; otherwise accounts from that run would stay.
        new ProcessBuilder("rm", "-rf", w_data.getPath()).start().waitFor();
        w_data.mkdirs();
        ProcessBuilder w_prosody = new ProcessBuilder("prosody", "--config", System.getProperty("backend.prosodyConfig"));
        w_prosody.environment().put("PROSODY_DATA", w_data.getPath());
        w_prosody.environment().put("PROSODY_PORT", System.getProperty("backend.xmppPort"));
        // Both output streams go to one log in the data folder; nothing reads the pipe, so the
        // server's output never fills it.
        Process w_process = w_prosody.redirectErrorStream(true).redirectOutput(new File(w_data, "log")).start();
        // Nothing else stops the server process, so it is ended with the JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(w_process::destroy));
        // Tests must not start before the XMPP port accepts connections; this is checked before
        // the backend is started.
        waitForPort(Integer.getInteger("backend.xmppPort"));
        s_backend = BackendServer.start(Integer.getInteger("backend.port"));
    }

    private static void waitForPort(int p_port) throws InterruptedException {
        // Up to 100 tries, 100 ms apart: about 10 s, plus connect time.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", p_port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("port " + p_port + " did not open");
    }

    /** Net prefixes its static URL_SERVER once per Net; Robolectric makes a new Application (and Net) per test. */
    @After
    public void resetNet() {
        // Without this, the next test's Net would prefix a value that already holds this test's
        // prefix.
        Net.URL_SERVER = "/index.php/newapi/";
    }

    /** Ends a test's XMPP session, as a device that goes away does, so that it doesn't answer for the member later. */
    @After
    public void offline() {
        // Null when the test ended before the app made its endpoint.
        if (app().getXmppEndPoint() != null)
            app().getXmppEndPoint().doDisconnect();
    }

    protected static ApplicationSetting app() {
        return (ApplicationSetting) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (advancing its clock) until the condition holds: network replies arrive on other threads. */
    protected static void waitUntil(BooleanSupplier p_done) {
        // The 20 s limit is wall-clock time. Each round advances the looper clock by 100 ms but
        // sleeps only 20 ms, so delayed posts run sooner than on a device.
        long w_end = System.currentTimeMillis() + 20000;
        // The condition is checked before the looper runs, so one that already holds returns
        // without running pending work.
        while (!p_done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < w_end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app to start the next screen, checks which one it is and starts it. */
    protected static <T extends Activity> T next(Class<T> p_class) {
        return nextController(p_class).get();
    }

    /** next(), giving the screen's controller, to end the screen as Android would. */
    protected static <T extends Activity> ActivityController<T> nextController(Class<T> p_class) {
        Intent[] w_intent = new Intent[1];
        // Taking the intent consumes it. A screen other than the expected one then fails the check
        // below rather than being passed over; the array lets the lambda store it.
        waitUntil(() -> (w_intent[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(p_class.getName(), w_intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(p_class, w_intent[0]).setup();
    }

    /** The next start of a service of that class (the starts of other services before it are passed over). */
    protected static Intent nextService(Class<?> p_class) {
        Intent w_intent;
        do {
            // Does not wait: the start must already be queued, or the assertion fails.
            w_intent = shadowOf(app()).getNextStartedService();
            assertTrue("no start of " + p_class.getName(), w_intent != null);
        } while (!p_class.getName().equals(w_intent.getComponent().getClassName()));
        return w_intent;
    }

    /** Runs the XMPP service that the login started, as Android does, until the app's endpoint is connected and waits for messages. */
    protected static XmppEndPointService online() {
        XmppEndPointService w_service = Robolectric.buildService(XmppEndPointService.class, nextService(XmppEndPointService.class)).create().startCommand(0, 1).get();
        // Being connected is not enough: the test also waits until the endpoint thread sits in a
        // timed wait, which stands for waiting for messages.
        waitUntil(() -> app().getXmppEndPoint().isConnected() && app().getXmppEndPoint().getState() == Thread.State.TIMED_WAITING);
        return w_service;
    }

    /** Android starts the launcher screen; with an id the device holds a stored login, as after an earlier sign-in. */
    protected static IntroActivity launch(String p_id, String p_pw) {
        if (p_id != null)
            app().getSharedPreferences("UserInfo", 0).edit().putString("Signup", "liveclub").putString("Id", p_id).putString("Pw", p_pw).commit();
        return Robolectric.buildActivity(IntroActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** The login screen, once the app has made its XMPP endpoint. */
    protected static ActivityController<LoginActivity> loginScreen() {
        waitUntil(() -> app().getXmppEndPoint() != null);
        return Robolectric.buildActivity(LoginActivity.class).setup();
    }

    /**
     * The category screen that a login or sign-up opens. The login screen finishes itself then and is destroyed as on a
     * device: otherwise its Facebook trackers (static in the stand-in) stay and answer a later test's Facebook login.
     */
    protected static CategoryActivity category(ActivityController<LoginActivity> p_login) {
        CategoryActivity w_category = next(CategoryActivity.class);
        assertTrue(p_login.get().isFinishing());
        p_login.pause().stop().destroy();
        return w_category;
    }

    /** Logs in through the login panel, picks the first category and returns the main screen. */
    protected static MainActivity loginToMain(String p_id, String p_pw) {
        return loginToMainScreen(p_id, p_pw).get();
    }

    /** loginToMain(), giving the main screen's controller, to hand it intents as Android would. */
    protected static ActivityController<MainActivity> loginToMainScreen(String p_id, String p_pw) {
        ActivityController<LoginActivity> w_login = loginScreen();
        click(w_login.get(), R.id.login_btn_open_login);
        type(w_login.get(), R.id.login_et_id, p_id);
        type(w_login.get(), R.id.login_et_pw, p_pw);
        click(w_login.get(), R.id.login_btn_login);
        click(category(w_login), R.id.category_01);
        return nextController(MainActivity.class);
    }

    /** Signs up through the sign-up panel, picks a category and gives the profile editor a nickname; returns the main screen. */
    protected static MainActivity signUpToMain(String p_id, String p_pw, int p_category, String p_nick) {
        ActivityController<LoginActivity> w_login = loginScreen();
        click(w_login.get(), R.id.login_btn_open_signup);
        type(w_login.get(), R.id.login_et_idsg, p_id);
        type(w_login.get(), R.id.login_et_pwsg1, p_pw);
        type(w_login.get(), R.id.login_et_pwsg2, p_pw);
        click(w_login.get(), R.id.login_btn_signup);
        // p_category is the view id of the category button.
        click(category(w_login), p_category);
        MainActivity w_main = next(MainActivity.class);
        type(shown(w_main, ProfileEditFragment.class), R.id.proed_et_nick, p_nick);
        click(shown(w_main, ProfileEditFragment.class), R.id.proed_btn_ok);
        // Returns only once the profile action is back to basic and the nickname is stored as the
        // member's own.
        waitUntil(() -> w_main.m_profile_action == MainActivity.PROFILE_BASIC && p_nick.equals(app().getMe().NickName));
        return w_main;
    }

    protected static void click(Object p_screen, int p_id) {
        assertTrue(view(p_screen, p_id).performClick());
    }

    protected static void type(Object p_screen, int p_id, String p_text) {
        ((EditText) view(p_screen, p_id)).setText(p_text);
    }

    protected static String text(Object p_screen, int p_id) {
        return ((TextView) view(p_screen, p_id)).getText().toString();
    }

    /** A view of an activity, a fragment (dialogs included) or a view. */
    protected static View view(Object p_screen, int p_id) {
        // Anything that is neither an Activity nor a Fragment must be a View, or the cast throws.
        View w_view = p_screen instanceof Activity ? ((Activity) p_screen).findViewById(p_id)
                : (p_screen instanceof Fragment ? ((Fragment) p_screen).getView() : (View) p_screen).findViewById(p_id);
        assertTrue("no view " + p_id, w_view != null);
        return w_view;
    }

    /** The fragment the main screen shows, once the screen change just asked for has run. */
    protected static <T extends Fragment> T shown(FragmentActivity p_activity, Class<T> p_class) {
        // Runs the fragment change the last click posted first. Otherwise a fragment of the same
        // class still shown could pass the check at once.
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> p_class.isInstance(p_activity.getSupportFragmentManager().findFragmentById(R.id.main_content)));
        Fragment w_fragment = p_activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertEquals(p_class, w_fragment.getClass());
        return p_class.cast(w_fragment);
    }

    protected static Fragment dialog(FragmentActivity p_activity, String p_tag) {
        waitUntil(() -> p_activity.getSupportFragmentManager().findFragmentByTag(p_tag) != null);
        return p_activity.getSupportFragmentManager().findFragmentByTag(p_tag);
    }

    /** Answers the screen the app started for a result (a gallery, a crop screen...) as that screen would. */
    protected static void answer(Activity p_activity, String p_action, Intent p_data) {
        ShadowActivity.IntentForResult w_asked = shadowOf(p_activity).getNextStartedActivityForResult();
        assertEquals(p_action, w_asked.intent.getAction());
        // A start for a result also enters the application's queue of started screens; it is taken
        // off here so that a later next() doesn't find it.
        assertEquals(p_action, shadowOf(app()).getNextStartedActivity().getAction());
        shadowOf(p_activity).receiveResult(w_asked.intent, Activity.RESULT_OK, p_data);
    }

    /** Picks a picture in the gallery and crops it, as the photo dialogs of the app ask. */
    protected static void pickPhoto(FragmentActivity p_activity, Fragment p_dialog) {
        click(p_dialog, R.id.picch_gallery);
        answer(p_activity, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The crop screen's answer is a 220 x 200 bitmap in the "data" extra.
        answer(p_activity, "com.android.camera.action.CROP", new Intent().putExtra("data", Bitmap.createBitmap(220, 200, Bitmap.Config.ARGB_8888)));
    }

    protected static void waitForToast(int p_string) {
        waitForToast(app().getString(p_string));
    }

    protected static void waitForToast(String p_text) {
        waitUntil(() -> p_text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The list or grid inside a pull-to-refresh view. */
    protected static <T extends AbsListView> T list(Object p_screen, int p_id) {
        // The cast cannot be checked: T is only as right as the caller's type.
        @SuppressWarnings("unchecked") T w_list = ((PullToRefreshBase<T>) view(p_screen, p_id)).getRefreshableView();
        return w_list;
    }

    /** Pulls a pull-to-refresh view down or up by 200 pixels, as a finger does; false if it takes no pull (it still refreshes). */
    protected static boolean pull(Object p_screen, int p_id, boolean p_down) {
        View w_view = view(p_screen, p_id);
        // The press starts at y = 100, so moving to 300 pulls down by 200 and moving to -100 pulls
        // up by 200.
        float w_to = p_down ? 300 : -100;
        // Only the press's answer is returned: it tells whether the view takes the gesture at all.
        boolean w_taken = w_view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        w_view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, w_to, 0));
        w_view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, w_to, 0));
        return w_taken;
    }

    /** The shown row of a list whose text view p_textId reads p_text, or null. */
    protected static View find(AbsListView p_list, int p_textId, String p_text) {
        for (int i = 0; i < p_list.getChildCount(); i++) {
            TextView t = p_list.getChildAt(i).findViewById(p_textId);
            // Rows without that text view are passed over.
            if (t != null && p_text.equals(t.getText().toString()))
                return p_list.getChildAt(i);
        }
        return null;
    }

    /** Waits for that row, scrolling down as a user looks for it. */
    protected static View row(AbsListView p_list, int p_textId, String p_text) {
        waitUntil(() -> {
            if (find(p_list, p_textId, p_text) != null)
                return true;
            // Scrolls one row per round, and only while rows remain below the last one shown.
            if (p_list.getLastVisiblePosition() < p_list.getCount() - 1)
                p_list.setSelection(p_list.getFirstVisiblePosition() + 1);
            return false;
        });
        // Looked up again, as the condition can only return a boolean.
        return find(p_list, p_textId, p_text);
    }

    protected static Fragment popup(MainActivity p_main, String p_nick) {
        return popup(p_main, p_nick, p_nick);
    }

    /** Shows members of both sexes, searches from the menu's search box and opens the popup of the member found by nickname. */
    protected static Fragment popup(MainActivity p_main, String p_search, String p_nick) {
        ((Spinner) view(shown(p_main, MainFragment.class), R.id.spinner_sex)).setSelection(0, false);
        // Waits for the choice to reach the app and for a list to load, so the search doesn't race
        // the reload.
        waitUntil(() -> app().sortSex == 0 && !p_main.m_ArrayUserInfo.isEmpty());
        type(p_main, R.id.menu_et_search, p_search);
        click(p_main, R.id.menu_btn_search);
        row(list(shown(p_main, MainFragment.class), R.id.gv_main), R.id.gv_nick, p_nick).performClick();
        return dialog(p_main, "User Profile Info");
    }

    /** Waits until a side drawer (a Gravity) is open or shut, moving its slide on as a drawn frame would: Robolectric draws none. */
    protected static void drawer(Activity p_main, int p_side, boolean p_open) {
        DrawerLayout w_drawers = (DrawerLayout) view(p_main, R.id.drawer_layout);
        waitUntil(() -> {
            // Each call moves the slide on by one step, as a drawn frame would.
            w_drawers.computeScroll();
            return w_drawers.isDrawerOpen(p_side) == p_open;
        });
    }

    /** Opens a side drawer with its button, once an earlier close has run. */
    protected static void openDrawer(Activity p_main, int p_button, int p_side) {
        // An earlier close may still be sliding; the button is clicked only once the drawer is
        // shut.
        drawer(p_main, p_side, false);
        click(p_main, p_button);
        drawer(p_main, p_side, true);
    }

    /** Asks the backend as another client would: "id/password/func/params"; the answer must be a success. */
    protected static JSONObject api(String p_payload) {
        try {
            // The payload is UTF-8, then Base64. That is URL-encoded because Base64 can hold '+',
            // '/' and '=', which become %2B, %2F and %3D.
            JSONObject r = new JSONObject(fetch(ApplicationSetting.URL + "/index.php/newapi/decodeSite/"
                    + URLEncoder.encode(Base64.getEncoder().encodeToString(p_payload.getBytes(StandardCharsets.UTF_8)), "UTF-8")));
            // result_code 0 is success; the whole reply is the failure message.
            assertEquals(r.toString(), 0, r.getInt("result_code"));
            return r;
        } catch (JSONException | UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /** What an address of the backend serves. */
    protected static String fetch(String p_url) {
        try (InputStream w_in = new URL(p_url).openStream()) {
            return new String(w_in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
