/*
 * Shows a pull-to-refresh grid of users fetched page by page from m_app.getWeb().getUserList,
 * filtered and ordered by three spinners. arrUserInfo is the same list the GVMainAdapter draws:
 * filter changes and pull-down clear it and refetch, while the adapter's onList_Add callback
 * appends the next page. Each response is routed through lodingHandler, which redraws the grid and
 * ends the refresh animation. A tap on a grid item or either menu button opens a yes/no dialog,
 * and choosing yes resets the saved sort fields and opens LoginActivity.
 */
package com.quavolia.liveclub.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.igaworks.IgawCommon;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.adapter.GVMainAdapter;
import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.ui.fragment.YorNDialogFragment;

import java.util.ArrayList;

public class FirstListActivity extends FragmentActivity implements GVMainAdapter.OnGVMainListener, YorNDialogFragment.OnDialogYorNInputListener{

	/**
	 * Static reference assigned in onCreate, so it holds the most recently created instance.
	 */
	public static Activity mActivity;
	String TAG = "FirstListActivity";
	
	private ApplicationSetting m_app;
	/**
	 * Static, so the back-press timestamp is shared by all instances; starting at 0 makes the
	 * first interval huge, and the first press always shows the toast.
	 */
	private static long	m_lExitTime = 0;  
	
	private PullToRefreshGridView ptrGridView;
	private GridView gvMain;
	private GVMainAdapter gvMainAdapter;
	private ArrayList<UserInfo> arrUserInfo;
	
	private Spinner spnSex, spnLocal, spnNew;
	private boolean startFirst = false;
	
	private YorNDialogFragment m_YorNDialogFragment;
	
	/**
	 * Built on the thread that constructs the activity, so handleMessage runs on the UI thread
	 * even when posted from a network callback.
	 */
	private Handler lodingHandler = new Handler(){
		public void handleMessage(Message msg) {
			gvMainAdapter.notifyDataSetChanged();
			ptrGridView.onRefreshComplete();
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firstlist);
		
		m_app = (ApplicationSetting) getApplicationContext();
		mActivity = this;
		
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IgawCommon.startSession(this);
	}
	
	protected void onPause() {
		super.onPause();
		IgawCommon.endSession();
	}
	
	@Override
	public void onBackPressed()
	{			
		long currentTime = System.currentTimeMillis();  
		long intervalTime = currentTime - m_lExitTime;  
	
		// Example: a press at t shows the toast and stores t. A second press at t+2000 finishes
		// the activity. One at t+300 is ignored without updating the timestamp, and one after
		// t+3800 shows the toast again.
		if( intervalTime > 3800)   
		{  
			Toast.makeText(this, getResources().getString(R.string.exit_app_comment), Toast.LENGTH_LONG).show();
			m_lExitTime = currentTime;  
		}  
		else   
		{  
			if ( intervalTime < 500 )
				return; 
				
			m_lExitTime = currentTime;  
			finish();  
		}  
	}
	
	public void openMenu(View v)
	{
		m_YorNDialogFragment.show(getSupportFragmentManager(), getString(R.string.firstlist_dlg_title), getString(R.string.firstlist_dlg_text), 0 );
	}
	
	public void openMsgMenu(View v)
	{
		m_YorNDialogFragment.show(getSupportFragmentManager(), getString(R.string.firstlist_dlg_title), getString(R.string.firstlist_dlg_text), 0 );
	}
	
