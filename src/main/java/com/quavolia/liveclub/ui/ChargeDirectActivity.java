/*
 * A form for a direct deposit charge: the user enters a depositor name and phone number and picks
 * an amount from a spinner, which also shows how many hearts that amount gives. On submit, the
 * fields are checked in order and the request is sent to the server with the amount in won. On
 * success the form is cleared and the server's message is shown in an OK dialog that the user
 * cannot cancel.
 */
package com.quavolia.liveclub.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.igaworks.IgawCommon;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.ui.fragment.OkDialogFragment;

import java.util.ArrayList;

public class ChargeDirectActivity extends FragmentActivity implements OkDialogFragment.OnDialogOkInputListener{

	private String TAG = ChargeDirectActivity.class.getSimpleName();
	private ApplicationSetting m_app;

	private EditText m_et_Name,m_et_Phone;
	private Spinner m_sp_Money;
	private TextView m_txt_Heart;
	/**
	 * The adapter and list are raw types holding the spinner's label strings.
	 */
	private ArrayAdapter m_arrAdtMoney;
	private ArrayList m_arrMoney;
	
	private OkDialogFragment m_OkDialogFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_direct);
		
		m_app = (ApplicationSetting)getApplicationContext();
		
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
	
	private void init()
	{
		m_et_Name = (EditText) findViewById(R.id.cd_name);
		m_et_Phone = (EditText) findViewById(R.id.cd_phone);
		m_sp_Money = (Spinner) findViewById(R.id.cd_spin_money);
		m_txt_Heart = (TextView) findViewById(R.id.cd_txt_heart);
		LinearLayout w_btnOK = (LinearLayout) findViewById(R.id.cd_btn_ok);
		
		// Position 0 is the "deposit amount" prompt and positions 1 to 4 are the amounts, while
		// getMoney and getMoneyToHeart switch on the same positions, so all three must stay in
		// step.
		m_arrMoney = new ArrayList();
		m_arrMoney.add(0, "입금금액");
		m_arrMoney.add(1, "6,000원");
		m_arrMoney.add(2, "12,000원");
		m_arrMoney.add(3, "60,000원");
		m_arrMoney.add(4, "120,000원");
		
	    m_arrAdtMoney = new ArrayAdapter(this, R.layout.spinner_refund, m_arrMoney);
	    m_arrAdtMoney.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    m_sp_Money.setAdapter(m_arrAdtMoney);
		// Starting on the prompt makes the first heart text read "0 Heart".
		m_sp_Money.setSelection(0);
	    
		w_btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				checkCharge();
				
			}
		});
		
		m_sp_Money.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// %,d groups digits by locale; for example, position 4 shows "1,100 Heart".
				m_txt_Heart.setText(String.format("%,d Heart", getMoneyToHeart(position)));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		m_OkDialogFragment = OkDialogFragment.newInstance(this);
		// Making the dialog not cancelable means it closes only through its own button.
		m_OkDialogFragment.setCancelable(false);
	}
	
	
	/**
	 * Maps a spinner position to hearts; the prompt at 0 and any other unlisted position give 0.
	 */
	private int getMoneyToHeart(int p_Position)
	{
		int result = 0;
		
		switch (p_Position) {
		case 1:
			result = 51;
			break;
		case 2:
			result = 104;
			break;
		case 3:
			result = 540;
			break;
		case 4:
			result = 1100;
			break;

		default:
			break;
		}
		
		return result;
	}
	
	/**
	 * Maps a spinner position to the amount in won; the prompt at 0 gives 0.
	 */
	private int getMoney(int p_Position)
	{
		int result = 0;
		
		switch (p_Position) {
		case 1:
			result = 6000;
			break;
		case 2:
			result = 12000;
			break;
		case 3:
			result = 60000;
			break;
		case 4:
			result = 120000;
			break;

		default:
			break;
		}
		
		return result;
	}
	
	private void checkCharge()
	{
		// Checks stop at the first failure with a Korean toast: the name must be 1 to 6
		// characters, the phone exactly 11 characters of any kind, and the amount not the prompt.
		if(m_et_Name.getText().toString() == null || m_et_Name.getText().toString().length() < 1)
		{
			Toast.makeText(this, "입금자명을 넣어주세요.", Toast.LENGTH_LONG).show();
			return;
		}
		else if(m_et_Name.getText().toString().length() > 6)
		{
			Toast.makeText(this, "입금자명은 6글자 이하로 넣어주세요.", Toast.LENGTH_LONG).show();
			return;
		}
		else if(m_et_Phone.getText().toString() == null || m_et_Phone.getText().toString().length() != 11)
		{
			Toast.makeText(this, "전화번호를 정확히 적어주세요.", Toast.LENGTH_LONG).show();
			return;
		}
		else if(m_sp_Money.getSelectedItemPosition() == 0)
		{
			Toast.makeText(this, "입금금액을 선택해주세요.", Toast.LENGTH_LONG).show();
			return;
		}
		
		// The amount is sent as plain digits; for example, position 2 sends "12000".
		m_app.getWeb().registerDirect(this, m_app.getMe().UserId, m_et_Name.getText().toString(), m_et_Phone.getText().toString(),
				Integer.toString(getMoney(m_sp_Money.getSelectedItemPosition())), new Net.OnResponseListener() {
					
					@Override
					public void onSuccess(Net.ResponseResult p_result) {
						
						// The form is cleared so that a new request needs new input.
						m_et_Name.setText("");
						m_sp_Money.setSelection(0);
						m_et_Phone.setText("");
						m_txt_Heart.setText("0 Heart");
						
						Net.RegisterDirect w_result = (Net.RegisterDirect)p_result;
						
						// The data value 0 is passed through and onDialogOk ignores it.
						openDialog("Live Club", w_result.Msg, 0);
						
					}
					
					@Override
					public void onFailure(int p_ErrCode, String p_strErrorMsg) {
						
						// The server text is shown as it is, with no string-resource lookup as in
						// CategoryActivity.
						Toast.makeText(ChargeDirectActivity.this, p_strErrorMsg, Toast.LENGTH_LONG).show();

					}
				});
	}
	
	private void openDialog(String p_Title, String p_Msg, int p_data)
	{
		// Every dialog shown here uses the same fragment, which was created in init.
		m_OkDialogFragment.show(getSupportFragmentManager(), p_Title, p_Msg, p_data);
	}
	
	/**
	 * No further action follows the OK press.
	 */
	@Override
	public void onDialogOk(int p_data) {
		
	}
}
