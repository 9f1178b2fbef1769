/*
 * Shows a screen for turning the user's coin balance into a payout, with three tabs: bank
 * transfer, PayPal, and a store page shown in a WebView. The static intTabSelect holds the chosen
 * tab and drives everything. changeTab sets the tab looks and which panels are visible,
 * setSpinnerData fills the coin amounts, and selectCoin maps a spinner position back to a coin
 * count. refund checks the current tab's fields before it sends the request through the
 * application's web client. When the flag code is not "kr", the bank tab is hidden and tabs 0 and
 * 2 fall back to the PayPal tab. The store page calls back into the app through a JavaScript
 * bridge, and CheckApp answers are moved to the main thread before being written back into the
 * page.
 */
package com.quavolia.liveclub.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.ui.MainActivity;
import com.quavolia.liveclub.ui.WebViewActivity;
import com.quavolia.liveclub.util.Util;

import java.util.ArrayList;

public class PaypalFragment extends Fragment {
	private static String TAG = "RefundFragment";
	
	/**
	 * Set in onAttach, which runs before onCreateView, so init can use it as the adapter context.
	 * The cast means the hosting activity must be a MainActivity.
	 */
	private MainActivity m_mainActivity = null;	
	private ApplicationSetting m_app;

	private LinearLayout m_btnBank, m_btnPaypal, m_btnStore;
	private LinearLayout m_ll_BP, m_ll_Store;
	private LinearLayout m_ll_bankInfo, m_ll_bankInput;
	private LinearLayout m_ll_paypalInfo, m_ll_paypalInput;
	private EditText m_etBank, m_etAccount,m_etName, m_etSocialNo1, m_etSocialNo2, m_etPaypalId, m_etMail;
	
	private TextView m_txtMyCoin, m_txtMoney,m_txtBank, m_txtPaypal, m_txtStore ;
	private Spinner m_spCoin;

	private String m_FlagCode;
	/**
	 * Static, so the tab passed to newInstance, or set by the last tab tap, belongs to the class
	 * rather than to one fragment. 0 is bank, 1 PayPal and 2 store.
	 */
	private static int intTabSelect = 0;
	/**
	 * Backing list for arrAdpCoin. setSpinnerData clears and refills this same list object instead
	 * of replacing it.
	 */
	private ArrayList<String> arrCoin = null ;	
	private ArrayAdapter<String> arrAdpCoin = null ;

	/**
	 * Stores the requested tab in the static intTabSelect rather than in fragment arguments. init
	 * reads it when the view is built.
	 */
	public static PaypalFragment newInstance(int p_TabSelect) {
		PaypalFragment fragment = new PaypalFragment();
		intTabSelect = p_TabSelect;
		return fragment;
	}

