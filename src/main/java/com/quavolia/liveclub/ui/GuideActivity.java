package com.quavolia.liveclub.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quavolia.liveclub.R;

/**
 * Shown by IntroActivity when nobody is logged in: a short guide and the way into guest browsing
 * (FirstListActivity). It finishes itself, so back from the member list leaves the app.
 */
public class GuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        findViewById(R.id.guide_btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GuideActivity.this, FirstListActivity.class));
                // Without this the guide would stay under the member list, and back would return
                // to it instead of leaving.
                finish();
            }
        });
    }
}
