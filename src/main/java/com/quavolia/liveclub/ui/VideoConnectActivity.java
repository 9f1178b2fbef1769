/*
 * Runs the ringing screen for a one-to-one video call with the user passed in the intent, either
 * placing the call or answering it, and hands off to VideoChatActivity once a room id exists.
 * onCreate reads the peer and the call direction, registers this screen as the XMPP endpoint's
 * video listener and calls init, which either sends the call message or starts the bell and
 * vibration, and in both cases arms a timeout that closes the screen. Accepting a call runs
 * makeVideoRoom, then connectRoom, then gotoVideoChatting, each step waiting on a server response,
 * while onVideoConnOkMessage passes a received room id straight to gotoVideoChatting. The room id
 * string carries a timestamp and both user ids and is split again at each step, and
 * onActivityResult reports the chat length to the server when the chat screen returns.
 */
package com.quavolia.liveclub.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.igaworks.IgawCommon;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.xmpp.VideoConnectListener;
import com.quavolia.liveclub.xmpp.XmppEndPoint;

import org.appspot.apprtc.VideoChatActivity;

public class VideoConnectActivity extends Activity implements VideoConnectListener {

    String TAG = "VideoConnectActivity";

    private ApplicationSetting m_app = null;
    private UserInfo m_UserInfo;
    private AudioManager mAudioManager = null;
    private int wVolmn = 50;

    private ImageLoader m_volleyImageLoader = null;
    /**
     * onCreate overwrites this with the "SendCall" extra, so an intent without that extra selects
     * the answering path.
     */
    private boolean SendCall = true;            //True : 비디오 걸기, false: 비디오 받기
    /**
     * Set from the server's log index in connectRoom and again from the fifth part of the room id
     * in gotoVideoChatting, then sent with the end log in onActivityResult.
     */
    private int m_VideoIndex = 0;

    /**
     * Request code for VideoChatActivity, the only one onActivityResult acts on.
     */
    private final static int VIDEO_DIRET_REQ = 10;

    MediaPlayer mAudio = null;
    Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the call screen show over the lock screen and wake the display, so an incoming call
        // can be seen on a locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        m_app = (ApplicationSetting) getApplicationContext();
        m_volleyImageLoader = m_app.getImageLoader();

