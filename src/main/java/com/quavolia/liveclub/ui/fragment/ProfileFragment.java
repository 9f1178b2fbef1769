/*
 * Shows one user's profile with a pull-to-refresh list of their posts, and carries out the actions
 * the list adapter and the two dialogs report back: friend and block toggles, text message, video
 * call, and writing, recommending or deleting posts. The user comes from the fragment arguments in
 * onCreate. onCreateView reads friend and block state from the local database, then init builds
 * the adapter over the shared list m_arrWritingInfo and requests the first page. Network callbacks
 * append to that list, or clear it and reload from offset 0, then post to lodingHandler, which
 * redraws the list and ends any pending refresh.
 */
package com.quavolia.liveclub.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.adapter.ProfileAdapter;
import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.data.WritingInfo;
import com.quavolia.liveclub.network.Net.GetPostsResult;
import com.quavolia.liveclub.network.Net.IsCheckFriend;
import com.quavolia.liveclub.network.Net.OnResponseListener;
import com.quavolia.liveclub.network.Net.ResponseResult;
import com.quavolia.liveclub.ui.MainActivity;
import com.quavolia.liveclub.ui.VideoAiConnectActivity;
import com.quavolia.liveclub.ui.VideoConnectActivity;
import com.quavolia.liveclub.ui.WritingActivity;

import java.util.ArrayList;

/**
 * Acts as the listener for ProfileAdapter, MsgInputDialogFragment and YorNDialogFragment, so every
 * button on the profile and every dialog answer comes back through the overrides below.
 */
public class ProfileFragment extends Fragment implements MsgInputDialogFragment.OnDialogMsgInputListener, YorNDialogFragment.OnDialogYorNInputListener, ProfileAdapter.OnProfileListener{
	private String TAG ="ProfileFragment";
	/**
	 * Read from the arguments in onCreate; every post, friend, block and message request targets
	 * its UserId.
	 */
	private UserInfo m_UserInfo = null;
	private ApplicationSetting m_app = null;
	private MainActivity m_mainActivity = null;
	
	/**
	 * The adapter holds this same list object, so it is cleared or extended in place rather than
	 * replaced. Its size is the offset sent for the next page.
	 */
	private ArrayList<WritingInfo> m_arrWritingInfo = null;
	private MsgInputDialogFragment m_MsgInputDialogFragment = null;
	private YorNDialogFragment m_YorNDialogFragment = null;
	
	private View w_view = null;
	private ProfileAdapter m_ProfileAdapter = null;
	private PullToRefreshListView mPullRefreshListView = null;
	private ListView m_ListView = null;

	private ImageLoader m_volleyImageLoader = null;
	
	private ImageView btnBlock = null;
	private ImageView btnFriend = null;
	private ImageView btnMsg = null;
	private ImageView btnVideo = null;
	
	/**
	 * Holds the value stored in the local database or returned by the server; addreFriend treats
	 * anything above 0 as already a friend.
	 */
	private int isFriend = 0;
	private boolean isBlock = false;
	public static ProfileFragment newInstance(UserInfo p_userInfo) {
		ProfileFragment f = new ProfileFragment();
		// The user is kept in the fragment arguments, so each ProfileFragment has its own, also
		// when the system recreates it.
		Bundle w_args = new Bundle();
		w_args.putSerializable("UserInfo", p_userInfo);
		f.setArguments(w_args);
		return f;
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Gives access to the database, web client, XMPP endpoint and the signed-in user (getMe)
		// used throughout.
		m_app = (ApplicationSetting)getActivity().getApplicationContext();
		m_volleyImageLoader = m_app.getImageLoader();
		m_UserInfo = (UserInfo)getArguments().getSerializable("UserInfo");
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		w_view = inflater.inflate(R.layout.fragment_profile, container, false);
		// Both checks run each time the view is created, so the toggles start from whatever the
		// local database holds at that moment.
		checkBlock();
		checkFriend();
		init(w_view);
		return w_view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreate and onCreateView, so m_mainActivity is set by the time
		// init passes it to the adapter.
		m_mainActivity = (MainActivity) activity;
	}
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	private void checkFriend(){
		isFriend = m_app.getDbManager().isFriendUser(m_UserInfo.UserId);
	}
	