	private void init()
	{
		arrUserInfo = new ArrayList<UserInfo>();
		// The adapter receives the same list instance, so clear and addAll here change what it
		// shows once notifyDataSetChanged runs.
		gvMainAdapter = new GVMainAdapter(this, arrUserInfo, this);
		
		spnSex = (Spinner) findViewById(R.id.spinner_sex0);
		spnLocal = (Spinner) findViewById(R.id.spinner_local0);
		spnNew = (Spinner) findViewById(R.id.spinner_new0);
		
		// Must run after the three spinners are looked up, since it sets their adapters and
		// listeners.
		spnSetting();
		
		ptrGridView = (PullToRefreshGridView) findViewById(R.id.gv_main0);
		gvMain = ptrGridView.getRefreshableView();
		ptrGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				arrUserInfo.clear();
				arrListMake(false);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				ptrGridView.onRefreshComplete();
			}
		});
		
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setText(getString(R.string.list_err_no_member));
		ptrGridView.setEmptyView(tv);
		gvMain.setAdapter(gvMainAdapter);
		
		// Created here, so openMenu, openMsgMenu and onList_Click depend on init having run.
		m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
		m_YorNDialogFragment.setCancelable(false);
	}
	
	public void spnSetting() 
	{
		// While false, the sex and local listeners ignore selections, so their initial callbacks
		// do not each trigger a fetch.
		startFirst = false;
		
		ArrayList<String> arrSex = new ArrayList<String>();
		arrSex.add(getString(R.string.main_spn_sex_all));
		arrSex.add(getString(R.string.main_spn_sex_male));
		arrSex.add(getString(R.string.main_spn_sex_female));
		
		ArrayAdapter<String> arrAdpSex = new ArrayAdapter<String>(this, R.layout.spinner_main_item, arrSex);
		arrAdpSex.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnSex.setAdapter(arrAdpSex);
		spnSex.setSelection(0);
		
		ArrayList<String> arrLocal = new ArrayList<String>();
		arrLocal.add(getString(R.string.main_spn_local_world));
		arrLocal.add(getString(R.string.main_spn_local_asia));
		arrLocal.add(getString(R.string.main_spn_local_namerica));
		arrLocal.add(getString(R.string.main_spn_local_samerica));
		arrLocal.add(getString(R.string.main_spn_local_europe));
		arrLocal.add(getString(R.string.main_spn_local_oceania));
		arrLocal.add(getString(R.string.main_spn_local_africa));
		ArrayAdapter<String> arrAdpLocal = new ArrayAdapter<String>(this, R.layout.spinner_main_item, arrLocal);
		arrAdpLocal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnLocal.setAdapter(arrAdpLocal);
		spnLocal.setSelection(0);
		
		ArrayList<String> arrNew = new ArrayList<String>();
		arrNew.add(getString(R.string.main_spn_sort_visitor));
		arrNew.add(getString(R.string.main_spn_sort_member));
		arrNew.add(getString(R.string.main_spn_sort_rank));
		ArrayAdapter<String> arrAdpNew = new ArrayAdapter<String>(this, R.layout.spinner_main_item, arrNew);
		arrAdpNew.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnNew.setAdapter(arrAdpNew);
		// Setting spnNew last with index 2 means its initial selection callback loads the first
		// page and then sets startFirst to true.
		spnNew.setSelection(2);
		
		spnSex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				if(!startFirst)
					return;
				
				arrUserInfo.clear();
				ptrGridView.setTop(0);
				arrListMake(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		spnLocal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				if(!startFirst)
					return;
				
				arrUserInfo.clear();
				ptrGridView.setTop(0);
				arrListMake(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		spnNew.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Unlike the other two listeners, this one has no startFirst guard, so every
				// selection, including the first, clears the list and refetches.
				arrUserInfo.clear();
				ptrGridView.setTop(0);
				arrListMake(true);
				startFirst = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}
	
	/**
	 * p_NetworDialog is passed to getUserList, and on success it picks an immediate redraw when
	 * true or a 1 second delayed one when false.
	 */
	public void arrListMake(boolean p_NetworDialog)
	{
		// Paging cursor: "0" when the list is empty, otherwise taken from the current list
		// according to the sort spinner.
		String w_sort = "0";
		
		m_app.sortSex = spnSex.getSelectedItemPosition();
		m_app.sortLocal = spnLocal.getSelectedItemPosition();
		m_app.sortSorting = spnNew.getSelectedItemPosition();
		
		if(arrUserInfo.size() > 0)
		{
			switch (spnNew.getSelectedItemPosition()) 
			{
				case 0:
					// Example: sorting by position 0 with 40 users loaded sends the Login of the
					// 40th user, and position 1 sends that user's UserId.
					w_sort = arrUserInfo.get(arrUserInfo.size() - 1).Login;
					break;
					
				case 1:
					w_sort = String.valueOf(arrUserInfo.get(arrUserInfo.size() - 1).UserId);
					break;
					
				case 2:
					// For position 2 the cursor is the count of loaded users, so 20 items send
					// "20".
					w_sort = String.format("%d", arrUserInfo.size());
					break;
			}
		}
		
		// The sex position is shifted down by one, so "all" (0) is sent as -1, male as 0 and
		// female as 1.
		m_app.getWeb().getUserList(this, 0, m_app.sortSex - 1, m_app.sortLocal,  m_app.sortSorting, w_sort, 
							p_NetworDialog, "", new Net.OnResponseListener() {

			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				Net.UserList w_result = (Net.UserList) p_result;
				// An empty page adds nothing, but lodingHandler still redraws the grid and ends
				// the refresh.
				if (w_result.Users.size() > 0)
				{
					arrUserInfo.addAll(w_result.Users);
				}
				if(p_NetworDialog)
					lodingHandler.sendEmptyMessage(0);
				else
					lodingHandler.sendEmptyMessageDelayed(0, 1000);
			}


			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
				lodingHandler.sendEmptyMessageDelayed(0, 1000);
				// The error message is tried as a string resource name; getIdentifier returns 0
				// when no such resource exists, and then the raw message is shown.
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
				Toast.makeText(FirstListActivity.this, serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onList_Click(UserInfo p_userInfo) {
		m_YorNDialogFragment.show(getSupportFragmentManager(), getString(R.string.firstlist_dlg_title), getString(R.string.firstlist_dlg_text), 0 );
	}

	@Override
	public void onList_Add() {
		// Appends the next page without clearing, using the cursor built from the current last
		// item.
		arrListMake(true);
	}


	@Override
	public void onDialogYes(int p_data) {
		// All three saved sort fields return to 0 before LoginActivity starts, and this activity
		// is not finished.
		m_app.sortSex = 0;
		m_app.sortLocal = 0;
		m_app.sortSorting = 0;
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	@Override
	public void onDialogNo(int p_data) {
		
	}
}
