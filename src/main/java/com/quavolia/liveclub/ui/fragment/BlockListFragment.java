/*
 * Shows the list from getBlockList in a pull-to-refresh grid and acts on users picked from it.
 * arrListMake requests a page and appends the users to arrUserInfo, which the adapter reads. Every
 * redraw goes through lodingHandler, which also ends the pull spinner and scrolls to
 * m_NewPosition. A pull down clears the list and reloads from 0, and onList_Add asks for more
 * starting at the current size. Profile dialog callbacks open a profile, start a video call, send
 * a message or toggle friendship, updating the server, the local database and the peer over XMPP.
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
import com.quavolia.liveclub.ui.VideoConnectActivity;

import java.util.ArrayList;

public class BlockListFragment   extends Fragment
                                  implements GVMainAdapter.OnGVMainListener
                                ,ProfileDialogFragment.OnDialogProfileListener

{
    private String TAG = "BlockListFragment";
    private ApplicationSetting      m_app;
    private MainActivity            m_mainActivity = null;
    private GridView                gvFriend;
    private PullToRefreshGridView   ptrGridView;
    private ArrayList<UserInfo>     arrUserInfo;
    private GVMainAdapter           gvMainAdapter;
    /**
     * Row to scroll to after the next redraw. lodingHandler uses it once and resets it to 0, and 0
     * means no scroll.
     */
    private int                     m_NewPosition = 0;

    public static BlockListFragment newInstance() {
        BlockListFragment fragment = new BlockListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate; getActivity is already set because onAttach runs before
        // onCreate.
        m_app           = (ApplicationSetting)getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.fragment_friend, container, false);
        init(w_view);
        return w_view;
    }

    // 현재 액티비티를 구한다.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity or this cast throws. Adapter creation, profile
        // navigation and resource lookups use this reference.
        m_mainActivity = (MainActivity) activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    private void init(View p_view) {
        arrUserInfo     = new ArrayList<UserInfo>();
        // The adapter is given arrUserInfo; notifyDataSetChanged in lodingHandler is what tells it
        // the list changed.
        gvMainAdapter   = new GVMainAdapter(m_mainActivity, arrUserInfo, this);
        ptrGridView     = (PullToRefreshGridView)p_view.findViewById(R.id.gv_friend);
        gvFriend        = ptrGridView.getRefreshableView();

        // 리스트 구헌
        arrListMake(0, true);

        ptrGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // 새로고침
                m_NewPosition = 0;
                // The list is cleared before the request, so the grid ends up holding only the
                // fresh first page.
                arrUserInfo.clear();
                arrListMake(0, false);
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // A pull up fetches nothing; the message only ends the refresh so the spinner
                // stops, and paging is left to onList_Add.
                lodingHandler.sendEmptyMessage(0);
            }
        });

        TextView tv = new TextView(m_mainActivity);
        tv.setGravity(Gravity.CENTER);
        tv.setText(getString(R.string.list_err_no_member));
        // Shown by the grid whenever the adapter has no rows.
        ptrGridView.setEmptyView(tv);
        gvFriend.setAdapter(gvMainAdapter);
    }

    //===============================================================================================
    // 차단 리스트 구하기
    //===============================================================================================
    public void arrListMake(int p_sort, final boolean p_NetworDialog) {

        // p_sort is sent as given: refreshes pass 0, and onList_Add passes the current list size.
        m_app.getWeb().getBlockList(
                getActivity(),
                m_app.getMe().UserId,
                p_sort,
                p_NetworDialog,
                new Net.OnResponseListener() {

                    @Override
                    public void onSuccess(Net.ResponseResult p_result) {
                        Net.UserList w_result = (Net.UserList)p_result;
                        // Data or an empty first page refreshes the grid and stops the spinner; an
                        // empty further page posts nothing (a redraw would ask for the next page again).
                        if(w_result.Users.size() > 0) {
                            arrUserInfo.addAll(w_result.Users);
                            // Both branches post the same message, so p_NetworDialog does not
                            // change what follows a load.
                            if(p_NetworDialog) lodingHandler.sendEmptyMessage(0);
                            else {
                                lodingHandler.sendEmptyMessage(0);
                            }
                        }
                        else if(p_sort == 0) lodingHandler.sendEmptyMessage(0);
                    }

                    @Override
                    public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                        // The handler runs before the toast, so the spinner stops even when the
                        // load fails.
                        lodingHandler.sendEmptyMessage(0);

                        // 문자열 ID값 구하기
                        int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                        Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    //==============================================================================================
    // 핸들러--------------------------------------------------------------------------------------------
    //==============================================================================================
    // 로딩 핸들러 추가
    private Handler lodingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            gvMainAdapter.notifyDataSetChanged();
            ptrGridView.onRefreshComplete();
            // Example: with 20 rows loaded, onList_Add sets m_NewPosition to 20. When the next
            // page arrives the grid scrolls to row 20, the first new row, and the value resets to
            // 0.
            if(m_NewPosition > 0) gvFriend.smoothScrollToPosition(m_NewPosition);
            m_NewPosition = 0;
        }
    };

    //==============================================================================================
    // 리스트 클릭 처리---------------------------------------------------------------------------------
    //==============================================================================================
    @Override
    public void onList_Click(UserInfo p_userInfo) {
        m_mainActivity.FragProfile(p_userInfo, true);
    }

    //==============================================================================================
    // 하단부분에 왔을 때 처리------------------------------------------------------------------------------
    //==============================================================================================
    @Override
    public void onList_Add() {
        // The offset equals the current row count, so the next page starts right after the last
        // row shown.
        m_NewPosition = arrUserInfo.size();
        arrListMake(m_NewPosition, true);
    }

    //==============================================================================================
    // 프로파일 다이얼로그에서 넘어오는 처리
    //==============================================================================================
    // 프로파일 버튼
    @Override
    public void onDP_Profile(UserInfo p_userInfo) {
        m_mainActivity.FragProfile(p_userInfo, true);
    }

    // 라이브 버튼
    @Override
    public void onDP_Video(UserInfo p_userInfo) {
        Intent intent = new Intent(getActivity(), VideoConnectActivity.class);
        // The chosen user and SendCall set to true go to VideoConnectActivity as extras.
        intent.putExtra("user", p_userInfo);
        intent.putExtra("SendCall", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // 메세지 보내기 버튼
    @Override
    public void onDP_Message(UserInfo p_userInfo, String p_msg) {
        // Only the empty string is rejected with a toast; any other text is sent.
        if("".equals(p_msg)) Toast.makeText(getActivity(), getString(R.string.msg_send_notmsg), Toast.LENGTH_LONG).show();
        else {
            // 메세지 Xmpp 전송
            long w_Time = System.currentTimeMillis();
            // One time stamp is shared by the XMPP send and both database writes, so the records
            // carry the same time.
            m_app.getXmppEndPoint().sendMsgText(p_userInfo, p_msg, w_Time);

            // 내부 DB 처리
            m_app.getDbManager().addMessage(p_userInfo.UserId, p_msg, w_Time, 1, 0, 0);
            m_app.getDbManager().addMsgUser(p_userInfo.UserId, p_userInfo.ImageUrl, p_userInfo.NickName, p_userInfo.Sex, w_Time, p_msg, true, p_userInfo.Vip);
            Toast.makeText(getActivity(), getString(R.string.msg_send_ok), Toast.LENGTH_LONG).show();
        }
    }

    // 친구 버튼
    @Override
    public void onDP_Friend(final UserInfo p_userInfo, final boolean p_isFriend) {

        // p_isFriend is the current state: true removes the friend and false adds one. On either
        // path the local database and the XMPP notice change only after the server call succeeds.
        if(p_isFriend) {
            // 친구 해제
            m_app.getWeb().removeFriend(
                getActivity(),
                m_app.getMe().UserId,
                p_userInfo.UserId,
                new Net.OnResponseListener() {
                    @Override
                    public void onSuccess(Net.ResponseResult p_result) {
                        // DB 정보 삭제
                        m_app.getDbManager().removeFriendUser(p_userInfo.UserId);
                        long w_Time = System.currentTimeMillis();
                        m_app.getXmppEndPoint().sendMsgFriend(p_userInfo, "Friend#remove#", w_Time);
                        Toast.makeText(getActivity(), getString(R.string.friend_remove), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                        // 문자열 ID값 구하기
                        int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                        Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
                    }
                }
            );
        }
        else {
            // 친구 등록
            m_app.getWeb().addFriend(
                getActivity(),
                m_app.getMe().UserId,
                p_userInfo.UserId,
                new Net.OnResponseListener() {

                    @Override
                    public void onSuccess(Net.ResponseResult p_result) {
                        // The isFriend value from the add response is what gets stored locally,
                        // not a fixed true.
                        Net.IsCheckFriend w_result = (Net.IsCheckFriend)p_result;

                        // DB 정보 추가
                        m_app.getDbManager().addFriendUser(p_userInfo.UserId, w_result.isFriend);
                        long w_Time = System.currentTimeMillis();
                        m_app.getXmppEndPoint().sendMsgFriend(p_userInfo, "Friend#add#", w_Time);
                        Toast.makeText(getActivity(), getString(R.string.friend_add), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                        // 문자열 ID값 구하기
                        int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                        Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
                    }
                }
            );
        }
    }
}