	private void checkBlock(){
		isBlock = m_app.getDbManager().isBlockUser(m_UserInfo.UserId);
	}
	
	private void init(View p_view) {
		m_arrWritingInfo = new ArrayList<WritingInfo>();
		// The adapter is built before any data arrives, over the empty list that later responses
		// fill.
		m_ProfileAdapter = new ProfileAdapter(m_mainActivity, m_UserInfo, m_arrWritingInfo, this);
		mPullRefreshListView = (PullToRefreshListView) p_view.findViewById(R.id.profile_lv_list);
		m_ListView = mPullRefreshListView.getRefreshableView();
		
		// Offset 0 with the network dialog shown loads the first page.
		arrListMake(0, true);
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down loads nothing; it only ends the refresh, which would else block every
				// later pull.
				mPullRefreshListView.onRefreshComplete();
			}
	
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The next page starts after the posts already held, e.g. with 20 posts loaded it
				// asks for offset 20, and the response is appended.
				int addNum = m_arrWritingInfo.size();
				arrListMake(addNum, false);
			}
		});
		
		m_MsgInputDialogFragment = MsgInputDialogFragment.newInstance(this);
		// Not cancelable, so these reused dialogs close only through their own buttons.
		m_MsgInputDialogFragment.setCancelable(false);
		
		m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
		m_YorNDialogFragment.setCancelable(false);
		
		m_ListView.setAdapter(m_ProfileAdapter);
	}
	
	/**
	 * p_sort is the offset into the user's posts and p_NetworDialog is passed through to getPosts.
	 */
	public void arrListMake(int p_sort, final boolean p_NetworDialog) {
		m_app.getWeb().getPosts(getActivity(), m_UserInfo.UserId, p_sort, p_NetworDialog, new OnResponseListener(){
			@Override
			public void onSuccess(ResponseResult p_result) {
				GetPostsResult w_result = (GetPostsResult)p_result;
				// An empty further page never reaches lodingHandler (a redraw would ask for the
				// next page again) and only ends the pull; an empty first page still refreshes,
				// e.g. after the last delete.
				if(w_result.WritingInfos.size() == 0 && p_sort == 0){
					lodingHandler.sendEmptyMessage(0);
				}else if(w_result.WritingInfos.size() == 0){
					mPullRefreshListView.onRefreshComplete();
				}else{
					// Results are appended, so any caller reloading from offset 0 must clear the
					// list first, as recommendPost, deletePost and onActivityResult do.
					m_arrWritingInfo.addAll(w_result.WritingInfos);
					if(p_NetworDialog){
						lodingHandler.sendEmptyMessage(0);
					}else{
						lodingHandler.sendEmptyMessage(0);
					}
				}
			}
			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
				// The server error text is used as the name of a string resource. getIdentifier
				// returns 0 when no such resource exists, and the text is then shown as it is.
				final int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
				// A failed load still ends the refresh, so the list does not stay in its loading
				// state.
				lodingHandler.sendEmptyMessage(0);
				Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private void recommendPost(int p_WritingNo) {
		m_app.getWeb().recommendPost(getActivity(), m_app.getMe().UserId, p_WritingNo, new OnResponseListener(){
			@Override
			public void onSuccess(ResponseResult p_result) {
				// Clearing and redrawing before the reload keeps the old rows from showing while
				// the first page is fetched again.
				m_arrWritingInfo.clear();
				m_ProfileAdapter.notifyDataSetChanged();
				arrListMake(0, true);
			}
			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
				Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Reached only from onDialogYes, after the user confirms in the delete dialog.
	 */
	private void deletePost(int p_writingNo) {
		m_app.getWeb().deletePost(getActivity(), m_app.getMe().UserId, p_writingNo, new OnResponseListener(){
			@Override
			public void onSuccess(ResponseResult p_result) {
				m_arrWritingInfo.clear();
				m_ProfileAdapter.notifyDataSetChanged();
				arrListMake(0, true);
			}
			@Override
			public void onFailure(int p_ErrCode, String p_strErrorMsg) {
				int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
				Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private void addreFriend(){
		if(isFriend > 0){
			m_app.getWeb().removeFriend(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId, new OnResponseListener(){
				@Override
				public void onSuccess(ResponseResult p_result) {
					// The local flag and database are updated first, then the other user is told
					// over XMPP, then the view is redrawn.
					isFriend = 0;
					m_app.getDbManager().removeFriendUser(m_UserInfo.UserId);
					
					long w_Time = System.currentTimeMillis();
					m_app.getXmppEndPoint().sendMsgFriend(m_UserInfo, "Friend#remove#", w_Time);
					lodingHandler.sendEmptyMessage(0);
				}
				@Override
				public void onFailure(int p_ErrCode, String p_strErrorMsg) {
					int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
					Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
				}
			});
		}else{
			m_app.getWeb().addFriend(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId, new OnResponseListener(){
				@Override
				public void onSuccess(ResponseResult p_result) {
					IsCheckFriend w_result = (IsCheckFriend)p_result;
					// The friend state is taken from the server reply, not set to a fixed value,
					// and stored in the database with that same value.
					isFriend = w_result.isFriend;
					m_app.getDbManager().addFriendUser(m_UserInfo.UserId, isFriend);
					
					long w_Time = System.currentTimeMillis();
					m_app.getXmppEndPoint().sendMsgFriend(m_UserInfo, "Friend#add#", w_Time);
					
					if(m_app.getDbManager().getFriendAddMsg(m_UserInfo.UserId)>0){
						m_app.getDbManager().setFriendAddMsg(m_UserInfo.UserId);
					}
					lodingHandler.sendEmptyMessage(0);
				}
				@Override
				public void onFailure(int p_ErrCode, String p_strErrorMsg) {
					int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
					Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	private void addBlock(){
		if(isBlock){
			m_app.getWeb().setUnblock(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId, new OnResponseListener(){
				@Override
				public void onSuccess(ResponseResult p_result) {
					isBlock = false;
					m_app.getDbManager().removeBlockUser(m_UserInfo.UserId);
					lodingHandler.sendEmptyMessage(0);
				}
				@Override
				public void onFailure(int p_ErrCode, String p_strErrorMsg) {
					int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
					Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
				}
			});
		}else{
			// Blocking and unblocking change only the server, the local database and the flag;
			// unlike the friend toggle, no XMPP message is sent.
			m_app.getWeb().setBlock(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId, true, new OnResponseListener(){
				@Override
				public void onSuccess(ResponseResult p_result) {
					isBlock = true;
					m_app.getDbManager().addBlockUser(m_UserInfo.UserId);
					lodingHandler.sendEmptyMessage(0);
				}
				@Override
				public void onFailure(int p_ErrCode, String p_strErrorMsg) {
					int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
					Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	private void videoConnect(UserInfo p_userInfo){
		// An equal amount is enough, e.g. 5 hearts against a CallHeart of 5 starts the call.
		if(m_app.getMe().Heart >= p_userInfo.CallHeart){
			// users with ids up to 1000 are AI partners
			if(p_userInfo.UserId <= 1000){
				Intent intent = new Intent(getActivity(), VideoAiConnectActivity.class);
				intent.putExtra("user", p_userInfo);
				intent.putExtra("SendCall", true);
				// Only the AI call is started for a result, so onActivityResult can react when it
				// ends; the regular call returns nothing here.
				startActivityForResult(intent, MainActivity.REQ_VIDEO_AI);
			}else{
				Intent intent = new Intent(getActivity(), VideoConnectActivity.class);
				intent.putExtra("user", p_userInfo);
				intent.putExtra("SendCall", true);
				startActivity(intent);
			}
		}else{
			Toast.makeText(getActivity(), getString(R.string.video_no_heart), Toast.LENGTH_LONG).show();
			// Dialog data 0 marks this prompt, so a yes answer goes to the shop in onDialogYes.
			m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.video_no_heart_title), getString(R.string.video_no_heart_text), 0);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A post saved in WritingActivity triggers a full reload from offset 0.
		if(requestCode == MainActivity.REQ_PROFILE_WRITE && resultCode == Activity.RESULT_OK){
			m_arrWritingInfo.clear();
			m_ProfileAdapter.notifyDataSetChanged();
			arrListMake(0, true);
		}else if(requestCode == MainActivity.REQ_VIDEO_AI && resultCode == Activity.RESULT_OK){
			// After an AI call ends, the main screen is shown, and the shop prompt follows when
			// the call has used up every heart.
			m_mainActivity.FragMain(false);
			if(m_app.getMe().Heart == 0){
				m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.video_no_heart_title), getString(R.string.video_no_heart_text), 0);
			}
		}
	}
	
	@Override
	public void onMsg_Send(String p_SendMsg) {
		// An empty message is refused with a toast and nothing is sent or stored.
		if("".equals(p_SendMsg)){
			Toast.makeText(getActivity(), getString(R.string.msg_send_notmsg), Toast.LENGTH_LONG).show();
		}else{
			// messages are only sent to regular users
			if(m_UserInfo.UserId > 1000){
				long w_Time = System.currentTimeMillis();
				// The same w_Time is used for the XMPP send and both database rows, so the stored
				// message and the conversation entry carry one timestamp.
				m_app.getXmppEndPoint().sendMsgText(m_UserInfo, p_SendMsg, w_Time);
				m_app.getDbManager().addMessage(m_UserInfo.UserId, p_SendMsg, w_Time, 1, 0, 0);
				m_app.getDbManager().addMsgUser(m_UserInfo.UserId, m_UserInfo.ImageUrl, m_UserInfo.NickName, m_UserInfo.Sex, w_Time, p_SendMsg, false, m_UserInfo.Vip);
			}
		}
	}
	
	@Override
	public void onDialogYes(int p_data) {
		if(p_data == 0){
			// not enough hearts: open the shop
			m_mainActivity.FragShop();
		}else{
			// p_data is the writing number to delete
			deletePost(p_data);
		}
	}
	
	@Override
	public void onDialogNo(int p_data) {
	}
	
	
	/**
	 * The Handler is bound to the looper of the thread that creates the fragment. Callbacks only
	 * send message 0 and its value is ignored: each message redraws from m_arrWritingInfo and ends
	 * the pull-to-refresh.
	 */
	private Handler lodingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			m_ProfileAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
		}
	};
	
	@Override
	public void onProfileEdit_Click() {
		// Navigation is left to MainActivity, which swaps in the edit screen.
		m_mainActivity.FragProfileEdit();
	}
	
	@Override
	public void onProfileWrite_Click() {
		Intent intent = new Intent(getActivity(), WritingActivity.class);
		// The request code lets onActivityResult reload the list once a post is saved.
		startActivityForResult(intent, MainActivity.REQ_PROFILE_WRITE);
	}
	
	@Override
	public void onProfileMsg_Click() {
		m_MsgInputDialogFragment.show(getFragmentManager(), m_UserInfo);
	}
	
	@Override
	public void onProfileFriend_Click() {
		// Ids up to 1000 are ignored here, so AI partners cannot be befriended or blocked.
		if(m_UserInfo.UserId > 1000){
			addreFriend();
		}
	}
	
	@Override
	public void onProfileBlock_Click() {
		if(m_UserInfo.UserId > 1000){
			addBlock();
		}
	}
	
	@Override
	public void onProfileVideo_Click() {
		videoConnect(m_UserInfo);
	}
	
	@Override
	public void onProfileContent_Click(WritingInfo p_WritingInfo) {
		m_mainActivity.FragProfilePostRead(p_WritingInfo, true);
	}
	
	@Override
	public void onProfileRecommend_Click(int p_writingNo) {
		recommendPost(p_writingNo);
	}
	
	@Override
	public void onProfileDelete_Click(int p_writingNo) {
		// The writing number travels as the dialog data and comes back to onDialogYes for
		// deletePost.
		m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.profile_wr_delete), getString(R.string.profile_wr_delete_qa), p_writingNo);
	}
	
	@Override
	public void onProfileAdd() {
		// Uses the same offset as a pull-up, but shows the network dialog while loading.
		int addNum = m_arrWritingInfo.size();
		arrListMake(addNum, true);
	}
}
