/*
 * Lists the phone entries from the device contacts and sends an SMS invitation to the number
 * tapped. init fills the list through smsList and attaches the adapter, which reports row taps
 * back through onSms_Click. A tap first asks the server for a share key for that number
 * (checkSmsKey), and only a key other than "0" leads to sendSMS. Send and delivery results come
 * back as broadcasts to two receivers held in fields, so only one pair is registered at a time and
 * onDestroy can release it.
 */
package com.quavolia.liveclub.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.Toast;

import com.igaworks.IgawCommon;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.adapter.SmsListAdapter;
import com.quavolia.liveclub.data.SmsListInfo;
import com.quavolia.liveclub.network.Net;

import java.util.ArrayList;

public class SmsActivity extends FragmentActivity implements SmsListAdapter.OnSmsListListener
{

	private String			        TAG			                    = "SmsActivity";
	private ApplicationSetting		m_app							= null;
	/**
	 * Backing list shared with the adapter; smsList clears and refills this same instance, so the
	 * adapter sees the new rows without being rebuilt.
	 */
	private ArrayList<SmsListInfo>	m_ArrSmsListInfo				= null;
	private SmsListAdapter 			m_SmsListAdapter;
	private	ListView				m_lvSmsList;
	/**
	 * Both receivers are null until the first sendSMS call, which always sets them together.
	 */
	private BroadcastReceiver		m_SentReceiver					= null;
	private BroadcastReceiver		m_DeliveredReceiver				= null;


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms);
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
		// Checking one field is enough because sendSMS assigns both in the same call.
		if (m_SentReceiver != null) { unregisterReceiver(m_SentReceiver); unregisterReceiver(m_DeliveredReceiver); }
	}

	private void init()
	{
		m_app					= (ApplicationSetting) getApplicationContext();
		m_ArrSmsListInfo		= new ArrayList<>();
		// This activity is passed as the listener, so row taps come back to onSms_Click.
		m_SmsListAdapter		= new SmsListAdapter(this, m_ArrSmsListInfo, this);

		m_lvSmsList             = (ListView) findViewById(R.id.sms_list);

		//단말기 주소록 가져오기
		smsList();

		m_lvSmsList.setAdapter(m_SmsListAdapter);
		// smsList has already filled the list before the adapter is attached, so this refresh
		// draws the loaded rows.
		m_SmsListAdapter.notifyDataSetChanged();

	}

	private void smsList()
	{
		m_ArrSmsListInfo.clear();

		// A null projection, selection and order return every column of every phone row, so a
		// contact with two numbers shows up as two entries.
		Cursor w_Cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,null,null,null);
		// On an empty result moveToFirst is false, nothing is added and the cursor is still closed
		// below.
		if(w_Cursor.moveToFirst() && w_Cursor.getCount() > 0)
		{
			do
			{
				SmsListInfo w_SmsListInfo = new SmsListInfo(w_Cursor.getString(w_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)),w_Cursor.getString(w_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
				m_ArrSmsListInfo.add(w_SmsListInfo);
			}
			while(w_Cursor.moveToNext());
		}

		w_Cursor.close();
	}

	private void checkSmsKey(final String p_PhoneNumber)
	{
		m_app.getWeb().checkSmsKey(this, m_app.getMe().UserId, p_PhoneNumber, new Net.OnResponseListener()
		{
			@Override
			public void onSuccess(Net.ResponseResult p_result)
			{
				Net.GetVideoUrl w_result	= (Net.GetVideoUrl)p_result;
				String   w_uKey         = w_result.roomUrl;
				// A key of "0" ends the flow silently: no SMS is sent and no message is shown.
				if(!"0".equals(w_uKey))
				{
					// The arguments fill placeholders in order, so the nickname takes the first
					// one and the key the next; the key ends up in the link only if the resource
					// text holds exactly one placeholder.
					String w_strMent = String.format(getString(R.string.sms_ment)+"\nhttp://share.example/?q=%s",m_app.getMe().NickName,w_uKey);
					sendSMS(p_PhoneNumber, w_strMent);
				}

			}

			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
				// The server's error text is used as a string resource name; text that names no
				// app string is shown as it is.
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
				Toast.makeText(SmsActivity.this,serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
			}
		});

	}

	private void sendSMS(String phoneNumber, String message)
	{
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		// Both pending intents use request code 0 and no flags; their actions differ, so they stay
		// distinct broadcasts.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
				new Intent(SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
				new Intent(DELIVERED), 0);

		// Every send of this screen broadcasts the same two actions, so only the latest pair of
		// receivers stays registered; onDestroy releases it.
		if (m_SentReceiver != null) { unregisterReceiver(m_SentReceiver); unregisterReceiver(m_DeliveredReceiver); }

		//---SMS 발송이 되었을때---
		registerReceiver(m_SentReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Result codes not listed here show no toast.
				switch (getResultCode())
				{
					case Activity.RESULT_OK:
							Toast.makeText(getBaseContext(), "SMS sent",Toast.LENGTH_SHORT).show();
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
							Toast.makeText(getBaseContext(), "Generic failure",Toast.LENGTH_SHORT).show();
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
							Toast.makeText(getBaseContext(), "No service",Toast.LENGTH_SHORT).show();
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
							Toast.makeText(getBaseContext(), "Null PDU",Toast.LENGTH_SHORT).show();
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
							Toast.makeText(getBaseContext(), "Radio off",Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}, new IntentFilter(SENT));

		//---SMS 수신이 완료되었을때---
		registerReceiver(m_DeliveredReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				switch (getResultCode()) {
					case Activity.RESULT_OK:
						Toast.makeText(getBaseContext(), "SMS delivered",Toast.LENGTH_SHORT).show();
						break;
					case Activity.RESULT_CANCELED:
						Toast.makeText(getBaseContext(), "SMS not delivered",Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}, new IntentFilter(DELIVERED));

		SmsManager sms = SmsManager.getDefault();
		// One-part send; the sent intent reaches m_SentReceiver and the delivery intent reaches
		// m_DeliveredReceiver.
		sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
	}

	/*
	* smsList adapter call 이벤트
	* 
	* ************************************************************************************************/
	@Override
	public void onSms_Click(String p_PhoneNumber)
	{
		// A tap never sends directly; the server key check always comes first.
		checkSmsKey(p_PhoneNumber);
	}
}