        // Registered before init sends anything, so replies from the peer reach
        // onVideoConnMessage; onDestroy clears the listener and sets the state back to Ready.
        m_app.getXmppEndPoint().setVideoConnectListener(this);
        m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_Connect);

        Intent w_intent = getIntent();
        if (w_intent != null) {
            m_UserInfo = (UserInfo) w_intent.getSerializableExtra("user");
            SendCall = w_intent.getBooleanExtra("SendCall", false);
        }
        setContentView(R.layout.activity_videoconnect);

        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Saves the music-stream volume so onDestroy can restore it, and raises it to at least 8
        // while the screen is open, e.g. a volume of 3 becomes 8 and goes back to 3 on destroy.
        wVolmn = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if ( wVolmn < 8)
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        else
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,wVolmn, 0);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        init();
    }
    @Override
    protected void onResume() {
        super.onResume();
        IgawCommon.startSession(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        IgawCommon.endSession();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Must come before mAudio.release, since bellStop calls mAudio.isPlaying; it also removes
        // the timeout and vibration messages so neither fires after destroy.
        bellStop();

        if ( mAudio != null)
            mAudio.release();

        // Puts back the volume saved in onCreate, undoing the raise to 8.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,wVolmn, 0);

        mDisconnectTimeHandler.removeMessages(0);
        // 내가 상대방에게 비디어 종료 메시지를 보낸다.
        m_app.getXmppEndPoint().sendMsg(m_UserInfo,"video_disconnect");
        m_app.getXmppEndPoint().setVideoConnectListener(null);
        m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_Ready);
        // With the listener cleared and the state back to Ready, later video messages no longer
        // reach this destroyed screen.
        m_app.getXmppEndPoint().m_VideoReady_First = -1;
    }

    public void bellPlay() {
        try {
            // Plays the raw "phonebell" resource by an android.resource URI with the package name
            // fixed, looping until bellStop stops it.
            mAudio.setDataSource(this, Uri.parse("android.resource://com.quavolia.liveclub/raw/phonebell"));
            mAudio.setLooping(true);
            mAudio.prepare();
        } catch(Exception e) {}
        mAudio.start();
    }

    public void bellStop() {
        // Also cancels the connect timeout, so after accept, refuse or block the screen stays open
        // until the server call or finish ends it.
        mDisconnectTimeHandler.removeMessages(0);

        if(mAudio.isPlaying()) mAudio.stop();
        vibrator.cancel();
        mVibratorHandler.removeMessages(0);
    }
    private Handler mVibratorHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Buzzes for 2000 ms and schedules itself again 3000 ms later, giving a 2 s buzz and 1
            // s pause that repeats until bellStop removes the pending message.
            vibrator.vibrate(2000);
            mVibratorHandler.sendEmptyMessageDelayed(0, 3000);
        }
    };
    private void init()
    {
        TextView txtState;
        NetworkImageView imgUserImage;
        ImageView imgFlag;
        TextView txtNickName;

        LinearLayout llDisconnect , llConnect;
        ImageView imgDisconnect , imgAccept, imgRefusal, imgBlock;
        ImageView imgLogo;


        imgUserImage = (NetworkImageView) findViewById(R.id.vc_userimg);
        imgFlag = (ImageView) findViewById(R.id.vc_flag);
        txtNickName = (TextView) findViewById(R.id.vc_nickname);
        txtState = (TextView) findViewById(R.id.vc_state);

        llDisconnect = (LinearLayout) findViewById(R.id.vc_ll_disconnect);
        llConnect = (LinearLayout) findViewById(R.id.vc_ll_connect);

        imgDisconnect = (ImageView) findViewById(R.id.vc_disconnect);
        imgAccept = (ImageView) findViewById(R.id.vc_accept);
        imgRefusal = (ImageView) findViewById(R.id.vc_refusal);
        imgBlock = (ImageView) findViewById(R.id.vc_block);

        imgLogo = (ImageView) findViewById(R.id.vc_logo);
        Animation ani_loding = AnimationUtils.loadAnimation(this, R.anim.ani_loding);
        imgLogo.startAnimation(ani_loding);

        // Both are created here, so bellPlay, bellStop and onDestroy assume init has already run.
        mAudio = new MediaPlayer();
        vibrator =   (Vibrator)getSystemService(VIBRATOR_SERVICE);

        // Sex 1 picks the user_face_f placeholder and any other value picks user_face_m; the
        // placeholder shows while or if the image URL does not load.
        if (m_UserInfo.Sex == 1)
            imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
        else
            imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
        imgUserImage.setImageUrl(m_UserInfo.ImageUrl, m_volleyImageLoader);

        int wImageID = 0;

        // FlagCode is used as a drawable name; getIdentifier returns 0 when no drawable has that
        // name.
        wImageID = getResources().getIdentifier(m_UserInfo.FlagCode, "drawable", getPackageName());
        imgFlag.setImageResource(wImageID);

        txtNickName.setText(m_UserInfo.NickName);


        // Calling side: only the disconnect button shows, the call message carries the call cost,
        // e.g. CallHeart 30 gives "video_call_30", and the screen closes after 25 s if nothing
        // connects.
        if (SendCall == true)
        {
            txtState.setText(getString(R.string.video_connect));
            llDisconnect.setVisibility(View.VISIBLE);
            llConnect.setVisibility(View.GONE);
            m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_call_" + m_UserInfo.CallHeart); //비디오 걸기 보낸다.(대화 비용)
            mDisconnectTimeHandler.sendEmptyMessageDelayed(0, 25000);
            // For user ids above 1000 the call is also sent as a chat text and stored in the local
            // message list and message-user list, both under the same timestamp wTime.
            if(m_UserInfo.UserId > 1000) {
                long wTime = System.currentTimeMillis();
                m_app.getXmppEndPoint().sendMsgText(m_UserInfo, "#msguser#video#", wTime);
                m_app.getDbManager().addMessage(m_UserInfo.UserId, m_app.getResources().getString(R.string.msguser_video), wTime, 1, 0, 0);
                m_app.getDbManager().addMsgUser(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, wTime, m_app.getResources().getString(R.string.msguser_video), false,m_UserInfo.Vip);
            }

        }
        else
        {
            txtState.setText(getString(R.string.video_calls));

            // Vibrate mode vibrates if either NotiSound or NotiVibration is 1; normal mode rings
            // for sound, vibrates for vibration, or both when both are 1; silent mode and any
            // other mode give no alert.
            switch(mAudioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_VIBRATE:
                    if (m_app.getMe().NotiSound == 1) { mVibratorHandler.sendEmptyMessage(0); }
                    else { if (m_app.getMe().NotiVibration == 1) { mVibratorHandler.sendEmptyMessage(0); } }
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    if(m_app.getMe().NotiSound == 1 && m_app.getMe().NotiVibration == 1) { bellPlay(); mVibratorHandler.sendEmptyMessage(0); }
                    else { if(m_app.getMe().NotiSound == 1 && m_app.getMe().NotiVibration == 0) { bellPlay(); }
                        else { if(m_app.getMe().NotiSound == 0 && m_app.getMe().NotiVibration == 1) { mVibratorHandler.sendEmptyMessage(0); } }
                    }
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    break;
                default:
                    break;
            }

            llDisconnect.setVisibility(View.GONE);
            llConnect.setVisibility(View.VISIBLE);
            // Answering side closes after 20 s, 5 s sooner than the calling side's timeout.
            mDisconnectTimeHandler.sendEmptyMessageDelayed(0, 20000);

        }

        imgDisconnect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // finish leads to onDestroy, which sends "video_disconnect" once more.
                m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_disconnect");
                finish();
            }
        });

        imgAccept.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Stopping the alerts also removes the timeout, so room creation is not cut short
                // by the 20 s timer.
                bellStop();
                makeVideoRoom();

            }
        });

        imgRefusal.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                bellStop();
                m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_refusal");
                finish();
            }
        });

        imgBlock.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                bellStop();
                // The peer gets a refusal first; the block request then runs, and finish does not
                // wait for its response, so a failure toast may appear after the screen closes.
                m_app.getXmppEndPoint().sendMsg(m_UserInfo, "video_refusal");
                memberBlock();
                finish();
            }
        });

    }
    private void memberBlock()
    {
        // On success the blocked id is also stored locally through addBlockUser.
        m_app.getWeb().setBlock(VideoConnectActivity.this, m_app.getMe().UserId, m_UserInfo.UserId, false, new Net.OnResponseListener()
        {
            @Override public void onSuccess(Net.ResponseResult p_result)
            {
                m_app.getDbManager().addBlockUser(m_UserInfo.UserId);
            }

            @Override public void onFailure(int p_ErrCode, String p_strErrorMsg)
            {
                // The error text is tried as a string resource name; getIdentifier gives 0 when
                // there is none, and then the raw text is shown.
                int wError = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                Toast.makeText(VideoConnectActivity.this, wError == 0 ? p_strErrorMsg : getString(wError), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void makeVideoRoom()
    {
        m_app.getWeb().getVideoUrl(VideoConnectActivity.this, m_app.getMe().UserId, m_UserInfo.UserId, new Net.OnResponseListener()
        {
            @Override public void onSuccess(Net.ResponseResult p_result)
            {
                String w_roomId;
                Net.GetVideoUrl w_result = (Net.GetVideoUrl)p_result;

                String w_roomUrl = w_result.roomUrl;
                // A null or empty roomUrl from the server falls back to the app's signal URL.
                if ( w_roomUrl == null || "".equals(w_roomUrl))
                    w_roomUrl = m_app.getSignalUrl();
                // E.g. time 123456, own id 5 and peer id 9 give "<url>/?r=liveroom_123456_5_9".
                w_roomId = w_roomUrl + String.format("/?r=liveroom_%d_%d_%d", System.currentTimeMillis(), m_app.getMe().UserId, m_UserInfo.UserId);
                connectRoom(w_roomId);
            }

            @Override public void onFailure(int ErrCode, String p_strErrorMsg)
            {
                Toast.makeText(VideoConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    private void connectRoom(final String p_roomId)
    {
        // Splitting from the last "/?r=" keeps any underscore in the URL part out of the result;
        // "/?r=liveroom_123456_5_9" gives ["/?r=liveroom", "123456", "5", "9"], so indices 1 to 3
        // are time, own id and peer id.
        String[] w_data = p_roomId.substring(p_roomId.lastIndexOf("/?r=")).split("_");

        m_app.getWeb().getVideoLog(VideoConnectActivity.this, w_data[1], w_data[2], w_data[3],p_roomId , new Net.OnResponseListener()
        {
            @Override  public void onSuccess(Net.ResponseResult p_result)
            {
                Net.VideoLogIndex w_result = (Net.VideoLogIndex)p_result;
                m_VideoIndex = w_result.videoIndex;

                // Appends the server's log index as a fifth part, e.g. index 42 gives
                // "..._5_9_42", which gotoVideoChatting reads back.
                String w_RoomId = p_roomId + "_" + m_VideoIndex;

                    // The chat screen opens first, then the peer is sent the same room id through
                    // sendVideoStartMsg.
                    gotoVideoChatting(w_RoomId);
                    m_app.getXmppEndPoint().sendVideoStartMsg(m_UserInfo, w_RoomId);


            }

            @Override public void onFailure(int ErrCode, String p_strErrorMsg)
            {
                Toast.makeText(VideoConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    private void gotoVideoChatting(final String p_roomId)
    {
        // 비디오 입장 성공하기 때문에 종료 타이머를 죽인다.
        mDisconnectTimeHandler.removeMessages(0);
        // -1 is passed as MaxTimeInSeconds.
        int w_nMaxTimeInSeconds = -1;

        // Expects a room id with five underscore-separated parts after "/?r=", the last being a
        // number; parts 1 to 3 go out as DeviceTime, ToUser and FromUser.
        String[] w_data = p_roomId.substring(p_roomId.lastIndexOf("/?r=")).split("_");

        m_VideoIndex = Integer.parseInt(w_data[4]);
        Intent w_i = new Intent(this, VideoChatActivity.class);
        w_i.putExtra("user", m_UserInfo);
        w_i.putExtra("roomId", p_roomId);
        w_i.putExtra("MaxTimeInSeconds", w_nMaxTimeInSeconds);
        w_i.putExtra("DeviceTime", w_data[1]);
        w_i.putExtra("ToUser", w_data[2]);
        w_i.putExtra("FromUser", w_data[3]);
        w_i.putExtra("VideoLogIndex", m_VideoIndex);

        startActivityForResult(w_i, VIDEO_DIRET_REQ);         //VideoChatActivity

    }


    /**
     * Reloads the Heart and Coin counts from the server into the current user and saves them.
     */
    private void getUserItem() {

        m_app.getWeb().getUserItem(VideoConnectActivity.this, m_app.getMe().UserId, new Net.OnResponseListener()
        {
            @Override public void onSuccess(Net.ResponseResult p_result)
            {
                Net.HeartCoinResult w_result = (Net.HeartCoinResult)p_result;
                m_app.getMe().Heart = w_result.Heart;
                m_app.getMe().Coin = w_result.Coin;
                m_app.getMe().save(VideoConnectActivity.this);

            }

            @Override public void onFailure(int p_ErrCode, String p_strErrorMsg)
            {
                Toast.makeText(VideoConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
    @Override
    public void onActivityResult(int p_nRequestCode, int p_nResultCode, Intent p_data) {
        // Only a RESULT_OK return from VideoChatActivity is handled; other results leave the
        // screen open.
        if (p_nResultCode == RESULT_OK && p_nRequestCode == VIDEO_DIRET_REQ) {
            int w_nVideoChattingTimeInSeconds = p_data.getIntExtra("ChatTimeInSeconds", 0);
            boolean w_bAutoDisconnected = p_data.getBooleanExtra("AutoDisconnected", false);

            String w_time = p_data.getStringExtra("DeviceTime");
            String w_toUser = p_data.getStringExtra("ToUser");
            String w_fromUser = p_data.getStringExtra("FromUser");

            // The logged chat time is one second less than reported, e.g. 61 becomes 60, and
            // m_VideoIndex is the index set in gotoVideoChatting.
            m_app.getWeb().getVideoEndLog(VideoConnectActivity.this, w_time, w_toUser, w_fromUser, w_nVideoChattingTimeInSeconds-1, m_VideoIndex, new Net.OnResponseListener() {
                @Override public void onSuccess(Net.ResponseResult p_result)
                {
                    // 서버에서 하트/코인 정보를 다시 받아 온다.
                    getUserItem();
                    finish();
                }

                @Override public void onFailure(int ErrCode, String p_strErrorMsg)
                {
                    Toast.makeText(VideoConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
                    finish();
                }
            });

            finish();
        }
    }

    // 연결 대기 시간이 지나면 화면을 닫는다.
    private Handler mDisconnectTimeHandler = new Handler()
    {
        // Message 0 is the only one ever sent here, so removeMessages(0) elsewhere cancels the
        // timeout.
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            finish();
        }
    };

    @Override
    public void onVideoConnMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime)
    {
        // Only messages from the current peer end the screen; each known content shows its own
        // toast before finishing, except "video_disconnect", which closes without one.
        if (m_UserInfo.UserId == p_userInfo.UserId) {
            if ("video_disconnect".equals(p_Content))
            {
                finish();
            }
            else if ("video_change_heart".equals(p_Content))
            {
                Toast.makeText(VideoConnectActivity.this, getString(R.string.video_change_heart), Toast.LENGTH_LONG).show();
                finish();
            }
            else if ("video_refusal".equals(p_Content))
            {
                Toast.makeText(VideoConnectActivity.this, getString(R.string.video_refusal), Toast.LENGTH_LONG).show();
                finish();
            }
            else if ("video_not".equals(p_Content))
            {
                Toast.makeText(VideoConnectActivity.this, getString(R.string.video_refusal_state), Toast.LENGTH_LONG).show();
                finish();
            }
            else if ("video_connect".equals(p_Content))
            {
                Toast.makeText(VideoConnectActivity.this, getString(R.string.video_on_the_phone), Toast.LENGTH_LONG).show();
                finish();
            }
            else if ( "video_not_ready".equals(p_Content))
            {
                Toast.makeText(VideoConnectActivity.this, getString(R.string.video_error), Toast.LENGTH_LONG).show();
                finish();
            }
            else if ( "video_no_time".equals(p_Content))
            {
                Toast.makeText(VideoConnectActivity.this, getString(R.string.video_no_time), Toast.LENGTH_LONG).show();
                finish();
            }
        }
        else {
            // Another user's call attempt during this screen is answered with "video_connect", a
            // content this same method, on the receiving side, turns into a toast and close.
            if (p_Content.startsWith("video_call_")) {
                m_app.getXmppEndPoint().sendMsg(p_userInfo, "video_connect");
            }
        }
    }
    /**
     * p_Content is a room id that already carries the log index, since gotoVideoChatting parses it
     * directly.
     */
    @Override
    public void onVideoConnOkMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime) {
        gotoVideoChatting(p_Content);
    }
}
