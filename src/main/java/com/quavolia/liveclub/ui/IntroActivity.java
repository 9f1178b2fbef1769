/*
 * Shows an animated splash screen, then decides which screen comes next. onCreate starts the logo
 * animation and a two-second countdown in timeHandler. On Korean-language devices it also requests
 * couple counts, which coupleHandler animates upward. Meanwhile a background thread compares the
 * installed version with the store page and either offers an update or calls loginCheck.
 * loginCheck logs in with stored credentials, fills the application's user record and stores the
 * chosen screen in the shared intent field, then startApp hands off to lodingHandler, which
 * launches it once the remaining time has passed and m_Count exceeds 42.
 */
package com.quavolia.liveclub.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.igaworks.IgawCommon;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.util.Util;
import com.quavolia.liveclub.xmpp.XmppEndPointService;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class IntroActivity extends Activity
{
	String TAG = "IntroActivity"; 
	
	private ApplicationSetting m_app =  null;
	
	/**
	 * Milliseconds of splash time left. timeHandler counts it down from 2000 to 0, startApp delays
	 * the launch by whatever remains, and the back button is ignored until it reaches 0.
	 */
	private int time = 2000;

	/**
	 * Next screen, set by one of loginCheck's branches before each startApp call and launched by
	 * lodingHandler.
	 */
	private Intent intent = null;

	private boolean m_NewMsg = false;
	private int m_PostNo = 0;
	
	/**
	 * Animation step shared by coupleHandler and lodingHandler; any value above 42 releases the
	 * launch, so 50 skips the animation entirely.
	 */
	private int m_Count;

	private TextView m_txtYesterday;
	private TextView m_txtToltal;
	
	private int m_intYesterday;
	private int m_intTotal;
	
	/**
	 * Per-tick increment, one fortieth of the real count, so that 40 ticks come close to the
	 * target.
	 */
	private int m_intYesterdayCnt;
	private int m_intTotalCnt;
	
	private int m_intYesterdayVal;
	private int m_intTotalVal;
		
	private String m_strStatusMessage = "";

	/**
	 * Created during construction on the main thread, so the toast is shown there even when the
	 * login callback runs on another thread; the message is cleared after it is shown.
	 */
	private Handler toastHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Toast.makeText(IntroActivity.this, m_strStatusMessage, Toast.LENGTH_LONG).show();
			m_strStatusMessage = "";
		}
	};
	
	// Waits until the couple count animation has finished before moving on
	private Handler lodingHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(m_Count > 42)
			{
				// Stops the once-a-second count ticks so they do not keep running after the next
				// screen starts.
				coupleHandler.removeMessages(0);
				startActivity(intent);
				finish();
			}
			else
				sendEmptyMessageDelayed(0, 500);				
		}
	};

	private Handler timeHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Trace: the message at 1s turns 2000 into 1000, the one at 2s turns it into 0, and
			// the one at 3s ends the chain.
			if(time > 0)
			{
				time-=1000;
				timeHandler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	};
	
	private Handler coupleHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Example: Total 12345 gives a step of 308, so after 40 ticks 50ms apart the text
			// reads 12,320. The next tick shows the exact 12,345, and later ticks come a second
			// apart, so m_Count goes 41, 42, 43 and lodingHandler passes about two seconds after
			// the exact values appear.
			if(m_Count < 40)
			{
				m_Count++;
				m_intYesterdayVal += m_intYesterdayCnt;
				m_intTotalVal += m_intTotalCnt;
				m_txtYesterday.setText(String.format("%,d", m_intYesterdayVal));
				m_txtToltal.setText(String.format("%,d", m_intTotalVal));			
				sendEmptyMessageDelayed(0, 50);
			}
			else
			{
				m_txtYesterday.setText(String.format("%,d", m_intYesterday));
				m_txtToltal.setText(String.format("%,d", m_intTotal));			
				m_Count++;
				sendEmptyMessageDelayed(0, 1000);
			}				
		}
	};	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		IgawCommon.startApplication(this);
		m_app = (ApplicationSetting)getApplicationContext();		
		
		ImageView img_logo = (ImageView) findViewById(R.id.intro_img_logo);
		Animation aniLogo = AnimationUtils.loadAnimation(this, R.anim.ani_logo);
		img_logo.startAnimation(aniLogo);
		 
		LinearLayout w_CoupleCnt = (LinearLayout) findViewById(R.id.intro_ll_couplecnt);
		// Only a Korean-language device shows and animates the counts; elsewhere the panel is
		// hidden and m_Count is preset so the launch is not held back.
		if("ko".equals(Util.getThisLanguage(IntroActivity.this)))
		{
			w_CoupleCnt.setVisibility(View.VISIBLE);
			checkCouple();
		}
		else 
		{
			w_CoupleCnt.setVisibility(View.GONE);
			m_Count = 50; //애니메이션 볼일없다.ㅋㅋㅋㅋ
		}
		
		timeHandler.sendEmptyMessageDelayed(0, 1000);

		// NewMsg and PostNo from the launching intent are forwarded to CategoryActivity after a
		// status-0 login.
		Intent intentReturn = getIntent();
		if (intentReturn != null)
		{
			m_NewMsg = intentReturn.getBooleanExtra("NewMsg", false);
			m_PostNo = intentReturn.getIntExtra("PostNo", 0);
		}

		// Runs off the main thread because the store page fetch can block for up to 30 seconds.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				doVersionCheck();
			}
		}).start();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		IgawCommon.startSession(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
        
        IgawCommon.endSession();
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored while the countdown runs; if startApp stops timeHandler with time still
		// above 0, back stays ignored.
		if (time <= 0)
		{
			finish();
		}
	}

	private void checkCouple()
	{
		m_txtYesterday= (TextView) findViewById(R.id.intro_txt_yesterday);
		m_txtToltal = (TextView) findViewById(R.id.intro_txt_total);
		m_app.getWeb().getCoupleCnt(this, new Net.OnResponseListener(){

			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				Net.GetCoupleCnt w_result = (Net.GetCoupleCnt)p_result;	
				m_intYesterday = w_result.Yesterday;
				m_intTotal = w_result.Total;
				m_intYesterdayVal = 0;
				m_intTotalVal = 0;
				// Integer division drops the remainder, e.g. Yesterday 99 gives step 2 and climbs
				// only to 80 before the exact value replaces it.
				m_intYesterdayCnt = m_intYesterday/40;
				m_intTotalCnt = m_intTotal/40; 
				m_Count = 0;
				coupleHandler.sendEmptyMessage(0);
			}

			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) 
			{
				// With no counts to show, lodingHandler passes at once, as in other locales.
				m_Count = 50;
			}});
	}
	
	private void doVersionCheck()
	{
		String w_strCurVersion = Util.getAppVersion(IntroActivity.this);
		// Starts equal to the installed version, so a failed fetch or a missing version element (a
		// null from first() throws inside the try) counts as up to date.
		String w_strMarketVersion = w_strCurVersion;

		try
		{
			Document w_Doc = Jsoup
					.connect(System.getProperty("liveclub.store", "https://play.google.com") + "/store/apps/details?id=" + m_app.getPackageName() + "&hl=en")
					.timeout(30000)
					.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
					.referrer("http://www.google.com").get();
			w_strMarketVersion = w_Doc.select("div[itemprop=softwareVersion]").first().ownText();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// A plain string comparison, so any difference from the listed version, not only a newer
		// one, brings up the dialog.
		if (!(w_strCurVersion.equals(w_strMarketVersion)))
		{
			final String w_strUpdateMessage = String.format(getString(R.string.new_version), w_strMarketVersion);

			// The dialog must be built on the UI thread, while the else branch below calls
			// loginCheck on this background thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					new AlertDialog.Builder(IntroActivity.this).setTitle("App Update")
							.setMessage(w_strUpdateMessage).setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							final String appPackageName = getPackageName();
							try
							{
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
										+ appPackageName)));
							}
							catch (ActivityNotFoundException anfe)
							{
								// When no app handles market: links, the web store page opens
								// instead; the activity finishes either way.
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://play.google.com/store/apps/details?id="
												+ appPackageName)));
							}
							finish();
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							loginCheck();
						}
					}).show();
				}
			});
		}
		else
			loginCheck();
	}

	private void loginCheck()
	{
		SharedPreferences w_sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		if (w_sp != null)
		{
			String w_Signup = w_sp.getString("Signup", "");
			String w_Id = w_sp.getString("Id", "");
			String w_Password = w_sp.getString("Pw", "");
			// Schedule defaults are a 0:00 start and a 23:59 end when nothing is stored.
			m_app.m_TimeS_h = w_sp.getInt("timeS_h", 0);
			m_app.m_TimeS_m = w_sp.getInt("timeS_m", 0);
			m_app.m_TimeE_h = w_sp.getInt("timeE_h", 23);
			m_app.m_TimeE_m = w_sp.getInt("timeE_m", 59);
			
			// All three stored values must be non-empty before a login is attempted; otherwise the
			// user goes to GuideActivity.
			if (!"".equals(w_Signup) && !"".equals(w_Id) && !"".equals(w_Password))
			{

				m_app.getWeb().login(this, w_Signup, w_Id, w_Password, Util.getDeviceId(this),
						Util.getPhoneNumber(this), m_app.getGcmToken(), Util.getAppVersion(this), Util.getPhoneInfo(), new Net.OnResponseListener()
						{
							@Override
							public void onSuccess(Net.ResponseResult p_result)
							{
								Net.LoginResult w_result = (Net.LoginResult) p_result;
								// Statuses 0 and 1 are accepted: 1 gives CategoryActivity movefreg
								// 1, and 0 forwards the notification extras instead.
								if (w_result.Status == 0 || w_result.Status == 1)
								{
									m_app.getMe().UserId = w_result.UserId;
									m_app.getMe().ImageUrl = w_result.ImageURL;
									m_app.getMe().Heart = w_result.Heart;
									m_app.getMe().Coin = w_result.Coin;
									m_app.getMe().NickName = w_result.NickName;
									m_app.getMe().Sex = w_result.Sex;
									m_app.getMe().Age = w_result.Age;
									m_app.getMe().CallHeart = w_result.CallHeart;
									m_app.getMe().Local = w_result.Local;
									m_app.getMe().FlagCode = w_result.FlagCode;
									m_app.getMe().Motto = w_result.Motto;
									m_app.getMe().Job = w_result.Job;
									m_app.getMe().VideoState = w_result.VideoState;
									m_app.getMe().Category = w_result.Category;
									m_app.getMe().save(IntroActivity.this);
								
									int w_CountXmpp = 0;
									
									// Polls at most 50 times at 100ms intervals, about five
									// seconds, for the XMPP endpoint, blocking whichever thread
									// delivers this callback.
									while(m_app.getXmppEndPoint() == null && w_CountXmpp < 50)
									{
										w_CountXmpp++;
										try
										{
											Thread.sleep(100);
										}
										catch(Exception e){}
									}
									
									// A service started before the endpoint exists waits for it.
									if (m_app.getXmppEndPoint() == null || !m_app.getXmppEndPoint().isConnected())
									{
										m_app.startService(new Intent(m_app, XmppEndPointService.class));
									}

									if (w_result.Status == 1)
									{
										intent = new Intent(IntroActivity.this, CategoryActivity.class);
										intent.putExtra("movefreg", 1);
										startApp();
									}
									else
									{
										intent = new Intent(IntroActivity.this, CategoryActivity.class);
										intent.putExtra("NewMsg", m_NewMsg);
										intent.putExtra("PostNo", m_PostNo);
										startApp();
									}
									
									// Runs after startApp, which only schedules the launch. Sex 0
									// maps to sort value 2, 1 stays 1, and any other value maps to
									// 0; the local and sorting filters reset to 0.
									int sexCheck = m_app.getMe().Sex;
									if(sexCheck == 0)
										sexCheck = 2;
									else if(sexCheck == 1)
										sexCheck = 1;
									else sexCheck = 0;
									m_app.sortSex = sexCheck;
									m_app.sortLocal = 0;
									m_app.sortSorting = 0;
								}
								else
								{
									m_strStatusMessage = "";
									// StatusTime is in seconds and is scaled to milliseconds for
									// DateUtils. Statuses 2 and 5 then replace this text, and
									// other rejected statuses such as 6 leave it empty.
									if ((w_result.Status == 3 || w_result.Status == 4) || w_result.Status > 10)
									{
										long w_BlockEndTime = Long.parseLong(w_result.StatusTime) * 1000;
										String strDate = DateUtils.formatDateTime(IntroActivity.this, w_BlockEndTime, 
											DateUtils.FORMAT_SHOW_DATE | 
											DateUtils.FORMAT_SHOW_TIME |
											DateUtils.FORMAT_ABBREV_MONTH |
											DateUtils.FORMAT_SHOW_YEAR);
											
										m_strStatusMessage = String.format(getString(R.string.login_err_block), strDate);
									}

									switch (w_result.Status)
									{
										case 2:
											m_strStatusMessage = getString(R.string.msg_status_deleted);
											break;
											
										case 5:
											m_strStatusMessage = getString(R.string.msg_status_disabled);
											break;
									}

									// The toast is posted through toastHandler, and the activity
									// closes without opening another screen.
									toastHandler.sendEmptyMessage(0);
									finish();
								}
							}

							@Override
							public void onFailure(int p_ErrCode, String p_strErrorMsg)
							{
								// Error code 900 still opens CategoryActivity, with movefreg 2;
								// any other failure goes to GuideActivity.
								if(p_ErrCode == 900)
								{
									intent = new Intent(IntroActivity.this, CategoryActivity.class);
									intent.putExtra("movefreg", 2);
								}
								else
								{
									intent = new Intent(IntroActivity.this, GuideActivity.class);
								}
								startApp();
							}
						});

			}
			else
			{
				intent = new Intent(IntroActivity.this, GuideActivity.class);
				startApp();
			}
		}
		else
		{
			intent = new Intent(IntroActivity.this, GuideActivity.class);
			startApp();
		}
	}

	private void startApp()
	{
		// Example: if login finishes 1.2 seconds after onCreate, time is 1000, so lodingHandler
		// first checks 1000ms later and timeHandler stops; once time is 0, the check runs at once.
		if (time > 0)
		{
			lodingHandler.sendEmptyMessageDelayed(0, time);
			timeHandler.removeMessages(0);
		}
		else
			lodingHandler.sendEmptyMessage(0);
	}
}
