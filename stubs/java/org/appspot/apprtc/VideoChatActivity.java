// Stands in for the AppRTC video chat screen (camera, WebRTC media and renderer are not rebuilt). It shows
// the call plainly - room, the two user ids and the seconds elapsed - and on hang-up (button or back), or
// when MaxTimeInSeconds (if > 0) runs out, returns RESULT_OK with ChatTimeInSeconds, AutoDisconnected and
// the DeviceTime / ToUser / FromUser extras it was given. While it runs, the app's XmppEndPoint.playVideo is set
// (no message notifications during a call).
package org.appspot.apprtc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolia.liveclub.ApplicationSetting;

public class VideoChatActivity extends Activity {
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private TextView m_txtTime;
    private long m_lStartTime;
    private int m_nMaxTimeInSeconds;
    private boolean m_bEnded = false;

    private final Runnable m_tick = new Runnable() {
        @Override
        public void run() {
            int w_nSeconds = getElapsedSeconds();
            m_txtTime.setText(String.format("%02d:%02d", w_nSeconds / 60, w_nSeconds % 60));
            if (m_nMaxTimeInSeconds > 0 && w_nSeconds >= m_nMaxTimeInSeconds) {
                endCall(true);
            } else {
                m_handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent w_intent = getIntent();
        m_nMaxTimeInSeconds = w_intent.getIntExtra("MaxTimeInSeconds", -1);
        ((ApplicationSetting) getApplicationContext()).getXmppEndPoint().playVideo = true;

        LinearLayout w_layout = new LinearLayout(this);
        w_layout.setOrientation(LinearLayout.VERTICAL);
        w_layout.setGravity(Gravity.CENTER);

        TextView w_txtPeer = new TextView(this);
        w_txtPeer.setGravity(Gravity.CENTER);
        w_txtPeer.setText("Video call " + w_intent.getStringExtra("FromUser") + " - " + w_intent.getStringExtra("ToUser")
                + "\nroom " + w_intent.getStringExtra("roomId"));
        w_layout.addView(w_txtPeer);

        m_txtTime = new TextView(this);
        m_txtTime.setGravity(Gravity.CENTER);
        m_txtTime.setTextSize(32);
        w_layout.addView(m_txtTime);

        Button w_btnHangUp = new Button(this);
        w_btnHangUp.setText("Hang up");
        w_btnHangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCall(false);
            }
        });
        w_layout.addView(w_btnHangUp);
        setContentView(w_layout);

        m_lStartTime = SystemClock.elapsedRealtime();
        m_tick.run();
    }

    @Override
    public void onBackPressed() {
        endCall(false);
    }

    @Override
    protected void onDestroy() {
        m_handler.removeCallbacks(m_tick);
        ((ApplicationSetting) getApplicationContext()).getXmppEndPoint().playVideo = false;
        super.onDestroy();
    }

    private int getElapsedSeconds() {
        return (int) ((SystemClock.elapsedRealtime() - m_lStartTime) / 1000);
    }

    private void endCall(boolean p_bAutoDisconnected) {
        if (m_bEnded) {
            return;
        }
        m_bEnded = true;
        m_handler.removeCallbacks(m_tick);
        Intent w_request = getIntent();
        Intent w_result = new Intent();
        w_result.putExtra("ChatTimeInSeconds", getElapsedSeconds());
        w_result.putExtra("AutoDisconnected", p_bAutoDisconnected);
        w_result.putExtra("DeviceTime", w_request.getStringExtra("DeviceTime"));
        w_result.putExtra("ToUser", w_request.getStringExtra("ToUser"));
        w_result.putExtra("FromUser", w_request.getStringExtra("FromUser"));
        setResult(RESULT_OK, w_result);
        finish();
    }
}
