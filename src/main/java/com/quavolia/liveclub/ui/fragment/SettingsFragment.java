/*
 * Runs the user's settings screen: the account id, toggles for video-call availability,
 * notification sound, vibration and comment notifications, the quiet-time start and end, links to
 * the terms and privacy pages, unregistering, and the store page. Each toggle flips an int flag on
 * m_app.getMe(), swaps the button image and saves that object. All but the comment toggle also
 * call MainActivity. init registers the fragment as MainActivity's SettingsListener and onDestroy
 * removes it, so MainActivity can push changes back through the onSettings callbacks. onAttach
 * must run before onCreateView, because init uses m_mainActivity.
 */
package com.quavolia.liveclub.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.ui.MainActivity;
import com.quavolia.liveclub.ui.WebViewActivity;
import com.quavolia.liveclub.util.Util;
import com.quavolia.liveclub.xmpp.SettingsListener;
import com.quavolia.liveclub.xmpp.XmppEndPoint;
import com.quavolia.liveclub.xmpp.XmppEndPointService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsFragment extends Fragment implements TimeDialogFragment.OnDialogTimeListener , SettingsListener , YorNDialogFragment.OnDialogYorNInputListener {
    private String TAG = "FriendFragment";
	private ApplicationSetting m_app = null;
    private MainActivity m_mainActivity = null;

    private ImageView m_btnVideoState = null;
    private ImageView m_btnSound = null;
    private ImageView m_btnVibration = null;
    private ImageView m_btnPostCommentNoti = null;
    private TextView m_TimeStart = null;
    private TextView m_TimeEnd = null;
    private TimeDialogFragment m_TimeDialogFragment = null;
    /**
     * Guards the video toggle against repeat taps while its server request is pending; the click
     * clears it and both server callbacks set it back to true.
     */
    private boolean blVideoState = true;

    private YorNDialogFragment m_YorNDialogFragment = null;

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Needs an attached activity; m_app is read before super.onCreate.
    	m_app = ((ApplicationSetting)this.getActivity().getApplicationContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View w_view = inflater.inflate(R.layout.fragment_settings, container, false);
    	this.init(w_view);
        return w_view;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_mainActivity = (MainActivity)activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaching the listener stops MainActivity from calling into a fragment whose views are
		// gone.
		m_mainActivity.setSettingsListener(null);
	}
	   
	/**
	 * Binds the views, fills them from stored login data and the flags in m_app.getMe(), then
	 * wires every click handler.
	 */
	private void init(View p_view) {
		m_mainActivity.setSettingsListener(this);
		TextView txtId = (TextView)p_view.findViewById(R.id.setting_txt_id);
		m_btnVideoState = (ImageView)p_view.findViewById(R.id.setting_btn_video);
		m_btnSound = (ImageView)p_view.findViewById(R.id.setting_btn_sound);
		m_btnVibration = (ImageView)p_view.findViewById(R.id.setting_btn_vibration);
		m_btnPostCommentNoti = (ImageView)p_view.findViewById(R.id.setting_btn_comment);
		LinearLayout w_llTimeStart = (LinearLayout)p_view.findViewById(R.id.setting_btn_time_start);
		LinearLayout w_llTimeEnd = (LinearLayout)p_view.findViewById(R.id.setting_btn_time_end);
		m_TimeStart = (TextView)p_view.findViewById(R.id.setting_time_start);
		m_TimeEnd = (TextView)p_view.findViewById(R.id.setting_time_end);

		LinearLayout terms = (LinearLayout)p_view.findViewById(R.id.setting_terms);
		LinearLayout privacy = (LinearLayout)p_view.findViewById(R.id.setting_privacy);
		LinearLayout unregister = (LinearLayout)p_view.findViewById(R.id.setting_unregister);
		LinearLayout version = (LinearLayout)p_view.findViewById(R.id.setting_version);
		TextView txtVersion = (TextView)p_view.findViewById(R.id.setting_txt_version);
		 
		// Keys that are not stored fall back to empty strings, so an unknown sign-up type shows
		// the plain stored id.
		SharedPreferences w_sp = m_mainActivity.getSharedPreferences("UserInfo" , Activity.MODE_PRIVATE);
		String w_Signup = "";
		String w_Id = "";
		if(w_sp != null) {
	        w_Signup = w_sp.getString("Signup", "");
			w_Id = w_sp.getString("Id", "");
		}

		// Facebook accounts show a fixed label instead of the stored id.
		if("facebook".equals(w_Signup)) {
			w_Id = getString(R.string.setting_id_facebook);
		}
		
		txtId.setText(w_Id);

        // videoBtnCheck mirrors VideoState: 0 means off and any other value means on;
        // setUserVideoState flips from this.
        if(m_app.getMe().VideoState == 0) {
			m_btnVideoState.setImageResource(R.drawable.menu_btn_off);
            videoBtnCheck = false;
		} else {
            m_btnVideoState.setImageResource(R.drawable.menu_btn_on);
            videoBtnCheck = true;
		}
		
		if(m_app.getMe().NotiSound == 0) {
			m_btnSound.setImageResource(R.drawable.menu_btn_off);
		} else {
			m_btnSound.setImageResource(R.drawable.menu_btn_on);
		}
		
		if(m_app.getMe().NotiVibration == 0) {
			m_btnVibration.setImageResource(R.drawable.menu_btn_off);
		} else {
			m_btnVibration.setImageResource(R.drawable.menu_btn_on);
		}

		if(m_app.getMe().PostCommentNoti == 0) {
			m_btnPostCommentNoti.setImageResource(R.drawable.menu_btn_off);
		} else {
			m_btnPostCommentNoti.setImageResource(R.drawable.menu_btn_on);
		}
		
		String w_strVersion = Util.getAppVersion(getActivity());
		txtVersion.setText(w_strVersion);
		// Quiet time is kept as separate hour and minute ints, which are joined as "h:m". For
		// example, 23 and 59 give "23:59", which is parsed and then shown in the device's time
		// format.
		m_TimeStart.setText(getDateChange(getTimeMake(m_app.m_TimeS_h + ":" + m_app.m_TimeS_m)));
		m_TimeEnd.setText(getDateChange(getTimeMake(m_app.m_TimeE_h + ":" + m_app.m_TimeE_m)));
		
		// One non-cancelable yes/no dialog is built here and reused for every unregister tap.
		m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
		m_YorNDialogFragment.setCancelable(false);
		
		m_btnVideoState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            if(blVideoState) {
                blVideoState = false;
                setUserVideoState();
            }
            }
        });
		m_btnSound.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				setSound();
			}
		});
		
		m_btnVibration.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				setVibration();
			}
		});

		m_btnPostCommentNoti.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				setPostComment();
			}
		});
		
		w_llTimeStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
	    		m_TimeDialogFragment = TimeDialogFragment.newInstance(SettingsFragment.this);
	    		m_TimeDialogFragment.setCancelable(false);
	    		// The int passed to show (0 for start, 1 for end) comes back as p_SorE in
	    		// onTimeDialogOk and picks which label to update.
	    		m_TimeDialogFragment.show(getFragmentManager() , 0);
			}
		});
		
		w_llTimeEnd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
	    		m_TimeDialogFragment = TimeDialogFragment.newInstance(SettingsFragment.this);
	    		m_TimeDialogFragment.setCancelable(false);
	    		m_TimeDialogFragment.show(getFragmentManager() , 1);
			}
		});

		terms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Both legal pages live under the base address in m_app.URL and open in
				// WebViewActivity.
				webViewGo(m_app.URL + "/imageview/user_agreement.php");
			}
		});
		
		privacy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				webViewGo(m_app.URL + "/imageview/privacy_agreement.php");
			}
		});

		unregister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
	    		m_YorNDialogFragment.show(getFragmentManager(),
	    				getString(R.string.setting_unregist_title),
	    				getString(R.string.setting_unregist_text),
	    				0);
			}
		});
		
		version.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			    final String appPackageName = m_mainActivity.getPackageName(); // getPackageName() from Context or Activity object
			    // The market: scheme opens the store app. If no activity handles it, the web store
			    // address is used instead.
			    try {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			    } catch (ActivityNotFoundException anfe) {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
			    }			
			}
		});
	}

    private boolean videoBtnCheck = true;
    /**
     * Flips the local state first: the button image, the XMPP endpoint state (NoCall for off,
     * Ready for on), VideoState and the saved copy. It then notifies MainActivity and finally
     * reports 0 or 1 to the server. A server failure only shows a toast; the local state keeps its
     * new value.
     */
    private void setUserVideoState() {
        int intOnOff;
        if (videoBtnCheck == true) {
            m_btnVideoState.setImageResource(R.drawable.menu_btn_off);
            videoBtnCheck = false;
            intOnOff = 0;

            m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_NoCall);
            m_app.getMe().VideoState = 0;
        } else {
            m_btnVideoState.setImageResource(R.drawable.menu_btn_on);
            videoBtnCheck = true;
            intOnOff = 1;

            m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_Ready);
            m_app.getMe().VideoState = 1;
        }

        m_app.getMe().save(getActivity());
        m_mainActivity.setVideoCall();

        m_app.getWeb().setUserVideoState(getActivity(), m_app.getMe().UserId, intOnOff, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                // Re-enables the toggle; onFailure does the same, so one failed request does not
                // lock the button.
                blVideoState = true;
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                blVideoState = true;
                // The server error message is used as the name of a string resource. If no
                // resource has that name, getIdentifier returns 0 and the text is shown as it is.
                int serverErrCode = m_app.getResources().getIdentifier(p_strErrorMsg, "string", m_app.getPackageName());
                Toast.makeText(m_app,serverErrCode == 0 ? p_strErrorMsg : m_app.getString(serverErrCode), Toast.LENGTH_LONG).show();
            }
        });
    }
    
	/**
	 * Any nonzero NotiSound counts as on and becomes 0; 0 becomes 1. The change is saved before
	 * MainActivity is told about it.
	 */
	private void setSound() {
		if(m_app.getMe().NotiSound == 0) {
			m_app.getMe().NotiSound = 1;
			m_btnSound.setImageResource(R.drawable.menu_btn_on);
		} else {
			m_app.getMe().NotiSound = 0;
			m_btnSound.setImageResource(R.drawable.menu_btn_off);
		}		
		m_app.getMe().save(getActivity());
		m_mainActivity.setSound();
	}

	private void setVibration() {
		if(m_app.getMe().NotiVibration == 0) {
			m_app.getMe().NotiVibration = 1;
			m_btnVibration.setImageResource(R.drawable.menu_btn_on);
		} else {
			m_app.getMe().NotiVibration = 0;
			m_btnVibration.setImageResource(R.drawable.menu_btn_off);
		}		
        m_app.getMe().save(getActivity());
        m_mainActivity.setVibration();
    }

	/**
	 * Same flip as the other toggles, but MainActivity is not notified.
	 */
	private void setPostComment() {
		if(m_app.getMe().PostCommentNoti == 0) {
			m_app.getMe().PostCommentNoti = 1;
			m_btnPostCommentNoti.setImageResource(R.drawable.menu_btn_on);
        } else {
			m_app.getMe().PostCommentNoti = 0;
			m_btnPostCommentNoti.setImageResource(R.drawable.menu_btn_off);
        }
        m_app.getMe().save(getActivity());
    }

	/**
	 * Parses "H:m" text into epoch milliseconds. Only the hour and minute come from the input. If
	 * parsing fails, the exception is swallowed and the current time is returned, because w_Date
	 * keeps its initial value.
	 */
	public long getTimeMake(String p_time) {
		Date w_Date = new Date();
		try {
	        SimpleDateFormat dateFormat = new SimpleDateFormat("H:m", Locale.getDefault());
	        w_Date = dateFormat.parse(p_time);
		} catch(Exception e) {}
		return w_Date.getTime();
	}
	
	/**
	 * With only FORMAT_SHOW_TIME set, the date part is left out and the device's 12- or 24-hour
	 * style applies.
	 */
	public String getDateChange(long p_time) {
    	int flags = 0;
        flags |= DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(getActivity(), p_time, flags);
	}	
	
    /**
	 * Start Web View
	 */
    public void webViewGo(String url) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("URL", url);
        startActivity(intent);
    }

	/**
	 * Local wipe after the server confirms unregistering. It stops the XMPP service, blanks the
	 * stored login, resets quiet time to 0:00–23:59, clears the database and the user object, then
	 * closes MainActivity.
	 */
	private void unregisterFnc() {
		m_app.stopService(new Intent(m_app, XmppEndPointService.class));
		
		SharedPreferences w_sp = m_mainActivity.getSharedPreferences("UserInfo" , Activity.MODE_PRIVATE);
		SharedPreferences.Editor w_editor = w_sp.edit();
		w_editor.putString("Signup", "");
        w_editor.putString("Id", "");
        w_editor.putString("Pw", "");

        w_editor.putInt("timeS_h", 0);
        w_editor.putInt("timeS_m", 0);
        w_editor.putInt("timeE_h", 23);
        w_editor.putInt("timeE_m", 59);
        // commit writes the preferences synchronously, so they are reset before the database is
        // cleared and the activity finishes.
        w_editor.commit();
		
		m_app.getDbManager().allClearDB();
		m_app.getMe().allClear(m_app);
		
		m_mainActivity.finish();
	}

	@Override
	public void onTimeDialogOk(int p_SorE , long p_Time) {
		if(p_SorE == 0) {
			m_TimeStart.setText(getDateChange(p_Time));
		} else if(p_SorE == 1) {
			m_TimeEnd.setText(getDateChange(p_Time));
		}
		m_TimeDialogFragment = null;			
	}

	@Override
	public void onTimeDialogCancle() {
		m_TimeDialogFragment = null;		
	}

	@Override
	public void onSettingsVideo() {
		if(m_app.getMe().VideoState == 0) {
			m_btnVideoState.setImageResource(R.drawable.menu_btn_off);
            videoBtnCheck =  false;
		} else {
			m_btnVideoState.setImageResource(R.drawable.menu_btn_on);
            videoBtnCheck = true;
		}
	}

	@Override
	public void onSettingsSound() {
		if(m_app.getMe().NotiSound == 0) {
			m_btnSound.setImageResource(R.drawable.menu_btn_off);
		} else {
			m_btnSound.setImageResource(R.drawable.menu_btn_on);
		}
	}

	@Override
	public void onSettingsVibration() {
		if(m_app.getMe().NotiVibration == 0) {
			m_btnVibration.setImageResource(R.drawable.menu_btn_off);
		} else {
			m_btnVibration.setImageResource(R.drawable.menu_btn_on);
		}
	}

	@Override
	public void onDialogYes(int p_data) {
		SharedPreferences w_sp = m_mainActivity.getSharedPreferences("UserInfo" , Activity.MODE_PRIVATE);
		String w_Password = "";
		if(w_sp != null) {
			w_Password = w_sp.getString("Pw", "");
		}
		
		m_app.getWeb().unregester(getActivity(),
				m_app.getMe().UserId, 
				w_Password,
				new Net.OnResponseListener() {

					@Override
					public void onSuccess(Net.ResponseResult p_result) {
						// The answer may come after the user left this screen, so it takes the application.
						Toast.makeText(m_app, m_app.getString(R.string.setting_unregist_ok), Toast.LENGTH_LONG).show();
						// The local data is cleared only after the server has accepted the
						// request.
						unregisterFnc();
					}

					@Override
					public void onFailure(int p_ErrCode, String p_strErrorMsg) {
		    			// Same lookup as the video failure: the server message is tried as a
		    			// string resource name, and its raw text is shown when no resource
		    			// matches.
		    			int serverErrCode = m_app.getResources().getIdentifier(p_strErrorMsg, "string", m_app.getPackageName());
		    			Toast.makeText(m_app,serverErrCode == 0 ? p_strErrorMsg : m_app.getString(serverErrCode), Toast.LENGTH_LONG).show();
					}
				});
	}

	@Override
	public void onDialogNo(int p_data) {
	}
}
