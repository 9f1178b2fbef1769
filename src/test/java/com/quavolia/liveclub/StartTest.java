package com.quavolia.liveclub;

import android.content.Intent;

import com.quavolia.liveclub.ui.CategoryActivity;
import com.quavolia.liveclub.ui.GuideActivity;
import com.quavolia.liveclub.ui.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Hosted {
    private static void launch(String p_id, String p_pw) {
        if (p_id != null)
            app().getSharedPreferences("UserInfo", 0).edit().putString("Signup", "liveclub").putString("Id", p_id).putString("Pw", p_pw).commit();
        Robolectric.buildActivity(IntroActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    @Test
    public void launcherWithNothingStoredOpensTheGuide() {
        launch(null, null);
        next(GuideActivity.class);
    }

    @Test
    public void launcherLogsInWithTheStoredLogin() {
        launch("john", "john1234");
        next(CategoryActivity.class);
        assertEquals(1002, app().getMe().UserId);
        assertEquals("John", app().getMe().NickName);
    }

    @Test
    public void aRefusedStoredLoginOpensTheGuide() {
        launch("john", "wrong");
        next(GuideActivity.class);
    }
}
