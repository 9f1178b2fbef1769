/*
 * Runs the call screen for one peer, either placing a video call (SendCall true) or ringing for an
 * incoming one. onCreate wakes the screen over the lock, registers this activity as the endpoint's
 * video listener, sets the Connect state and raises the music volume before init fills the views
 * and either sends the call message or starts bell and vibration. On accept, makeVideoRoom gets a
 * room address, connectRoom logs the start and gets an index, and gotoVideoChatting opens the chat
 * screen; the caller reaches that screen through onVideoConnOkMessage instead. A delayed handler
 * closes the screen if nobody answers, and onDestroy stops the sound, restores the volume, sends
 * "video_disconnect" and puts the endpoint back to Ready.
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

public class VideoAiConnectActivity extends Activity implements VideoConnectListener
{
	String 				TAG					= "VideoAiConnectActivity";
	private UserInfo	m_UserInfo			= null;
	private ApplicationSetting m_app		= null;
	private AudioManager mAudioManager      = null;
	/**
	 * Music stream volume read in onCreate before it is raised, and written back in onDestroy.
	 */
	private int wVolmn	                    = 50;// 오디오
	private	ImageLoader					m_volleyImageLoader		= null;
	/**
	 * Request code that onActivityResult matches to recognise the chat screen's result.
	 */
	private static final int VIDEO_DIRET_REQ = 10;
	/**
	 * Read from the "SendCall" extra with default false; it stays true only when there is no
	 * intent.
	 */
	private boolean SendCall 				= true;
	/**
	 * Server log index of this call, set in connectRoom or parsed in gotoVideoChatting and sent
	 * with the end log.
	 */
	private	int						m_VideoIndex			= 0;
	Vibrator 		vibrator;
	MediaPlayer		mAudio = null;//소리

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Lets an incoming call appear over the lock screen and switch the display on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		m_app					= (ApplicationSetting) getApplicationContext();
		m_volleyImageLoader		= m_app.getImageLoader();
		m_app.getXmppEndPoint().setVideoConnectListener(this);
		m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_Connect);
		// intent 내려준 param 얻기
		Intent intent         = getIntent();
		if (intent != null) {
			// init reads this user's fields without a null check, so the "user" extra must be
			// present.
			m_UserInfo        = (UserInfo) intent.getSerializableExtra("user");
			SendCall          = intent.getBooleanExtra("SendCall",false);
		}
		// view set
		setContentView(R.layout.activity_videoconnect);


		mAudioManager   = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		wVolmn			= mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Volume never goes below 8: a volume of 3 is raised to 8, while 12 is set back to 12
		// unchanged.
		if(wVolmn < 8){ mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);}
		else{mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, wVolmn, 0);}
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
		//모든소리를 종료한다!!
		bellStop();
		if(mAudio != null){
		mAudio.release();}
		// Restores the value saved before the raise in onCreate.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, wVolmn, 0);
		mDisconnectTimeHandler.removeMessages(0);
		// Sent on every destroy, also after the disconnect button has already sent the same
		// message.
		m_app.getXmppEndPoint().sendMsg(m_UserInfo,"video_disconnect");
		m_app.getXmppEndPoint().setVideoConnectListener(null);
		m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_Ready);
		m_app.getXmppEndPoint().m_VideoReady_First  = -1;
	}

	//소리 메세지
	public void bellPlay() {
		try {
			//경로를 설정할수도 있다
			mAudio.setDataSource(this, Uri.parse("android.resource://com.quavolia.liveclub/raw/"+"phonebell")); // phonebell , stop 등 설정하면된다.
			mAudio.setLooping(true);
			mAudio.prepare();
		} catch (Exception e) {}
		mAudio.start();
	}
	//소리를멈춘다 끝낸다
	public void bellStop() {
		mDisconnectTimeHandler.removeMessages(0);
		// mAudio and vibrator are created in init, so this relies on init having run.
		if (mAudio.isPlaying()) {
			mAudio.stop();
		}
		vibrator.cancel();
		// Removing the pending message ends the repeat loop of mVibratorHandler.
		mVibratorHandler.removeMessages(0);
	}


	private void init()
	{
		NetworkImageView imgUserImage	= (NetworkImageView)findViewById(R.id.vc_userimg);
		ImageView	 imgFlag			= (ImageView)findViewById(R.id.vc_flag);
		TextView 	txtNickName			= (TextView)findViewById(R.id.vc_nickname);
		TextView  txtState		= (TextView)findViewById(R.id.vc_state);
		LinearLayout llDisconnect	= (LinearLayout)findViewById(R.id.vc_ll_disconnect);
		LinearLayout llConnect		= (LinearLayout)findViewById(R.id.vc_ll_connect);
		ImageView 	imgDisconnect	= (ImageView)findViewById(R.id.vc_disconnect);
		ImageView 	imgAccept		= (ImageView)findViewById(R.id.vc_accept);
		ImageView 	imgRefusal		= (ImageView)findViewById(R.id.vc_refusal);
		ImageView 	imgBlock		= (ImageView)findViewById(R.id.vc_block);
		ImageView 	imgLogo			= (ImageView)findViewById(R.id.vc_logo);
		Animation aniLoding         = AnimationUtils.loadAnimation(this, R.anim.ani_loding);

		imgLogo.startAnimation(aniLoding);
		mAudio = new MediaPlayer();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


		// Sex 1 gives the female default face, any other value the male one; the default shows
		// until the URL image loads.
		if(m_UserInfo.Sex == 1)
			imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
		else
			imgUserImage.setDefaultImageResId(R.drawable.user_face_m);

		imgUserImage.setImageUrl(m_UserInfo.ImageUrl,m_volleyImageLoader);

		// The flag drawable is looked up by the FlagCode name; getIdentifier gives 0 when no
		// drawable has that name.
		int flagCode = getResources().getIdentifier(m_UserInfo.FlagCode, "drawable", getPackageName());
		imgFlag.setImageResource(flagCode);

		txtNickName.setText(m_UserInfo.NickName);

		if (SendCall)
		{
			txtState.setText(getString(R.string.video_connect));
			llDisconnect.setVisibility(View.VISIBLE);
			llConnect.setVisibility(View.GONE);

			// The call message is "video_call_" followed by the peer's CallHeart value.
			m_app.getXmppEndPoint().sendMsg(m_UserInfo,"video_call_"+m_UserInfo.CallHeart);
			// The caller waits 25 seconds for an answer before mDisconnectTimeHandler closes the
			// screen.
			mDisconnectTimeHandler.sendEmptyMessageDelayed(0,25000);

			// For peer ids above 1000 a chat note is also sent and stored locally, both with the
			// same timestamp.
			if(m_UserInfo.UserId > 1000)
			{
				long w_Time = System.currentTimeMillis();

				m_app.getXmppEndPoint().sendMsgText(m_UserInfo,"#msguser#video#",w_Time);
				m_app.getDbManager().addMessage(m_UserInfo.UserId, m_app.getResources().getString(R.string.msguser_video), w_Time, 1, 0, 0);
				m_app.getDbManager().addMsgUser(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, m_app.getResources().getString(R.string.msguser_video),false, m_UserInfo.Vip);

			}
		}
		else
		{
			txtState.setText(getString(R.string.video_calls));

			// Vibrate mode vibrates when either setting is 1 and never rings; normal mode rings
			// when NotiSound is 1 and vibrates when NotiVibration is 1; any other mode does
			// neither.
			switch (mAudioManager.getRingerMode()) {
				case AudioManager.RINGER_MODE_VIBRATE:
					if(m_app.getMe().NotiSound == 1){
						mVibratorHandler.sendEmptyMessage(0);
					}
					else if(m_app.getMe().NotiVibration == 1) {
						mVibratorHandler.sendEmptyMessage(0);
					}
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					if(m_app.getMe().NotiSound == 1 && m_app.getMe().NotiVibration == 1){
						bellPlay();
						mVibratorHandler.sendEmptyMessage(0);
					}
					else if(m_app.getMe().NotiSound == 1 && m_app.getMe().NotiVibration == 0){
						bellPlay();
					}
					else if(m_app.getMe().NotiSound == 0 && m_app.getMe().NotiVibration == 1) {
						mVibratorHandler.sendEmptyMessage(0);
					}
					break;
			}

			llDisconnect.setVisibility(View.GONE);
			llConnect.setVisibility(View.VISIBLE);

			// An incoming call rings for 20 seconds before the screen closes itself.
			mDisconnectTimeHandler.sendEmptyMessageDelayed(0,20000);
		}

		imgDisconnect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_app.getXmppEndPoint().sendMsg(m_UserInfo,"video_disconnect");
				finish();
			}
		});

		imgAccept.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ringing stops at once; the room flow then runs through server callbacks.
				bellStop();
				makeVideoRoom();
			}
		});

		imgRefusal.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				bellStop();
				m_app.getXmppEndPoint().sendMsg(m_UserInfo,"video_refusal");
				finish();
			}
		});

		imgBlock.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				bellStop();
				m_app.getXmppEndPoint().sendMsg(m_UserInfo,"video_refusal");
				// The block request finishes after finish(); its success callback records the
				// block in the local database.
				memberBlock();
				finish();
			}
		});
	}

	private	void	memberBlock()
	{
		m_app.getWeb().setBlock(this, m_app.getMe().UserId, m_UserInfo.UserId, false, new Net.OnResponseListener()
		{
			@Override
			public void onSuccess(Net.ResponseResult p_result)
			{
				m_app.getDbManager().addBlockUser(m_UserInfo.UserId);
			}

			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
				Toast.makeText(VideoAiConnectActivity.this,serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
			}
		});
	}

	private void makeVideoRoom()
	{
		m_app.getWeb().getVideoUrl(this, m_app.getMe().UserId, m_UserInfo.UserId, new Net.OnResponseListener()
		{
			@Override
			public void onSuccess(Net.ResponseResult p_result)
			{
				Net.GetVideoUrl w_result	= (Net.GetVideoUrl)p_result;
				String   w_uKey         = w_result.roomUrl;
				// A null or empty room address falls back to the app's signal URL.
				if(w_uKey == null || "".equals(w_uKey))
				{
					w_uKey = m_app.getSignalUrl();
				}

				// For example, a base "B" gives "B/?r=liveroom_1700000000000_12_34", from the
				// current millis, my id 12 and peer id 34.
				String roomId = w_uKey + String.format("/?r=liveroom_%d_%d_%d", System.currentTimeMillis(),m_app.getMe().UserId,m_UserInfo.UserId);

				connectRoom(roomId);
			}

			@Override
			public void onFailure(int ErrCode, String p_strErrorMsg)
			{
				Toast.makeText(VideoAiConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
			}
		});

	}

	private void connectRoom(final String p_roomId) 
	{
		// Splitting the part from "/?r=" on "_" gives indices 1 to 3 as time, my id and peer id,
		// for example "…liveroom_1700000000000_12_34" gives 1700000000000, 12 and 34.
		String[] roomInfo		= p_roomId.substring(p_roomId.lastIndexOf("/?r=")).split("_");

		// Sends time, my id and peer id as strings, plus the full room id.
		m_app.getWeb().getVideoLog(this, roomInfo[1], roomInfo[2], roomInfo[3], p_roomId, new Net.OnResponseListener()
		{
			@Override
			public void onSuccess(Net.ResponseResult p_result)
			{
				Net.VideoLogIndex w_result	= (Net.VideoLogIndex)p_result;
				m_VideoIndex			= w_result.videoIndex;

				// The server's log index is appended after '#', the "<room>#<index>" form that
				// gotoVideoChatting reads and the peer's screen receives.
				String w_RoomId = p_roomId + "#" + m_VideoIndex;
				// The chat screen is started before the start message reaches the peer.
				gotoVideoChatting(w_RoomId);
				m_app.getXmppEndPoint().sendVideoStartMsg(m_UserInfo,w_RoomId);
			}

			@Override
			public void onFailure(int ErrCode, String p_strErrorMsg)
			{
				Toast.makeText(VideoAiConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void gotoVideoChatting(String p_roomId)
	{
		// Cancels the no-answer timeout so it cannot close this screen while the chat runs.
		mDisconnectTimeHandler.removeMessages(0);
		int w_nMaxTimeInSeconds        = -1;  //무한대


		String[]	str	= p_roomId.split("#");
		// The room id must have the form "<room>#<int>"; without a '#' or a number after it, this
		// line throws.
		m_VideoIndex    = Integer.parseInt(str[1]);

		Intent w_i = new Intent(this, VideoChatActivity.class);
		w_i.putExtra("user", m_UserInfo);
		w_i.putExtra("roomId", str[0]);
		w_i.putExtra("MaxTimeInSeconds", w_nMaxTimeInSeconds);

		// Returned as "DeviceTime" in the result and passed on to the end log.
		w_i.putExtra("DeviceTime","0");
		w_i.putExtra("ToUser",String.valueOf(m_UserInfo.UserId));
		w_i.putExtra("FromUser",String.valueOf(m_app.getMe().UserId));
		w_i.putExtra("VideoLogIndex",m_VideoIndex);

		startActivityForResult(w_i, VIDEO_DIRET_REQ);
	}

	private void getUserItem()
	{
		m_app.getWeb().getUserItem(this, m_app.getMe().UserId, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				Net.HeartCoinResult w_result  = (Net.HeartCoinResult)p_result;
				// Refreshes the heart and coin balance after a call and saves it.
				m_app.getMe().Heart = w_result.Heart;
				m_app.getMe().Coin  = w_result.Coin;
				m_app.getMe().save(VideoAiConnectActivity.this);
			}

			@Override
			public void onFailure(int ErrCode, String p_strErrorMsg) {
				// Failure
				Toast.makeText(VideoAiConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
				finish();

			}
		});
	}

	@Override
	public void onActivityResult(int p_nRequestCode, int p_nResultCode, Intent p_data)
	{

		Intent intent = new Intent();
		// RESULT_OK is set on every return, even when the chat screen did not return OK.
		setResult(RESULT_OK, intent);

		if (p_nResultCode != RESULT_OK)
			return;

		if (p_nRequestCode == VIDEO_DIRET_REQ)
		{
			int w_nVideoChattingTimeInSeconds               = p_data.getIntExtra("ChatTimeInSeconds", 0);
			boolean w_bAutoDisconnected = p_data.getBooleanExtra("AutoDisconnected", false);

			String w_time = p_data.getStringExtra("DeviceTime");
			String w_toUser = p_data.getStringExtra("ToUser");
			String w_fromUser = p_data.getStringExtra("FromUser");

			// One second is taken off the reported length, so 61 seconds are logged as 60.
			m_app.getWeb().getVideoEndLog(this, w_time, w_toUser, w_fromUser,w_nVideoChattingTimeInSeconds-1, m_VideoIndex, new Net.OnResponseListener()
			{
				@Override
				public void onSuccess(Net.ResponseResult p_result)
				{
					getUserItem();
					finish();
				}

				@Override
				public void onFailure(int ErrCode, String p_strErrorMsg)
				{
					Toast.makeText(VideoAiConnectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();
					finish();
				}
			});
			// finish runs right after the request; its callbacks run later and may call finish
			// again.
			finish();
		}
	}
	
	@Override
	public void	onVideoConnMessage(UserInfo p_userInfo, String	p_Content, Long	p_SendTime)
	{
		// Messages from the current peer end the screen for each known content; unknown contents
		// are ignored.
		if(m_UserInfo.UserId == p_userInfo.UserId)
		{
			if ("video_disconnect".equals(p_Content))
			{
				finish();
			}
			else if ("video_change_heart".equals(p_Content))
			{
				Toast.makeText(this, getString(R.string.video_change_heart), Toast.LENGTH_LONG).show();
				finish();
			}
			else if ("video_refusal".equals(p_Content))
			{
				Toast.makeText(this, getString(R.string.video_refusal), Toast.LENGTH_LONG).show();
				finish();
			}
			else if ("video_not".equals(p_Content))
			{
				Toast.makeText(this, getString(R.string.video_refusal_state), Toast.LENGTH_LONG).show();
				finish();
			}
			else if ("video_connect".equals(p_Content))
			{
				Toast.makeText(this, getString(R.string.video_on_the_phone), Toast.LENGTH_LONG).show();
				finish();
			}
			else if ("video_not_ready".equals(p_Content))
			{
				Toast.makeText(this, getString(R.string.video_error), Toast.LENGTH_LONG).show();
				finish();
			}
			else if ("video_no_time".equals(p_Content))
			{
				Toast.makeText(this, getString(R.string.video_no_time), Toast.LENGTH_LONG).show();
				finish();
			}
		}
		else
		{
			// Another user calling while this screen is open is answered with "video_connect",
			// which the other side shows as busy before closing.
			if(p_Content.startsWith("video_call_"))
			{
				m_app.getXmppEndPoint().sendMsg(p_userInfo,"video_connect");
			}
		}
	}

	@Override
	public void	onVideoConnOkMessage(UserInfo p_userInfo, String	p_Content, Long	p_SendTime)
	{
		// The content is the "<room>#<index>" form that gotoVideoChatting splits.
		gotoVideoChatting(p_Content);
	}

	/**
	 * Each message vibrates for 2 seconds and schedules the next in 3 seconds, giving a 1-second
	 * pause, until bellStop removes the pending message.
	 */
	private Handler mVibratorHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			vibrator.vibrate(2000);
			mVibratorHandler.sendEmptyMessageDelayed(0, 3000);
		}
	};

	/**
	 * Any message it receives closes the screen; it is used for the 25- and 20-second timeouts.
	 */
	private Handler mDisconnectTimeHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			finish();
		}
	};
}
