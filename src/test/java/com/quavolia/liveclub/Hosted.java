package com.quavolia.liveclub;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quavolia.liveclub.network.Net;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
}
