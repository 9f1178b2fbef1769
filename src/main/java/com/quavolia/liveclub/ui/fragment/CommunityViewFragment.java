/*
 * Shows one post with its comments and lets the user add, recommend and delete. The post arrives
 * in the arguments bundle, and its comments live in a list owned by this fragment and shared with
 * the adapter. arrListMake pages by how many comments are already loaded, appends the reply and
 * redraws through lodingHandler. Writing, recommending and deleting each call the web layer and,
 * on success, adjust the post's counters and reload the comments from offset 0. Deletion passes
 * through a yes/no dialog: the click stores the comment author's id, and the dialog hands the
 * comment number back to onDialogYes.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.adapter.CommunityViewAdapter;
import com.quavolia.liveclub.data.CommentInfo;
import com.quavolia.liveclub.data.CommunityInfo;
import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.ui.ImageViewActivity;
import com.quavolia.liveclub.ui.MainActivity;

import java.util.ArrayList;

/*******************************************************************************
 * 投稿画面
 ******************************************************************************/
public class CommunityViewFragment extends Fragment implements CommunityViewAdapter.OnCommunityViewListener,
        YorNDialogFragment.OnDialogYorNInputListener {

    private String TAG = "CommunityViewFragment";

    /**
     * Set in onAttach; used for resources, hiding the keypad and opening other screens.
     */
    private MainActivity m_mainActivity = null;
    private ApplicationSetting m_app;
    /** The post given to newInstance, kept in the arguments so that each fragment has its own. */
    private CommunityInfo m_CommunityInfo;
    /**
     * Comments on screen, built in init and shared with the adapter; it is cleared before every
     * reload from offset 0 so the reply does not duplicate rows.
     */
    private ArrayList<CommentInfo> m_arrCommentInfo;
    private CommunityViewAdapter m_CommunityViewAdapter;

    /**
     * Built once in init and made non-cancelable, so the user has to answer yes or no.
     */
    private YorNDialogFragment m_YorNDialogFragment;
    private PullToRefreshListView mPullRefreshListView;
    private ListView m_ListView;
    private EditText m_et_Comment;

    /**
     * True when a comment may be sent; it turns false on a tap and is reset on every outcome of
     * writeComment: success, failure or empty text.
     */
    private boolean m_ClickCheck = true;
    /**
     * Author id sent with the delete request; set from the clicked comment and reset to the
     * signed-in user by onDialogNo.
     */
    private int m_CommentUserId;

    public static CommunityViewFragment newInstance(CommunityInfo p_CommunityInfo) {
        CommunityViewFragment fragment = new CommunityViewFragment();
        Bundle w_args = new Bundle();
        // CommunityInfo must be Serializable, and onCreate reads it back with the same
        // "CommunityInfo" key.
        w_args.putSerializable("CommunityInfo", p_CommunityInfo);
        fragment.setArguments(w_args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_app = (ApplicationSetting) getActivity().getApplicationContext();
        // The counters of this object are what recommend, write and delete change.
        m_CommunityInfo = (CommunityInfo) getArguments().getSerializable("CommunityInfo");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the fragment_profile_read layout, which holds the list, the comment box and the
        // send button.
        View w_view = inflater.inflate(R.layout.fragment_profile_read, container, false);
        init(w_view);
        return w_view;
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

    /**********************************************************************************************
     *********                    コメントリストの作成
    /**********************************************************************************************/

    private void init(View p_view) {
        m_arrCommentInfo = new ArrayList<CommentInfo>();
        // The adapter gets both the post and the comment list, so it draws the post together with
        // its comments.
        m_CommunityViewAdapter = new CommunityViewAdapter(m_mainActivity, m_CommunityInfo, m_arrCommentInfo, this);
        // リストのスティータス
        mPullRefreshListView = (PullToRefreshListView)p_view.findViewById(R.id.profile_lv_list);
        m_ListView = mPullRefreshListView.getRefreshableView();
        // コメントの記入
        m_et_Comment = (EditText) p_view.findViewById(R.id.cmt_et_comment);
        LinearLayout w_btnComment = (LinearLayout) p_view.findViewById(R.id.cmt_btn_comment);
        // コメントリストの作成を始める
        arrListMake(0, true);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            // ListViewの頂上からの引っ張る処理
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clears and reloads the first page with a progress dialog.
                m_arrCommentInfo.clear();
                arrListMake(0, true);
            }
            // ListViewの下段からの引っ張る処理
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Offset equals the number of comments already loaded; with 20 loaded, the next
                // request starts at 20.
                int addNum = m_arrCommentInfo.size();
                arrListMake(addNum, false);
            }
        });
        w_btnComment.setOnClickListener(new View.OnClickListener() {
            // コメントの登録
            public void onClick(View v) {
                if (m_ClickCheck) {
                    // Cleared before the send so that repeat taps are ignored while the request is
                    // pending.
                    m_ClickCheck = false;
                    writeComment();
                }
            }
        });
        // This fragment is the dialog's listener and receives onDialogYes and onDialogNo.
        m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
        m_YorNDialogFragment.setCancelable(false);

        m_ListView.setAdapter(m_CommunityViewAdapter);
    }

    /**********************************************************************************************
     *********                    コメントリストをPull Upで新しい
     *********                    データを長めたり、新しく作成します
    /**********************************************************************************************/

    public void arrListMake(int p_sort, boolean p_NetworDialog) {

        // Requests the comments of this post (by its No) starting at offset p_sort.
        m_app.getWeb().getPostComments(getActivity(), m_CommunityInfo.No, p_sort, p_NetworDialog, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.GetPostCommentsResult w_result = (Net.GetPostCommentsResult)p_result;
                // An empty further page sends no message (a redraw would ask for the next page
                // again) and only ends the pull; an empty first page still refreshes, e.g. after
                // the last comment's delete.
                if (w_result.CommentInfos.size() == 0 && p_sort == 0)
                    lodingHandler.sendEmptyMessage(0);
                else if (w_result.CommentInfos.size() == 0)
                    mPullRefreshListView.onRefreshComplete();
                else {
                    // Appends the page to the shared list; the handler then redraws it.
                    m_arrCommentInfo.addAll(w_result.CommentInfos);
                    if (p_NetworDialog)
                        lodingHandler.sendEmptyMessage(0);
                    else
                        lodingHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // 文字の表示
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                // Ends the pull indicator even on failure.
                lodingHandler.sendEmptyMessage(0);
                // Shows the string resource named by the error text, or the raw text when there is
                // none.
                Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
            }
        });
    }
    /**********************************************************************************************
     *********                    コメントリストの表示更新
    /**********************************************************************************************/
    private Handler lodingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            m_CommunityViewAdapter.notifyDataSetChanged();
            mPullRefreshListView.onRefreshComplete();
        }
    };
    /**********************************************************************************************
     *********                    投稿のおすすめ
    /**********************************************************************************************/

    private void recommendPost(int p_WritingNo) {
        // Sends the signed-in user and the post number that the adapter passed in.
        m_app.getWeb().recommendPost( getActivity(), m_app.getMe().UserId, p_WritingNo, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                // Bumps the local count, then reloads the comments from the start so the adapter
                // redraws with the new count.
                m_CommunityInfo.Recommends++;
                m_arrCommentInfo.clear();
                arrListMake(0, true);
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // No handler message here, because no pull gesture is in progress.
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**********************************************************************************************
     *********                    コメント登録　　　　
    /**********************************************************************************************/

    private void writeComment() {

        // Empty text sends nothing and only shows a toast.
        if (!m_et_Comment.getText().toString().isEmpty()) {
            String w_content = m_et_Comment.getText().toString();
            // The box is cleared and the keypad hidden before the request is sent.
            m_et_Comment.setText("");
            m_mainActivity.hideKeypad();
            m_app.getWeb().writePostComment(getActivity(), m_app.getMe().UserId, m_CommunityInfo.No, w_content, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    // On success the comment count rises by one and the list reloads from offset
                    // 0.
                    Toast.makeText(getActivity(), R.string.profile_wr_writing_success, Toast.LENGTH_LONG).show();
                    m_CommunityInfo.Comments++;
                    m_arrCommentInfo.clear();
                    arrListMake(0, true);
                    // Sending is allowed again only after the reply arrives.
                    m_ClickCheck = true;
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    // 文字の表示
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                    if ("server_error_10029".equals(p_strErrorMsg)) {
                        // For this one error the resource is a format string, filled with the post
                        // author's nickname.
                        String w_err = String.format(getString(serverErrCode), m_CommunityInfo.UserInfo.NickName);
                        Toast.makeText(getActivity(), w_err, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
                    // Also allows sending again after a failure.
                    m_ClickCheck = true;
                }
            });
        } else {
            Toast.makeText(getActivity(), R.string.profile_wr_no_comment, Toast.LENGTH_LONG).show();
            // Allows sending again after the empty-text toast.
            m_ClickCheck = true;
        }
    }

    /**********************************************************************************************
     *********                    コメント削除　　　　
    /**********************************************************************************************/

    private void deleteComment(int p_CommentNo) {

        // Uses the author id saved at the delete click, not the signed-in user.
        m_app.getWeb().deletePostComment(getActivity(), m_CommentUserId, p_CommentNo, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                // Guarded so the local count never goes below zero.
                if (m_CommunityInfo.Comments > 0)
                    m_CommunityInfo.Comments--;
                m_arrCommentInfo.clear();
                // Reloads from the first page so the deleted row disappears.
                arrListMake(0, true);
            }
            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // 文字の表示
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                // Same resource-name lookup for the error text as in the other replies.
                Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
            }
        });
    }
    /***********************************************************************************************
     ********                     クリックしてプロフイールリーディング
     ********                     クリックしてアドバイス
     ********                     コメントをクリックしてリーディング(削除)
     ******************************************************************************/


    @Override
    public void onCommunityViewProfile_Click(UserInfo p_UserInfo) {
        // Opens the profile of the user whose picture was tapped.
        m_mainActivity.FragProfile(p_UserInfo, true);
    }

    @Override
    public void onCommunityViewRecommend_Click(int p_WritingNo) {
        // Tapping recommend sends the recommendation for the post number the adapter passes.
        recommendPost(p_WritingNo);
    }

    @Override
    public void onCommunityViewCommentDel_Click(int p_CommentNo, int p_UserId) {
        // Saved here because the dialog returns only the comment number.
        m_CommentUserId = p_UserId;
        // Passes the comment number as the dialog's data, which comes back in onDialogYes or
        // onDialogNo.
        m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.profile_wr_delete), getString(R.string.profile_wr_delete_qa), p_CommentNo);
    }

    @Override
    public void onCommunityViewImage_Click(String p_ImageUrl) {
        // Drops the first seven characters of the URL before passing it on as "ImageURL"; a string
        // shorter than seven throws StringIndexOutOfBoundsException.
        String w_ImgUrl = p_ImageUrl.substring(7);
        Intent intent = new Intent(getActivity(), ImageViewActivity.class);
        intent.putExtra("ImageURL", w_ImgUrl);
        // ImageViewActivity 起動
        startActivity(intent);
    }


    @Override
    public void onCommunityViewAdd() {

        // Loads more from the count already loaded, with a progress dialog.
        int addNum = m_arrCommentInfo.size();
        arrListMake(addNum, true);

    }

    /**********************************************************************************************
     *********                    はい
    /**********************************************************************************************/
    @Override
    public void onDialogYes(int p_data) {
        // p_data is the comment number given to show.
        deleteComment(p_data);
    }
    /**********************************************************************************************
     *********                    いいえ
    /**********************************************************************************************/
    @Override
    public void onDialogNo(int p_data) {
        // Cancelling sets the stored author id back to the signed-in user.
        m_CommentUserId = m_app.getMe().UserId;
    }

}
