package com.quavolia.liveclub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.ui.CategoryActivity;
import com.quavolia.liveclub.ui.LoginActivity;
import com.quavolia.liveclub.ui.MainActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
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
        if (s_backend != null)
            return;
        File w_data = new File(System.getProperty("backend.prosodyData"));
        new ProcessBuilder("rm", "-rf", w_data.getPath()).start().waitFor();
        w_data.mkdirs();
        ProcessBuilder w_prosody = new ProcessBuilder("prosody", "--config", System.getProperty("backend.prosodyConfig"));
        w_prosody.environment().put("PROSODY_DATA", w_data.getPath());
        w_prosody.environment().put("PROSODY_PORT", System.getProperty("backend.xmppPort"));
        Process w_process = w_prosody.redirectErrorStream(true).redirectOutput(new File(w_data, "log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(w_process::destroy));
        waitForPort(Integer.getInteger("backend.xmppPort"));
        s_backend = BackendServer.start(Integer.getInteger("backend.port"));
    }

    private static void waitForPort(int p_port) throws InterruptedException {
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
        Net.URL_SERVER = "/index.php/newapi/";
    }

    protected static ApplicationSetting app() {
        return (ApplicationSetting) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (advancing its clock) until the condition holds: network replies arrive on other threads. */
    protected static void waitUntil(BooleanSupplier p_done) {
        long w_end = System.currentTimeMillis() + 20000;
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
        Intent[] w_intent = new Intent[1];
        waitUntil(() -> (w_intent[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(p_class.getName(), w_intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(p_class, w_intent[0]).setup().get();
    }

    /** Logs in through the login panel, picks the first category and returns the main screen. */
    protected static MainActivity loginToMain(String p_id, String p_pw) {
        waitUntil(() -> app().getXmppEndPoint() != null);
        LoginActivity w_login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(w_login, R.id.login_btn_open_login);
        type(w_login, R.id.login_et_id, p_id);
        type(w_login, R.id.login_et_pw, p_pw);
        click(w_login, R.id.login_btn_login);
        click(next(CategoryActivity.class), R.id.category_01);
        return next(MainActivity.class);
    }

    protected static void click(Object p_screen, int p_id) {
        assertTrue(view(p_screen, p_id).performClick());
    }

    protected static void type(Object p_screen, int p_id, String p_text) {
        ((EditText) view(p_screen, p_id)).setText(p_text);
    }

    /** A view of an activity, a fragment (dialogs included) or a view. */
    protected static View view(Object p_screen, int p_id) {
        View w_view = p_screen instanceof Activity ? ((Activity) p_screen).findViewById(p_id)
                : (p_screen instanceof Fragment ? ((Fragment) p_screen).getView() : (View) p_screen).findViewById(p_id);
        assertTrue("no view " + p_id, w_view != null);
        return w_view;
    }

    /** The fragment the main screen shows now. */
    protected static <T extends Fragment> T shown(FragmentActivity p_activity, Class<T> p_class) {
        Fragment w_fragment = p_activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertEquals(p_class, w_fragment == null ? null : w_fragment.getClass());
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
        assertEquals(p_action, shadowOf(app()).getNextStartedActivity().getAction());
        shadowOf(p_activity).receiveResult(w_asked.intent, Activity.RESULT_OK, p_data);
    }

    /** Picks a picture in the gallery and crops it, as the photo dialogs of the app ask. */
    protected static void pickPhoto(FragmentActivity p_activity, Fragment p_dialog) {
        click(p_dialog, R.id.picch_gallery);
        answer(p_activity, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        answer(p_activity, "com.android.camera.action.CROP", new Intent().putExtra("data", Bitmap.createBitmap(220, 200, Bitmap.Config.ARGB_8888)));
    }

    protected static void waitForToast(int p_string) {
        String w_text = app().getString(p_string);
        waitUntil(() -> w_text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
