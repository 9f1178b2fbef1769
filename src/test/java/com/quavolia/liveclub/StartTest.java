package com.quavolia.liveclub;

import com.quavolia.liveclub.ui.CategoryActivity;
import com.quavolia.liveclub.ui.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Hosted {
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
