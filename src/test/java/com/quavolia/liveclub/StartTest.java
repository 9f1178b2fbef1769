/*
 * Starts the launcher under Robolectric through launch, with or without a stored login, then
 * checks with next which activity opens. The guide opens when nothing is stored, when the stored
 * login is refused, or when the server can't be reached. The category screen opens, with the user
 * signed in, only for an accepted login.
 */
package com.quavolia.liveclub;

import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.ui.CategoryActivity;
import com.quavolia.liveclub.ui.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
    @Config(qualifiers = "ko-rKR")
    public void aKoreanStartWithTheServerOutOfReachOpensTheGuide() {
        // Nothing normally listens on port 1 of localhost, so every request fails at once and the
        // start takes its unreachable-server path.
        Net.URL_SERVER = "http://localhost:1/index.php/newapi/";
        launch(null, null);
        next(GuideActivity.class);
    }

    @Test
    public void aRefusedStoredLoginOpensTheGuide() {
        launch("john", "wrong");
        next(GuideActivity.class);
    }
}
