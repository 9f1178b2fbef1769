/*
 * Lets the user pick one of nine categories, marking the current choice with an image and showing
 * a server-supplied text beside each slot. The starting choice comes from the cached user profile
 * in the application object. Tapping a slot sends the choice to the server; on success the profile
 * is updated, the mark moves, and MainActivity is started with the extras this screen was launched
 * with. The back key opens an end dialog instead of closing. The dialog's leave and review
 * actions, and an end-app message from the XMPP endpoint, each finish the screen.
 */
package com.quavolia.liveclub.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.igaworks.IgawCommon;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.ui.fragment.EndDialogFragment;
import com.quavolia.liveclub.xmpp.EndAppListener;

public class CategoryActivity extends FragmentActivity implements EndDialogFragment.OnDialogEndInputListener,EndAppListener{

	private String TAG = CategoryActivity.class.getSimpleName();
	private ApplicationSetting m_app = null;
	private EndDialogFragment m_EndDialogFragment;
	
	// Category
	private int mCategoryChoice = 0;
	/**
	 * Slot n of these image and text rows stands for category value n, from 1 to 9.
	 */
	private ImageView m_imgChoice01,m_imgChoice02,m_imgChoice03;
	private ImageView m_imgChoice04,m_imgChoice05,m_imgChoice06;
	private ImageView m_imgChoice07,m_imgChoice08,m_imgChoice09;
	private TextView m_txtFriend01,m_txtFriend02,m_txtFriend03;
	private TextView m_txtFriend04,m_txtFriend05,m_txtFriend06;
	private TextView m_txtFriend07,m_txtFriend08,m_txtFriend09;
	