	public PaypalFragment() {}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object must be an ApplicationSetting. Its getMe supplies the cached user
		// and balance, and getWeb sends the refund request.
		m_app = (ApplicationSetting)getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View w_view = inflater.inflate(R.layout.fragment_paypal, container,
				false);
		init(w_view);
		return w_view;
	}

	@Override
	public void onResume() {
		super.onResume();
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
		
		// webview is assigned only once the store page has been loaded, so it can still be null
		// here.
		if(webview!=null){
			webview.clearCache(true);
			webview.freeMemory();
		}
	}
	
	private void init(final View p_view) {
		// Whether this is "kr" decides if the bank tab exists at all; changeTab and the start-up
		// tab choice both test it.
		m_FlagCode = Util.getFlagCode(getActivity());
		
		m_btnBank = (LinearLayout) p_view.findViewById(R.id.refund_tab_bank);
		m_btnPaypal = (LinearLayout) p_view.findViewById(R.id.refund_tab_paypal);
		m_btnStore = (LinearLayout) p_view.findViewById(R.id.refund_tab_store);
		m_txtBank = (TextView) p_view.findViewById(R.id.refund_txt_bank);
		m_txtPaypal = (TextView) p_view.findViewById(R.id.refund_txt_paypal);
		m_txtStore = (TextView) p_view.findViewById(R.id.refund_txt_store);
		
		m_ll_BP = (LinearLayout)p_view.findViewById(R.id.refund_ll_paypal);
		m_ll_Store = (LinearLayout)p_view.findViewById(R.id.refund_ll_store);
		m_ll_bankInfo = (LinearLayout) p_view.findViewById(R.id.refund_ll_transfer_info);
		m_ll_bankInput = (LinearLayout) p_view.findViewById(R.id.refund_ll_transfer_input);
		m_ll_paypalInfo = (LinearLayout) p_view.findViewById(R.id.refund_ll_paypal_info);
		m_ll_paypalInput = (LinearLayout) p_view.findViewById(R.id.refund_ll_paypal_input);
	
		
		m_txtMyCoin = (TextView) p_view.findViewById(R.id.refund_txt_mycoin);		
		m_etBank = (EditText)p_view.findViewById(R.id.refund_et_bank);
		m_etAccount = (EditText)p_view.findViewById(R.id.refund_et_account);
		m_etName = (EditText)p_view.findViewById(R.id.refund_et_name);
		m_etSocialNo1 = (EditText)p_view.findViewById(R.id.refund_et_socialno1);
		m_etSocialNo2 = (EditText)p_view.findViewById(R.id.refund_et_socialno2);
		m_etPaypalId = (EditText)p_view.findViewById(R.id.refund_payid);
		m_etMail = (EditText)p_view.findViewById(R.id.refund_email);
		m_spCoin = (Spinner)p_view.findViewById(R.id.refund_spin_coin);
		m_txtMoney = (TextView)p_view.findViewById(R.id.refund_txt_money);
		
		// The balance is shown with grouping separators, for example 12345 as 12,345 in a locale
		// that groups with commas.
		m_txtMyCoin.setText(String.format("%,d", m_app.getMe().Coin));
		
		m_etMail.setText(Util.getMail(getActivity()));		
		
		arrCoin = new ArrayList<String>();
		arrAdpCoin = new ArrayAdapter<String>(m_mainActivity, R.layout.spinner_refund, arrCoin);
        arrAdpCoin.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        
		// A requested tab 0 is kept only for "kr"; any other flag code starts on PayPal. Tabs 1
		// and 2 go straight to changeTab, which itself turns tab 2 into 1 outside "kr".
		if(intTabSelect==0){
			if("kr".equals(m_FlagCode)){
				intTabSelect=0;
				changeTab();
			}else{
				intTabSelect=1;
				changeTab();
			}
		}else{
			changeTab();
			
			// Tested after changeTab, so a store request outside "kr" has already become 1 and no
			// page is loaded.
			if(intTabSelect ==2){
				WebViewInit(p_view, ApplicationSetting.URL + STORE_URL + m_app.getMe().UserId);
			}
		}
		// Runs after changeTab, so the amount list matches the tab that changeTab settled on, not
		// the one that was asked for.
		setSpinnerData();		

		
		m_btnBank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//송금은 한국때만 보이도록
				if(intTabSelect != 0){
					intTabSelect =0;
			        setSpinnerData();
					changeTab();
				}
			}
		});
		
		m_btnPaypal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(intTabSelect != 1){
					intTabSelect =1;
					setSpinnerData();
					changeTab();
				}
			}
		});
		
		m_btnStore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the other tabs, this one leaves the spinner list as it was. The store
				// page is loaded again each time the tab is entered from another tab.
				if(intTabSelect != 2){
					intTabSelect =2;
					changeTab();
					
					WebViewInit(p_view, ApplicationSetting.URL + STORE_URL + m_app.getMe().UserId);

				}
			}
		});
		
		LinearLayout w_btnSend = (LinearLayout)p_view.findViewById(R.id.refund_btn_send);
		w_btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refund();
			}
		});
		
		//코인선택 옵션 설정
		m_spCoin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Turns the chosen coin count into payout text. On the bank tab it multiplies coins by
			// 10.8 and cuts to whole won, so 1,500 coins show ￦16,200. On the other tabs it
			// multiplies by 0.009 and shows two decimals, so 5,000 coins show US＄45.00.
			@Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int money = selectCoin(position);
				if(intTabSelect==0){
					m_txtMoney.setText(String.format("￦%,d", (int) (money*10.8f)));
				}else{
					float fmoney = money * 0.009f;
					m_txtMoney.setText(String.format("US＄%,.2f", fmoney));
				}
			}
			@Override
            public void onNothingSelected(AdapterView<?> parent){

			}
		});	
	}

	private boolean checkValidation(String ssFrontNumber, String ssBackNumber)
	{
		int[] inputData = new int[13];
		int[] checkData = {2,3,4,5,6,7,8,9,2,3,4,5};
		int[] multData = new int[12];
		String ssNum = ssFrontNumber + ssBackNumber;
		if (ssNum.isEmpty())
		{	return false;	}
		long temp = Long.parseLong(ssNum);
		int validChkNum;
		if (ssNum.length() != 13)
		{	return false;	}

		inputData[12] = (int)(temp%10); temp /= 10;

		for (int i=11; i>=0 ; --i)
		{
			inputData[i] = (int)(temp%10);
			temp /= 10;
		}

		int sum = 0;
		for (int j = 0; j < 12; ++j)
		{
			multData[j] = inputData[j] * checkData[j];
			sum += multData[j];
		}

		sum %= 11;
		validChkNum = (11 - sum) % 10;

		if (validChkNum == inputData[12])
		{
			return true;
		}
		else
			return false;
	}
	
	
	/**
	 * The bank tab lists five amounts starting at 1,500, and every other tab lists four starting
	 * at 5,000. selectCoin shifts positions by one off the bank tab for this reason. The adapter
	 * is set again and the selection goes back to the first entry after every refill.
	 */
	private void setSpinnerData(){
		//코인선택 값 설정
		arrCoin.clear();

		if(intTabSelect==0){
			arrCoin.add(0, "1,500 Coin");
			arrCoin.add(1, "5,000 Coin");
			arrCoin.add(2, "10,000 Coin");
			arrCoin.add(3, "50,000 Coin");
			arrCoin.add(4, "100,000 Coin");			
		}else{
			arrCoin.add(0, "5,000 Coin");
			arrCoin.add(1, "10,000 Coin");
			arrCoin.add(2, "50,000 Coin");
			arrCoin.add(3, "100,000 Coin");
		}
		

		arrAdpCoin.notifyDataSetChanged();
        m_spCoin.setAdapter(arrAdpCoin);	
		m_spCoin.setSelection(0);	
	}
	
	/**
	 * Sets up the WebView and loads url each time it is called. The JavaScript bridge is
	 * registered under the name "Android", which is how page script reaches MsgToast, webViewCall
	 * and CheckApp.
	 */
	private void WebViewInit(final View p_view, String url){
		webview = (WebView)p_view.findViewById(R.id.refund_webview);
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
			  // Both dialog overrides hand off to the default WebChromeClient behaviour.
			  return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					final android.webkit.JsResult result) {

				return super.onJsConfirm(view, url, message, result);
			}

		});
		webview.addJavascriptInterface(new WebViewCall(), "Android");
		webview.getSettings().setBuiltInZoomControls(false);
		webview.setVerticalScrollbarOverlay(true);
		// WebClientShop keeps followed links inside this view.
		webview.setWebViewClient(new WebClientShop());

		WebSettings set = webview.getSettings();
		set.setLoadWithOverviewMode(true);
		set.setUseWideViewPort(true);
		set.setJavaScriptEnabled(true);

		set.setPluginState(WebSettings.PluginState.ON_DEMAND);
		// WebView 확대 축소 여부
		set.setSupportZoom(false);
		set.setBuiltInZoomControls(false);
		set.setDisplayZoomControls(false);

		// 알림창 설정
		set.setJavaScriptCanOpenWindowsAutomatically(true);
		set.setSupportMultipleWindows(false);

		set.setLoadsImagesAutomatically(true);
		set.setUseWideViewPort(true);

		// WebView 캐시 설정
		set.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webview.loadUrl(url);	
	}
	
	/**
	 * Maps a spinner position to a coin count. Off the bank tab the position is shifted by one
	 * because that list starts at 5,000. For example, tab 1 position 2 becomes case 3, which is
	 * 50,000 and matches "50,000 Coin". A position with no case, such as -1 on the bank tab,
	 * returns 1,500.
	 */
	private int selectCoin(int index){
		int result = 1500;
		switch(intTabSelect==0? index:index+1) {
			case 0: result=1500;
				break;
			case 1: result=5000;
				break;
			case 2: result=10000;
				break;
			case 3: result=50000;
				break;
			case 4: result=100000;
				break;
		}

		return result;
	}
	
	/**
	 * Brings the tab backgrounds, label colours and panel visibility in line with intTabSelect. It
	 * rewrites intTabSelect to 1 when tab 0 or 2 is asked for outside "kr". The WebView cache is
	 * cleared on every switch, including a switch to the store tab just before its page loads.
	 */
	private void changeTab(){
		if(webview!=null){
			webview.clearCache(true);
			webview.freeMemory();
		}
		
		if(intTabSelect == 0){
			if("kr".equals(m_FlagCode)){
				m_btnBank.setVisibility(View.VISIBLE);
				m_txtStore.setVisibility(View.VISIBLE);
				m_btnBank.setBackgroundResource(R.drawable.cmu_tab_on_f);
				m_btnPaypal.setBackgroundResource(R.drawable.cmu_tab_off);
				m_btnStore.setBackgroundResource(R.drawable.cmu_tab_off);

				m_txtBank.setTextColor(Color.parseColor("#000000"));
				m_txtPaypal.setTextColor(Color.parseColor("#ffffff"));
				m_txtStore.setTextColor(Color.parseColor("#ffffff"));

				m_ll_BP.setVisibility(View.VISIBLE);
				m_ll_Store.setVisibility(View.GONE);
				m_ll_bankInfo.setVisibility(View.VISIBLE);
				m_ll_bankInput.setVisibility(View.VISIBLE);
				m_ll_paypalInfo.setVisibility(View.GONE);
				m_ll_paypalInput.setVisibility(View.GONE);
				
			}else{
				// Outside "kr" the bank tab becomes PayPal and the bank button is hidden, so it
				// cannot be tapped back to.
				intTabSelect = 1;
				m_btnBank.setVisibility(View.GONE);
				m_txtStore.setVisibility(View.GONE);

				m_btnBank.setBackgroundResource(R.drawable.cmu_tab_on_f);
				m_btnPaypal.setBackgroundResource(R.drawable.cmu_tab_on_f);
				m_btnStore.setBackgroundResource(R.drawable.cmu_tab_off);

				m_txtBank.setTextColor(Color.parseColor("#ffffff"));
				m_txtPaypal.setTextColor(Color.parseColor("#000000"));
				m_txtStore.setTextColor(Color.parseColor("#ffffff"));

				m_ll_BP.setVisibility(View.VISIBLE);
				m_ll_Store.setVisibility(View.GONE);
				m_ll_bankInfo.setVisibility(View.GONE);
				m_ll_bankInput.setVisibility(View.GONE);
				m_ll_paypalInfo.setVisibility(View.VISIBLE);
				m_ll_paypalInput.setVisibility(View.VISIBLE);
			}			
		}else if(intTabSelect == 1){
			if("kr".equals(m_FlagCode)){
				m_btnBank.setVisibility(View.VISIBLE);
				m_txtStore.setVisibility(View.VISIBLE);
				// Only the PayPal background differs by flag code here; the rest of the PayPal
				// layout is shared by both cases.
				m_btnPaypal.setBackgroundResource(R.drawable.cmu_tab_on);
			}else{
				m_btnBank.setVisibility(View.GONE);
				m_txtStore.setVisibility(View.GONE);
				m_btnPaypal.setBackgroundResource(R.drawable.cmu_tab_on_f);	
			}

			m_btnBank.setBackgroundResource(R.drawable.cmu_tab_off_f);
			m_btnStore.setBackgroundResource(R.drawable.cmu_tab_off);

			m_txtBank.setTextColor(Color.parseColor("#ffffff"));
			m_txtPaypal.setTextColor(Color.parseColor("#000000"));
			m_txtStore.setTextColor(Color.parseColor("#ffffff"));
			
			m_ll_BP.setVisibility(View.VISIBLE);
			m_ll_Store.setVisibility(View.GONE);
			m_ll_bankInfo.setVisibility(View.GONE);
			m_ll_bankInput.setVisibility(View.GONE);
			m_ll_paypalInfo.setVisibility(View.VISIBLE);
			m_ll_paypalInput.setVisibility(View.VISIBLE);
		}else if(intTabSelect ==2){
			if("kr".equals(m_FlagCode)){
				m_btnBank.setVisibility(View.VISIBLE);
				m_txtStore.setVisibility(View.VISIBLE);
				m_btnPaypal.setBackgroundResource(R.drawable.cmu_tab_off);

				m_btnBank.setBackgroundResource(R.drawable.cmu_tab_off_f);
				m_btnStore.setBackgroundResource(R.drawable.cmu_tab_on);

				m_txtBank.setTextColor(Color.parseColor("#ffffff"));
				m_txtPaypal.setTextColor(Color.parseColor("#ffffff"));
				m_txtStore.setTextColor(Color.parseColor("#000000"));

				// Only these two panels change. The bank and PayPal sub-panels keep whatever
				// visibility the previous tab gave them.
				m_ll_BP.setVisibility(View.GONE);
				m_ll_Store.setVisibility(View.VISIBLE);
			}else{

				// The store tab exists only for "kr". Elsewhere the PayPal layout from tab 0's
				// fallback is applied and the tab becomes 1, which in init also skips loading the
				// store page.
				intTabSelect = 1;
				m_btnBank.setVisibility(View.GONE);
				m_txtStore.setVisibility(View.GONE);
				
				m_btnBank.setBackgroundResource(R.drawable.cmu_tab_on_f);
				m_btnPaypal.setBackgroundResource(R.drawable.cmu_tab_on_f);
				m_btnStore.setBackgroundResource(R.drawable.cmu_tab_off);

				m_txtBank.setTextColor(Color.parseColor("#ffffff"));
				m_txtPaypal.setTextColor(Color.parseColor("#000000"));
				m_txtStore.setTextColor(Color.parseColor("#ffffff"));

				m_ll_BP.setVisibility(View.VISIBLE);
				m_ll_Store.setVisibility(View.GONE);
				m_ll_bankInfo.setVisibility(View.GONE);
				m_ll_bankInput.setVisibility(View.GONE);
				m_ll_paypalInfo.setVisibility(View.VISIBLE);
				m_ll_paypalInput.setVisibility(View.VISIBLE);
			}	

		}	
	}
	
	private class InputFilterMinMax implements InputFilter {
		private int min, max;

		public InputFilterMinMax(int min, int max) {
			this.min = min;
			this.max = max;
		}

		public InputFilterMinMax(String min, String max) {
			this.min = Integer.parseInt(min);
			this.max = Integer.parseInt(max);
		}

		@Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
				int dstart, int dend) {
			try {
				String newVal = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length() );
					
				int input = Integer.parseInt(
						newVal.substring(0,dstart)
						+source.toString()
						+newVal.substring(dstart,newVal.length())
						);
				
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException e) {
            }
            return "";
        }

		private boolean isInRange(int a, int b, int c) {
			return b > a ? c >= a && c <= b : c >= b && c <= a;
		}
	}
	
	/**
	 * Reads the current tab's fields, stops with a toast at the first empty one, and sends a
	 * request only when the cached balance covers the chosen amount. The store tab sends nothing.
	 * Name, bank and social number start as a single space, so the PayPal request carries spaces
	 * there; the social number is sent as that space on both tabs.
	 */
	private void refund(){
		//송금은 한국사용자만	
		String w_AccountPayId = "";
		String w_Mail = "";
		String w_Name = " ";
		String w_Bank = " ";
		String w_SocialNo = " ";
		
		if(intTabSelect==0){
			// Only length is tested. An empty field shows its own message and returns before
			// anything else is read.
			if(m_etBank.getText().toString() != null && m_etBank.getText().toString().length() >= 1){}
			else{
				Toast.makeText(getActivity(), getString(R.string.refund_no_bankname), Toast.LENGTH_LONG).show();
				return;
			}
			if(m_etAccount.getText().toString() != null && m_etAccount.getText().toString().length() >= 1){}
			else{
				Toast.makeText(getActivity(), getString(R.string.refund_no_bankaccount), Toast.LENGTH_LONG).show();
				return;
			}
			if(m_etName.getText().toString() != null && m_etName.getText().toString().length() >= 1){}
			else{
				Toast.makeText(getActivity(), getString(R.string.refund_no_name), Toast.LENGTH_LONG).show();
				return;
			}

			// The bank path takes the mail from Util.getMail rather than from m_etMail, which sits
			// in the PayPal input panel.
			w_Mail = Util.getMail(getActivity());
			w_Bank = m_etBank.getText().toString();
			w_AccountPayId = m_etAccount.getText().toString();
			w_Name = m_etName.getText().toString();
			
		}else if(intTabSelect == 1){
			if(m_etPaypalId.getText().toString() != null && m_etPaypalId.getText().toString().length() >= 1){}
			else{
				Toast.makeText(getActivity(), getString(R.string.refund_no_id), Toast.LENGTH_LONG).show();
				return;
			}
			if(m_etMail.getText().toString() != null && m_etMail.getText().toString().length() >= 1){}
			else{
				Toast.makeText(getActivity(), getString(R.string.refund_no_mail), Toast.LENGTH_LONG).show();
				return;
			}
			w_AccountPayId = m_etPaypalId.getText().toString();
			w_Mail = m_etMail.getText().toString();
		}else{
			return;
		}
		
		// The amount comes from the spinner position through selectCoin, so it uses the same tab
		// mapping as the list the user saw.
		int w_ChangeCoin = selectCoin(m_spCoin.getSelectedItemPosition());
		
		// The check uses the locally cached balance. For example, 4,000 coins against a 5,000
		// choice stops here with a toast and sends nothing.
		if(m_app.getMe().Coin < w_ChangeCoin){
			Toast.makeText(getActivity(), getString(R.string.refund_no_coin), Toast.LENGTH_LONG).show();
		}else{
			m_app.getWeb().requestRefund(getActivity(), m_app.getMe().UserId, w_AccountPayId, w_Mail, w_ChangeCoin, w_Name, w_Bank, w_SocialNo, new Net.OnResponseListener() {
				@Override
				public void onSuccess(Net.ResponseResult p_result) {
					// Clears the entry fields but keeps the mail field. The new balance is then
					// taken from the server reply rather than subtracted locally.
					m_etBank.setText("");
					m_etAccount.setText("");
					m_etName.setText("");
					m_etSocialNo1.setText("");
					m_etSocialNo2.setText("");
					m_etPaypalId.setText("");
					
					Net.RefundResult w_result = (Net.RefundResult)p_result;
					m_app.getMe().Coin = w_result.Coin;
					m_txtMyCoin.setText(String.format("%,d", m_app.getMe().Coin));
					// The answer may come after the user left this screen, so the toast takes the application.
					Toast.makeText(m_app, m_app.getString(R.string.refund_ok), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onFailure(int p_ErrCode, String p_strErrorMsg) {
					// getIdentifier returns 0 when no string resource has the error text as its
					// name. In that case the server text is shown as it is; otherwise the matching
					// local string is shown.
					int serverErrCode = m_app.getResources().getIdentifier(p_strErrorMsg, "string", m_app.getPackageName());
					Toast.makeText(m_app, serverErrCode == 0 ? p_strErrorMsg : m_app.getString(serverErrCode), Toast.LENGTH_LONG).show();
				}
			});
		}
		
	}
	

	
	private static final String STORE_URL = "/index.php/web/store/";
	/**
	 * Null until WebViewInit runs; changeTab and onDestroy both check for that.
	 */
	WebView webview;	
	
	public class WebViewCall{	
	
		@JavascriptInterface
		public void MsgToast(String msg){	
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();			
		}	
		
		@JavascriptInterface
		public void webViewCall(String url){	
			
			// Opens the URL given by the page in WebViewActivity, passed under the extra key
			// "URL".
			Intent intent = new Intent(getActivity(), WebViewActivity.class);					
			intent.putExtra("URL", url);
			startActivity(intent);
		}		
		
		@JavascriptInterface
		public void CheckApp(String p_code){	
			// The code rides in the message, so a second call before the first is handled loses neither.
			handlerWebviewCheckApp.obtainMessage(0, p_code).sendToTarget();
		}		
		
	}
	
	
	/**
	 * Built with no looper argument, so it handles messages on the thread that creates the
	 * fragment. That lets handleMessage call the WebView, whose methods belong on the UI thread.
	 */
	private Handler handlerWebviewCheckApp = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The code is passed as an escaped JavaScript string literal, so its text stays a
			// single argument of getCheckApp.
			webview.loadUrl("javascript:getCheckApp(" + toJsStringLiteral((String) msg.obj) + ")");
		}
	};	

	private static String toJsStringLiteral(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 2);
		sb.append('\'');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		sb.append('\'');
		return sb.toString();
	}

	
	/**
	 * Loads every followed URL in this same view and returns true, so navigation stays inside the
	 * store page instead of going to another app.
	 */
	class WebClientShop extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			view.loadUrl(url);
			return true;
		}
	}

}
