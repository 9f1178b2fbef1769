/*
 * Shows the browsable user list in a pull-to-refresh grid, filtered by sex, region and sort-order
 * spinners and an optional search string. Tapping a user opens a profile dialog that leads to a
 * profile, a video call, a message or a friend change. The list lives in
 * MainActivity.m_ArrayUserInfo and its scroll position in m_ArrayUserInfoPosition, so the grid
 * keeps its contents and place when the fragment's view is rebuilt. arrListMake saves the spinner
 * choices into the application settings, derives a paging key from the last loaded user and
 * appends the server's page. lodingHandler then redraws the grid, stops the spinner and scrolls to
 * the new page.
 */
package com.quavolia.liveclub.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.adapter.GVMainAdapter;
import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.ui.MainActivity;
import com.quavolia.liveclub.ui.VideoAiConnectActivity;
import com.quavolia.liveclub.ui.VideoConnectActivity;

import java.util.ArrayList;

public class MainFragment extends Fragment implements GVMainAdapter.OnGVMainListener,ProfileDialogFragment.OnDialogProfileListener,YorNDialogFragment.OnDialogYorNInputListener  {

	private static String TAG = "MainFragment";
	private MainActivity   m_mainActivity = null;
	private ApplicationSetting m_app;  // Gloabal Variables
	private GridView gvMain;
	/**
	 * Static, so it is shared by all instances. newInstance sets it before the instance exists,
	 * and a failed list request clears it.
	 */
	private static String m_Search = "";
	private GVMainAdapter gvMainAdapter;
	private ProfileDialogFragment    m_ProfileDialogFragment;
	private YorNDialogFragment    m_YorNDialogFragment;
	private Spinner spnSex;
	private Spinner spnLocal;
	private Spinner spnNew;
	/**
	 * Stays false until spnNew reports a selection. While it is false, selections on spnSex and
	 * spnLocal do not reload, so the events fired as the spinners are first laid out send no
	 * requests.
	 */
	private boolean startFirst = false;
	private PullToRefreshGridView ptrGridView; 
	/**
	 * List index where a newly appended page begins, which lodingHandler scrolls to; 0 means no
	 * scroll.
	 */
	private int m_NewPosition = 0;
	