	/**
	 * These values come from the launching intent and are only passed on to MainActivity after a
	 * category is saved.
	 */
	private int m_profile_action = 0;
	private boolean m_NewMsg = false;
	private int m_PostNo = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		
		init();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The session starts here and ends in onPause, so it covers the time the screen is in the
		// foreground.
		IgawCommon.startSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		IgawCommon.endSession();
	}
	
	private void init()
	{
		// The cast holds only while the application class declared for the app is
		// ApplicationSetting.
		m_app = (ApplicationSetting)getApplicationContext();
		
		Intent intent = getIntent();
		if(intent != null)
		{
			// A missing extra falls back to 0 or false, which is also the value MainActivity then
			// receives.
			m_profile_action = intent.getIntExtra("movefreg", 0);
			m_NewMsg = intent.getBooleanExtra("NewMsg", false);
			m_PostNo = intent.getIntExtra("PostNo", 0);
		}
		
		// Registering here is what lets onEndAppMessage close this screen when the XMPP endpoint
		// reports it.
		m_app.getXmppEndPoint().setEndAppCategoryListener(this);

		m_imgChoice01 = (ImageView) findViewById(R.id.category_img_choice_01);
		m_imgChoice02 = (ImageView) findViewById(R.id.category_img_choice_02);
		m_imgChoice03 = (ImageView) findViewById(R.id.category_img_choice_03);
		m_imgChoice04 = (ImageView) findViewById(R.id.category_img_choice_04);
		m_imgChoice05 = (ImageView) findViewById(R.id.category_img_choice_05);
		m_imgChoice06 = (ImageView) findViewById(R.id.category_img_choice_06);
		m_imgChoice07 = (ImageView) findViewById(R.id.category_img_choice_07);
		m_imgChoice08 = (ImageView) findViewById(R.id.category_img_choice_08);
		m_imgChoice09 = (ImageView) findViewById(R.id.category_img_choice_09);
		m_txtFriend01 = (TextView) findViewById(R.id.category_txt_friend_01);
		m_txtFriend02 = (TextView) findViewById(R.id.category_txt_friend_02);
		m_txtFriend03 = (TextView) findViewById(R.id.category_txt_friend_03);
		m_txtFriend04 = (TextView) findViewById(R.id.category_txt_friend_04);
		m_txtFriend05 = (TextView) findViewById(R.id.category_txt_friend_05);
		m_txtFriend06 = (TextView) findViewById(R.id.category_txt_friend_06);
		m_txtFriend07 = (TextView) findViewById(R.id.category_txt_friend_07);
		m_txtFriend08 = (TextView) findViewById(R.id.category_txt_friend_08);
		m_txtFriend09 = (TextView) findViewById(R.id.category_txt_friend_09);
		
		// A stored value outside 1 to 9 leaves every mark hidden.
		mCategoryChoice = m_app.getMe().Category;
		
		changeChoiceCategory();
		
		// One dialog instance is created and shown again on each back press.
		m_EndDialogFragment = EndDialogFragment.newInstance(this);

		// The request runs asynchronously, so the slot texts keep their layout text until a reply
		// arrives, and they keep it for good on failure.
		checkCategoryFriend();
	}
	
	@Override
	public void onBackPressed() {
		
		// The back key never closes this screen directly; it closes only through the dialog
		// callbacks.
		m_EndDialogFragment.show(getSupportFragmentManager());
	}
	
	/**
	 * If the view id is not one of the nine, mCategoryChoice keeps its old value and that value is
	 * still sent to the server.
	 */
	public void categoryChoice(View v)
	{
		switch (v.getId()) {
		case R.id.category_01:
			mCategoryChoice = 1;
			break;
		case R.id.category_02:
			mCategoryChoice = 2;
			break;
		case R.id.category_03:
			mCategoryChoice = 3;
			break;
		case R.id.category_04:
			mCategoryChoice = 4;
			break;
		case R.id.category_05:
			mCategoryChoice = 5;
			break;
		case R.id.category_06:
			mCategoryChoice = 6;
			break;
		case R.id.category_07:
			mCategoryChoice = 7;
			break;
		case R.id.category_08:
			mCategoryChoice = 8;
			break;
		case R.id.category_09:
			mCategoryChoice = 9;
			break;

		default:
			break;
		}
		
		// The profile and the mark change only in onSuccess; on failure mCategoryChoice already
		// holds the new value while the screen still marks the old one.
		m_app.getWeb().setCategory(this, m_app.getMe().UserId, mCategoryChoice,new Net.OnResponseListener() {
			
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				
				m_app.getMe().Category = mCategoryChoice;
				
				changeChoiceCategory();
				
				// This screen is not finished, so it stays below MainActivity on the back stack.
				Intent intent = new Intent(CategoryActivity.this, MainActivity.class);
				intent.putExtra("movefreg", m_profile_action);
				intent.putExtra("NewMsg", m_NewMsg);
				intent.putExtra("PostNo", m_PostNo);
				startActivity(intent);
				
				// Only the first successful choice hands on the original movefreg value; for
				// example, 3 is sent the first time and 0 on any later choice, while NewMsg and
				// PostNo are sent unchanged each time.
				if(m_profile_action != 0)
				{
					m_profile_action = 0;
				}
			}
			
			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
				// The server error text is used as a string resource name; getIdentifier returns 0
				// when no resource matches, and the text is then shown as it is.
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
				Toast.makeText(CategoryActivity.this, serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode),  Toast.LENGTH_LONG).show();
				
			}
		});
		
	}
	
	
	/**
	 * Every mark is hidden first, so exactly one is visible afterwards; for example, a choice of 4
	 * shows only m_imgChoice04.
	 */
	private void changeChoiceCategory()
	{
		m_imgChoice01.setVisibility(View.GONE);
		m_imgChoice02.setVisibility(View.GONE);
		m_imgChoice03.setVisibility(View.GONE);
		m_imgChoice04.setVisibility(View.GONE);
		m_imgChoice05.setVisibility(View.GONE);
		m_imgChoice06.setVisibility(View.GONE);
		m_imgChoice07.setVisibility(View.GONE);
		m_imgChoice08.setVisibility(View.GONE);
		m_imgChoice09.setVisibility(View.GONE);
		
		switch (mCategoryChoice) {
		case 1:
			m_imgChoice01.setVisibility(View.VISIBLE);
			break;
		case 2:
			m_imgChoice02.setVisibility(View.VISIBLE);
			break;
		case 3:
			m_imgChoice03.setVisibility(View.VISIBLE);
			break;
		case 4:
			m_imgChoice04.setVisibility(View.VISIBLE);
			break;
		case 5:
			m_imgChoice05.setVisibility(View.VISIBLE);
			break;
		case 6:
			m_imgChoice06.setVisibility(View.VISIBLE);
			break;
		case 7:
			m_imgChoice07.setVisibility(View.VISIBLE);
			break;
		case 8:
			m_imgChoice08.setVisibility(View.VISIBLE);
			break;
		case 9:
			m_imgChoice09.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}
	
	
	private void checkCategoryFriend()
	{
		m_app.getWeb().checkCategoryFriend(this, m_app.getMe().UserId, new Net.OnResponseListener() {
			
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
			
				// Category01 to Category09 fill the texts of slots 1 to 9 in order.
				Net.GetCategoryFriend w_result = (Net.GetCategoryFriend)p_result;
				m_txtFriend01.setText(w_result.Category01);
				m_txtFriend02.setText(w_result.Category02);
				m_txtFriend03.setText(w_result.Category03);
				m_txtFriend04.setText(w_result.Category04);
				m_txtFriend05.setText(w_result.Category05);
				m_txtFriend06.setText(w_result.Category06);
				m_txtFriend07.setText(w_result.Category07);
				m_txtFriend08.setText(w_result.Category08);
				m_txtFriend09.setText(w_result.Category09);
				
			}
			
			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
				// The error text is resolved the same way as in categoryChoice.
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
				Toast.makeText(CategoryActivity.this, serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode),  Toast.LENGTH_LONG).show();
				
			}
		});
	}
	
	
	/***** EndDialog Interface *****/
	@Override
	public void onDialogLeave() {
		
		finish();
	}

	@Override
	public void onDialogReview() {
		
		final String appPackageName = getPackageName();
		try {
		    // The market URI opens a store app; if no activity handles it, the web address is
		    // opened instead.
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}
		
		// The screen finishes right after the store page is launched.
		finish();
	}
	
	/***** EndApp *****/
	@Override
	public void onEndAppMessage() {
		
		// This closes this activity only.
		finish();
	}

}
