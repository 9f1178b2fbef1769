package com.quavolia.liveclub;

import android.content.Intent;

import com.quavolia.liveclub.ui.GuideActivity;
import com.quavolia.liveclub.ui.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Hosted {
    @Test
    public void launcherWithNothingStoredOpensTheGuide() {
        Robolectric.buildActivity(IntroActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        next(GuideActivity.class);
    }
}
