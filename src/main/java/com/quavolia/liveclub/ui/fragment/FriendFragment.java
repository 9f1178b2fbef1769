/*
 * Shows the current user's friends in a pull-to-refresh grid and opens a tapped friend's profile
 * through the main activity. Pages come from getFriendList, which is given the number of friends
 * already held as its offset. Results are appended to arrUserInfo, which the grid adapter was
 * given. A message to lodingHandler then redraws the grid, ends the refresh spinner and scrolls to
 * where a new page starts. Pulling down clears the list and reloads from 0; the next page is asked
 * for through onList_Add, the adapter callback.
 */
package com.quavolia.liveclub.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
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

import java.util.ArrayList;

public class FriendFragment extends Fragment implements GVMainAdapter.OnGVMainListener  {

	private String TAG = "FriendFragment";
	private MainActivity   m_mainActivity = null;
	private ApplicationSetting m_app;  // Gloabal Variables
	private ArrayList<UserInfo>   arrUserInfo;
	private GridView gvFriend;
	private GVMainAdapter gvMainAdapter;
	
	private PullToRefreshGridView ptrGridView;
	private int m_NewPosition = 0;
	public static FriendFragment newInstance() {
		FriendFragment fragment = new FriendFragment();
		return fragment;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// onAttach has already run, so getActivity is set here. The application object must be an
    	// ApplicationSetting or the cast throws.
    	m_app = (ApplicationSetting)getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }
	
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View w_view = inflater.inflate(R.layout.fragment_friend, container, false);
		init(w_view);
		return w_view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity. It serves as the adapter's context and opens profiles.
        m_mainActivity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
	
	private void init(View p_view)
	{
		arrUserInfo = new ArrayList<UserInfo>();
		// The adapter gets the friend list and this fragment as the listener for taps and page
		// requests.
		gvMainAdapter = new GVMainAdapter(m_mainActivity, arrUserInfo, this);
		
		ptrGridView = (PullToRefreshGridView)p_view.findViewById(R.id.gv_friend);
		gvFriend = ptrGridView.getRefreshableView();
		
		// Starts the first load at offset 0 with the network dialog flag set.
		arrListMake(0, true);
		ptrGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
					// Clearing the list and the scroll target makes the reload start at offset 0
					// without scrolling afterwards.
					m_NewPosition = 0;
					arrUserInfo.clear();
					arrListMake(0, false);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Pull-up only stops the spinner; paging goes through onList_Add instead.
				ptrGridView.onRefreshComplete();
			}
		});
		
		TextView tv = new TextView(m_mainActivity);  
		tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);  
		tv.setText(getString(R.string.list_err_no_member));  
		// The grid shows this text while the adapter is empty, for example when the first page has
		// no friends.
		ptrGridView.setEmptyView(tv);
		
		gvFriend.setAdapter(gvMainAdapter);
	}
	
	/**
	 * p_sort is sent as the paging offset: 0 for a fresh list, or the current list size when
	 * appending. p_NetworDialog is forwarded to the network call.
	 */
	public void arrListMake(int p_sort, final boolean p_NetworDialog)
	{
		m_app.getWeb().getFriendList(getActivity(), m_app.getMe().UserId, p_sort, p_NetworDialog, new Net.OnResponseListener() {
			@Override
			public void onSuccess(Net.ResponseResult p_result) {
				
				final Net.UserList w_result = (Net.UserList)p_result;
				// Data or an empty first page refreshes the grid and stops the spinner; an empty
				// further page posts nothing (a redraw would ask for the next page again).
				if(w_result.Users.size() > 0)
				{
					arrUserInfo.addAll(w_result.Users);
					if(p_NetworDialog)
					{
						lodingHandler.sendEmptyMessage(0);
					}
					else
					{
						lodingHandler.sendEmptyMessage(0);
					}
				}
				else if(p_sort == 0) lodingHandler.sendEmptyMessage(0);
			}
			
			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
				
				// The error text is looked up as a string resource name; a name with no such
				// resource gives 0, and the text is then shown as it is.
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
				// The spinner is ended on failure too, so the grid does not stay in its refreshing
				// state.
				lodingHandler.sendEmptyMessage(0);
				Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	@Override
	public void onList_Click(UserInfo p_userInfo) {
		// The host activity opens the tapped friend's profile; true is passed as FragProfile's
		// second argument.
		m_mainActivity.FragProfile(p_userInfo,true);
	}

	/**
	 * The no-argument constructor binds this handler to the looper of the thread that builds the
	 * fragment. The redraw in handleMessage runs there, whichever thread delivers the network
	 * result.
	 */
	private Handler lodingHandler = new Handler() {

        @Override  
        public void handleMessage(Message msg) {  
        	
        	gvMainAdapter.notifyDataSetChanged();  
        	ptrGridView.onRefreshComplete();
        	// Scrolls only after an appended page. For example, with 20 friends held before the
        	// page arrived, it scrolls to index 20, the first new item. The reset stops a later
        	// refresh from scrolling.
        	if(m_NewPosition > 0)
				gvFriend.smoothScrollToPosition(m_NewPosition);
        	m_NewPosition = 0;
        }
    }; 
    
    @Override
	public void onList_Add() {
		// The current count is both the offset and the scroll target; with 40 friends held, the
		// page starting at 40 is requested.
		m_NewPosition = arrUserInfo.size();
		arrListMake(m_NewPosition, true);		
	}
}