	public static MainFragment newInstance(String p_Search) {
		// The search text is kept statically rather than in fragment arguments. It applies to
		// every later request until newInstance is called again or a request fails.
		m_Search = p_Search;
		MainFragment fragment = new MainFragment();
		return fragment;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	m_app = (ApplicationSetting)getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }
	
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View w_view = inflater.inflate(R.layout.fragment_main, container, false);		
		init(w_view);
		return w_view;
    }

    @Override 
    public void onPause() {
    	super.onPause();
    	// Saves the first visible cell in the activity so init can restore it when the view is
    	// built again.
    	m_mainActivity.m_ArrayUserInfoPosition = gvMain.getFirstVisiblePosition();
    }    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_mainActivity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

	
	private void init(View p_view)
	{
		// The adapter gets the activity-owned list, so users loaded earlier are shown without a
		// new request.
		gvMainAdapter = new GVMainAdapter(m_mainActivity, m_mainActivity.m_ArrayUserInfo, this);
		spnSex = (Spinner) p_view.findViewById(R.id.spinner_sex);
		spnLocal = (Spinner) p_view.findViewById(R.id.spinner_local);
		spnNew = (Spinner) p_view.findViewById(R.id.spinner_new);
		
		spnSetting();
		ptrGridView = (PullToRefreshGridView)p_view.findViewById(R.id.gv_main);
		gvMain = ptrGridView.getRefreshableView();
		ptrGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
					m_NewPosition = 0;
					// Pull-down clears the shared list, so arrListMake sends the first-page key
					// "0" and the redraw does not scroll.
					m_mainActivity.m_ArrayUserInfo.clear();
					arrListMake(false);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Pull-up just ends the spinner; further pages come through onList_Add.
				ptrGridView.onRefreshComplete();
			}
		});
		
		TextView tv = new TextView(m_mainActivity);  
		tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);  
		tv.setText(getString(R.string.list_err_no_member));  
		ptrGridView.setEmptyView(tv);
		gvMain.setAdapter(gvMainAdapter);
		// A saved position past the list end falls back to the top; for example, 30 with only 10
		// users held becomes 0.
		if(m_mainActivity.m_ArrayUserInfoPosition > m_mainActivity.m_ArrayUserInfo.size())
			m_mainActivity.m_ArrayUserInfoPosition = 0;
		gvMain.setSelection(m_mainActivity.m_ArrayUserInfoPosition);
		
		
		// Both dialogs are built once per view, and back or outside taps do not close them.
		m_ProfileDialogFragment = ProfileDialogFragment.newInstance(this);
		m_ProfileDialogFragment.setCancelable(false);
		
		m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
		m_YorNDialogFragment.setCancelable(false);

	}
	
	/**
	 * Fills the three spinners and restores their choices from the application settings.
	 * arrListMake stores and sends each entry's index, so reordering entries changes which filter
	 * a saved choice sends.
	 */
	public void spnSetting()
	{
		// Reset so the selection events raised by the new adapters below count as setup, not user
		// changes.
		startFirst = false;
		ArrayList<String> arrSex = new ArrayList<String>();
		arrSex.add(getString(R.string.main_spn_sex_all));
		arrSex.add(getString(R.string.main_spn_sex_male));
		arrSex.add(getString(R.string.main_spn_sex_female));
		
		ArrayAdapter<String> arrAdpSex;  
		arrAdpSex = new ArrayAdapter<String>(m_mainActivity, R.layout.spinner_main_item, arrSex);

		arrAdpSex.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnSex.setAdapter(arrAdpSex);
		// sortSex holds an entry index, and arrListMake sends it minus one: All becomes -1, male 0
		// and female 1.
		spnSex.setSelection(m_app.sortSex);
		
		ArrayList<String> arrLocal = new ArrayList<String>();
		arrLocal.add(getString(R.string.main_spn_local_world));
		arrLocal.add(getString(R.string.main_spn_local_asia));
		arrLocal.add(getString(R.string.main_spn_local_namerica));
		arrLocal.add(getString(R.string.main_spn_local_samerica));
		arrLocal.add(getString(R.string.main_spn_local_europe));
		arrLocal.add(getString(R.string.main_spn_local_oceania));
		arrLocal.add(getString(R.string.main_spn_local_africa));
		ArrayAdapter<String> arrAdpLocal;  
		arrAdpLocal = new ArrayAdapter<String>(m_mainActivity, R.layout.spinner_main_item, arrLocal);

		arrAdpLocal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnLocal.setAdapter(arrAdpLocal);
		spnLocal.setSelection(m_app.sortLocal);
		
		ArrayList<String> arrNew = new ArrayList<String>();
		arrNew.add(getString(R.string.main_spn_sort_visitor));
		arrNew.add(getString(R.string.main_spn_sort_member));
		arrNew.add(getString(R.string.main_spn_sort_rank));
		ArrayAdapter<String> arrAdpNew;  
		arrAdpNew = new ArrayAdapter<String>(m_mainActivity, R.layout.spinner_main_item, arrNew);

		arrAdpNew.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnNew.setAdapter(arrAdpNew);
		spnNew.setSelection(m_app.sortSorting);
		
		spnSex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()   
        {   
                  
            @Override  
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)   
            {   
            	// A user change after setup clears the list, so the request sends the first-page
            	// key "0" with the network dialog.
            	if(startFirst)
            	{
            		m_mainActivity.m_ArrayUserInfo.clear();
            		ptrGridView.setTop(0);
            		arrListMake(true);
            	}
            }   
                              
            @Override  
            public void onNothingSelected(AdapterView<?> adapterView)  
            {                     
            }   
        });
		
		spnLocal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()   
        {   
                   
			@Override  
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)   
            {   
            	if(startFirst)
            	{
            		m_mainActivity.m_ArrayUserInfo.clear();
            		ptrGridView.setTop(0);
            		arrListMake(true);
            	}
                  
            }   
            
            @Override  
            public void onNothingSelected(AdapterView<?> adapterView)  
            {                     
            }   
        });
		
		spnNew.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()   
        {   
                   
            @Override  
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)   
            {   
            	// The first selection after setup loads the list only if it is still empty
            	if(m_mainActivity.m_ArrayUserInfo.size() == 0 || startFirst)
            	{
            		// Clearing here also makes arrListMake send the first-page key "0".
            		m_mainActivity.m_ArrayUserInfo.clear();
            		ptrGridView.setTop(0);
            		arrListMake(true);
            	}
            	// Set after the check, so only this first event depends on the list being empty;
            	// later events from any spinner reload.
            	startFirst = true;
            }   
            
            @Override  
            public void onNothingSelected(AdapterView<?> adapterView)  
            {                     
            }   
        });		
	}	
	
	/**
	 * Builds the paging key from the last loaded user according to the sort spinner, then requests
	 * the next page. With sort index 1 and a last UserId of 5123, it sends "5123". With index 2
	 * and 60 users held, it sends "60". An empty list always sends "0".
	 */
	public void arrListMake(final boolean p_NetworDialog)
	{
		String w_sort = "0";
		
		// The current choices are saved first so spnSetting restores them the next time the view
		// is built.
		m_app.sortSex = spnSex.getSelectedItemPosition();
		m_app.sortLocal = spnLocal.getSelectedItemPosition();	
		m_app.sortSorting = spnNew.getSelectedItemPosition();
		if(m_mainActivity.m_ArrayUserInfo.size() > 0)
		{
			switch(spnNew.getSelectedItemPosition())
			{
				case 0:
					// Sort index 0 pages by the last user's Login value, sent as it is.
					w_sort = m_mainActivity.m_ArrayUserInfo.get(m_mainActivity.m_ArrayUserInfo.size()-1).Login;
					break;
				case 1:
					w_sort = String.valueOf(m_mainActivity.m_ArrayUserInfo.get(m_mainActivity.m_ArrayUserInfo.size()-1).UserId);
					break;
				case 2:			
					w_sort = String.format("%d", m_mainActivity.m_ArrayUserInfo.size());
					break;
				default:
					break;	
			}
		}
		
		// Region and sort indexes go unchanged, along with the static search text; sex is shifted
		// down by one.
		m_app.getWeb().getUserList(getActivity(), m_app.getMe().UserId, m_app.sortSex - 1, m_app.sortLocal , m_app.sortSorting, w_sort, p_NetworDialog, m_Search, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				
				final Net.UserList w_result = (Net.UserList)p_result;
				// Data or an empty first page (the list was cleared before the request) refreshes
				// the grid and stops the spinner; an empty further page posts nothing (a redraw
				// would ask for the next page again).
				if(w_result.Users.size() > 0)
				{
					m_mainActivity.m_ArrayUserInfo.addAll(w_result.Users);
					if(p_NetworDialog)
					{
						lodingHandler.sendEmptyMessage(0);
					}
					else
					{
						lodingHandler.sendEmptyMessage(0);
					}
				}
				else if(m_mainActivity.m_ArrayUserInfo.size() == 0)
				{
					lodingHandler.sendEmptyMessage(0);
				}
			}
			
			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {

				// The search is dropped after a failure, so later requests go out without it
				// unless newInstance sets a new one.
				m_Search = "";
				lodingHandler.sendEmptyMessage(0);
				// The error text is treated as a string resource name; an unknown name gives 0,
				// and the text is then shown as it is.
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
				Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onList_Click(UserInfo p_userInfo) {
		// Opens the profile dialog for the tapped user; its choices come back through the onDP_
		// methods below.
		m_ProfileDialogFragment.show(p_userInfo,getFragmentManager());
	}
	
	@Override
	public void onList_Add() {
		// The current count becomes the scroll target for the redraw. arrListMake derives its own
		// key from the last entry.
		m_NewPosition = m_mainActivity.m_ArrayUserInfo.size();		
		arrListMake(true);		
	}
	
	private Handler lodingHandler = new Handler() {

        @Override  
        public void handleMessage(Message msg) {  
        	
        	gvMainAdapter.notifyDataSetChanged();  
        	ptrGridView.onRefreshComplete();
        	// With 20 users held before a page arrives, the grid scrolls to index 20, the first
        	// new user.
        	if(m_NewPosition > 0)
				gvMain.smoothScrollToPosition(m_NewPosition);
        	m_NewPosition = 0;
        }  
    }; 
	
	@Override
	public void onDP_Profile(UserInfo p_userInfo) {
		m_mainActivity.FragProfile(p_userInfo,true);
	}
	
	@Override
	public void onDP_Video(UserInfo p_userInfo) {
		
		// The call goes ahead only if the heart balance covers the callee's CallHeart; 5 hearts
		// against a price of 5 passes. Otherwise a toast and a yes/no dialog offer the shop.
		if(m_app.getMe().Heart >= p_userInfo.CallHeart)
		{

			// Users with IDs up to 1000 are handled by the AI call screen
			if(p_userInfo.UserId <= 1000)
			{
				Intent intent = new Intent(getActivity(), VideoAiConnectActivity.class);
				intent.putExtra("user", p_userInfo);
				intent.putExtra("SendCall", true);
				// Only AI calls wait for a result, which onActivityResult handles.
				startActivityForResult(intent, MainActivity.REQ_VIDEO_AI);
			}
			else
			{
				Intent intent = new Intent(getActivity(), VideoConnectActivity.class);
				intent.putExtra("user", p_userInfo);
				intent.putExtra("SendCall", true);
				startActivity(intent);
			}
		}
		else
		{
			Toast.makeText(getActivity(), getString(R.string.video_no_heart), Toast.LENGTH_LONG).show();
			// A yes answer opens the shop through onDialogYes.
			m_YorNDialogFragment.show(getFragmentManager(),getString(R.string.video_no_heart_title),getString(R.string.video_no_heart_text),0);
		}
	}
	
	@Override
	public void onDP_Message(UserInfo p_userInfo, String p_msg)
	{
		// Only an exactly empty message is refused; text of spaces is sent.
		if("".equals(p_msg))
		{
			Toast.makeText(getActivity(), getString(R.string.msg_send_notmsg), Toast.LENGTH_LONG).show();
		}
		else
		{
			// One timestamp is shared by the sent message and both database rows.
			long w_Time = System.currentTimeMillis();
			m_app.getXmppEndPoint().sendMsgText(p_userInfo, p_msg, w_Time);
			// Stores the message locally and updates this user's conversation entry with the same
			// text and time.
			m_app.getDbManager().addMessage(p_userInfo.UserId, p_msg, w_Time, 1, 0, 0);
			m_app.getDbManager().addMsgUser(p_userInfo.UserId, p_userInfo.ImageUrl, p_userInfo.NickName, p_userInfo.Sex, w_Time, p_msg, false, p_userInfo.Vip);
			Toast.makeText(getActivity(), getString(R.string.msg_send_ok), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDP_Friend(final UserInfo p_userInfo, boolean p_isFriend)
	{
		// true removes the friendship; false adds the user as a friend.
		if(p_isFriend)
		{
			m_app.getWeb().removeFriend(getActivity(), m_app.getMe().UserId, p_userInfo.UserId, new Net.OnResponseListener() {
				@Override
				public void onSuccess(Net.ResponseResult p_result) {
		
					// The local friend row is removed and the other user is told over XMPP only
					// after the server accepts.
					m_app.getDbManager().removeFriendUser(p_userInfo.UserId);
					
					long w_Time = System.currentTimeMillis();
					m_app.getXmppEndPoint().sendMsgFriend(p_userInfo, "Friend#remove#", w_Time);
					
					Toast.makeText(getActivity(), getString(R.string.friend_remove), Toast.LENGTH_LONG).show();
				}
	
				@Override
				public void onFailure(int p_ErrCode, String p_strErrorMsg) {
					int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
					Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
				}
			});
		}
		else
		{
			m_app.getWeb().addFriend(getActivity(), m_app.getMe().UserId, p_userInfo.UserId, new Net.OnResponseListener() {
				@Override
				public void onSuccess(Net.ResponseResult p_result) {
						
					final Net.IsCheckFriend w_result = (Net.IsCheckFriend)p_result;
					// Stores the server's isFriend result in the local friend row.
					m_app.getDbManager().addFriendUser(p_userInfo.UserId, w_result.isFriend);
					
					long w_Time = System.currentTimeMillis();
					m_app.getXmppEndPoint().sendMsgFriend(p_userInfo, "Friend#add#", w_Time);
					
					//加好友後 從MSGUSER 更新addsg為0
					if(m_app.getDbManager().getFriendAddMsg(p_userInfo.UserId) > 0)
					{
						m_app.getDbManager().setFriendAddMsg(p_userInfo.UserId);
					}

					Toast.makeText(getActivity(), getString(R.string.friend_add), Toast.LENGTH_LONG).show();
				}
				
				@Override
				public void onFailure(int p_ErrCode, String p_strErrorMsg) {
					
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
				Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 

        super.onActivityResult(requestCode,resultCode,data);
        switch (requestCode) {
	        case MainActivity.REQ_VIDEO_AI:
	            if (resultCode == Activity.RESULT_OK) {
	            	
            		// After an AI call ends with RESULT_OK, the list is cleared and reloaded from
            		// the first page without the network dialog. A zero heart balance then offers
            		// the shop.
            		m_mainActivity.m_ArrayUserInfo.clear();
            		arrListMake(false);
            		
	            	if(m_app.getMe().Heart == 0)
					{
						m_YorNDialogFragment.show(getFragmentManager(),getString(R.string.video_no_heart_title),getString(R.string.video_no_heart_text),0);
					}
	            }
	    	break;
        }           
    }

	@Override
	public void onDialogYes(int p_data) {
		
		// Opens the shop in the main activity; p_data is not used.
		m_mainActivity.FragShop();
	}

	/**
	 * A no answer does nothing here.
	 */
	@Override
	public void onDialogNo(int p_data) {
	} 
}
