/*
 * Binds a list of name and phone-number entries to list rows, showing each name and passing the
 * entry's phone number to a listener when the row's send icon is tapped. The caller's list is held
 * by reference, not copied, so its size and contents are read again on every call.
 */
package com.quavolia.liveclub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavolia.liveclub.R;
import com.quavolia.liveclub.data.SmsListInfo;

import java.util.ArrayList;

public class SmsListAdapter extends BaseAdapter {
	private ArrayList<SmsListInfo> arrSmsListInfo;
	private LayoutInflater inflater;
	private OnSmsListListener m_SmsListListener = null;

	public SmsListAdapter(Context context, ArrayList<SmsListInfo> p_SmsListInfo, OnSmsListListener p_SmsListListener) {
		super();
		arrSmsListInfo = p_SmsListInfo;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_SmsListListener = p_SmsListListener;
	}

	public int getCount() {
		return arrSmsListInfo.size();
	}

	public Object getItem(int position) {
		return arrSmsListInfo.get(position);
	}

	/**
	 * The position doubles as the id, so ids simply follow list order.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_smslist, viewGroup, false);
		}
		// Declared final so the click handler below captures this position's entry; a recycled row
		// gets a new handler each time whenever a listener is set.
		final SmsListInfo w_SmsListInfo = arrSmsListInfo.get(position);

		if (w_SmsListInfo != null) {
			TextView w_txtName = (TextView)convertView.findViewById(R.id.sms_txt_name);
			ImageView w_btnSend = (ImageView)convertView.findViewById(R.id.sms_btn_send);
			w_txtName.setText(w_SmsListInfo.Name);
			if (m_SmsListListener != null) {
				w_btnSend.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						m_SmsListListener.onSms_Click(w_SmsListInfo.PhoneNumber);

					}
				});
			}
			
		}
		return convertView;
	}

	public interface OnSmsListListener {
		void onSms_Click(String p_PhoneNumber);
	}
}
