/*
 * Shows, inside MainActivity, the WritingInfo passed in the arguments plus its comments through
 * ReadAdapter, over a list this fragment owns. Comments are fetched in pages from the
 * application's web client: offset 0 reloads, while offset equal to the held count appends.
 * Network callbacks post to lodingHandler, which redraws the adapter and ends the pull. Writing,
 * deleting and recommending go to the server, then adjust the counts on m_WritingInfo, and the
 * first two reload from offset 0. Deletion is confirmed through YorNDialogFragment, with the
 * commenter's id kept in m_CommentUserId between the tap and the answer.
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
import com.quavolia.liveclub.adapter.ReadAdapter;
import com.quavolia.liveclub.data.CommentInfo;
import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.data.WritingInfo;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.ui.ImageViewActivity;
import com.quavolia.liveclub.ui.MainActivity;

import java.util.ArrayList;

/**
 * A post opened from a profile or a push, with its comments: paging, writing, deleting and
 * recommending, as CommunityViewFragment does for community posts.
 */
public class ProfileReadFragment extends Fragment implements ReadAdapter.OnReadListener,
        YorNDialogFragment.OnDialogYorNInputListener {

    /**
     * Set in onAttach, which runs before onCreate and onCreateView, so init can use it.
     */
    private MainActivity m_mainActivity = null;
    private ApplicationSetting m_app;
    /**
     * Read back from the arguments in onCreate and handed to ReadAdapter; the count changes made
     * here show when the adapter is notified.
     */
    private WritingInfo m_WritingInfo;
    /**
     * Owned here and handed to ReadAdapter; reloads clear it, and each fetched page is appended.
     */
    private ArrayList<CommentInfo> m_arrCommentInfo;
    private ReadAdapter m_ReadAdapter;

    private YorNDialogFragment m_YorNDialogFragment;
    private PullToRefreshListView mPullRefreshListView;
    private EditText m_et_Comment;

    /** Blocks repeated taps on send until the current comment request finishes. */
    private boolean m_ClickCheck = true;
    /** Owner id of the comment offered for deletion. */
    private int m_CommentUserId;

    /**
     * The post travels in the arguments under "WritingInfo", which onCreate reads back.
     */
    public static ProfileReadFragment newInstance(WritingInfo p_WritingInfo) {
        ProfileReadFragment fragment = new ProfileReadFragment();
        Bundle w_args = new Bundle();
        w_args.putSerializable("WritingInfo", p_WritingInfo);
        fragment.setArguments(w_args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_app = (ApplicationSetting) getActivity().getApplicationContext();
        m_WritingInfo = (WritingInfo) getArguments().getSerializable("WritingInfo");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.fragment_profile_read, container, false);
        init(w_view);
        return w_view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_mainActivity = (MainActivity) activity;
    }

    private void init(View p_view) {
        m_arrCommentInfo = new ArrayList<CommentInfo>();
        m_ReadAdapter = new ReadAdapter(m_mainActivity, m_WritingInfo, m_arrCommentInfo, this);
        mPullRefreshListView = (PullToRefreshListView) p_view.findViewById(R.id.profile_lv_list);
        ListView w_ListView = mPullRefreshListView.getRefreshableView();
        m_et_Comment = (EditText) p_view.findViewById(R.id.cmt_et_comment);
        LinearLayout w_btnComment = (LinearLayout) p_view.findViewById(R.id.cmt_btn_comment);

        // Loads the first page with the network dialog flag on.
        arrListMake(0, true);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Cleared first so page 0 replaces the comments rather than being appended after
                // them.
                m_arrCommentInfo.clear();
                arrListMake(0, true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Comments page by the count already held.
                arrListMake(m_arrCommentInfo.size(), false);
            }
        });
        w_btnComment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // m_ClickCheck is reopened by writeComment on empty input, on success and on
                // failure.
                if (m_ClickCheck) {
                    m_ClickCheck = false;
                    writeComment();
                }
            }
        });
        m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
        // Not cancelable, so the dialog ends only through yes or no, and each of those reaches
        // this fragment.
        m_YorNDialogFragment.setCancelable(false);

        w_ListView.setAdapter(m_ReadAdapter);
    }

    /**
     * p_sort is the offset to read from: 0 reloads from the start, and the held count fetches the
     * next page, so 20 held comments ask from 20. Results are appended, so a reload must clear the
     * list first. p_NetworDialog is passed to getPostComments unchanged.
     */
    public void arrListMake(final int p_sort, boolean p_NetworDialog) {
        m_app.getWeb().getPostComments(getActivity(), m_WritingInfo.No, p_sort, p_NetworDialog, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.GetPostCommentsResult w_result = (Net.GetPostCommentsResult) p_result;
                m_arrCommentInfo.addAll(w_result.CommentInfos);
                // An empty further page only ends the pull: redrawing the rows would ask for the
                // next page again (ReadAdapter calls onReadAdd while drawing).
                lodingHandler.sendEmptyMessage(w_result.CommentInfos.size() > 0 || p_sort == 0 ? 0 : 1);
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // A failed reload still redraws; a failed further page only ends the pull.
                lodingHandler.sendEmptyMessage(p_sort == 0 ? 0 : 1);
                showError(p_strErrorMsg);
            }
        });
    }

    /**
     * Built with the no-argument constructor while the fragment is created, so messages run on
     * that thread's looper whatever thread the network callback used. Message 0 redraws and ends
     * the pull; any other value only ends the pull.
     */
    private Handler lodingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0)
                m_ReadAdapter.notifyDataSetChanged();
            mPullRefreshListView.onRefreshComplete();
        }
    };

    private void showError(String p_strErrorMsg) {
        // The error text may name a string resource; getIdentifier returns 0 when it does not, and
        // then the text itself is shown.
        int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
        Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
    }

    private void recommendPost(int p_WritingNo) {
        m_app.getWeb().recommendPost(getActivity(), m_app.getMe().UserId, p_WritingNo, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                // Counted locally by one with no reload; the adapter reads the count from
                // m_WritingInfo.
                m_WritingInfo.Recommends++;
                m_ReadAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                showError(p_strErrorMsg);
            }
        });
    }

    private void writeComment() {
        String w_content = m_et_Comment.getText().toString();
        // Only the exact empty string is refused; text made only of spaces is sent.
        if (w_content.isEmpty()) {
            Toast.makeText(getActivity(), R.string.profile_wr_no_comment, Toast.LENGTH_LONG).show();
            m_ClickCheck = true;
            return;
        }
        // The field is cleared and the keypad hidden as the request goes out; the text is kept in
        // w_content for the call.
        m_et_Comment.setText("");
        m_mainActivity.hideKeypad();
        m_app.getWeb().writePostComment(getActivity(), m_app.getMe().UserId, m_WritingInfo.No, w_content, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Toast.makeText(getActivity(), R.string.profile_wr_writing_success, Toast.LENGTH_LONG).show();
                // The count rises by one, and the comments reload from offset 0 to include the new
                // one.
                m_WritingInfo.Comments++;
                m_arrCommentInfo.clear();
                arrListMake(0, true);
                // Sending reopens only after the reload has been started.
                m_ClickCheck = true;
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // This error's text takes the post author's nickname.
                if ("server_error_10029".equals(p_strErrorMsg)) {
                    // The same resource lookup as showError, but the string is formatted with the
                    // post's NickName.
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                    Toast.makeText(getActivity(), String.format(getString(serverErrCode), m_WritingInfo.NickName), Toast.LENGTH_LONG).show();
                } else
                    showError(p_strErrorMsg);
                m_ClickCheck = true;
            }
        });
    }

    private void deleteComment(int p_CommentNo) {
        // Uses the commenter id stored in onReadDelComment_Click, not the signed-in member's id.
        m_app.getWeb().deletePostComment(getActivity(), m_CommentUserId, p_CommentNo, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                // Keeps the count from going below zero.
                if (m_WritingInfo.Comments > 0)
                    m_WritingInfo.Comments--;
                m_arrCommentInfo.clear();
                arrListMake(0, true);
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                showError(p_strErrorMsg);
            }
        });
    }

    @Override
    public void onReadMoveProfile_Click(UserInfo p_UserInfo) {
        m_mainActivity.FragProfile(p_UserInfo, true);
    }

    @Override
    public void onReadDelComment_Click(int p_CommentNo, int p_UserId) {
        m_CommentUserId = p_UserId;
        // The comment's No rides as the dialog's data and comes back in onDialogYes.
        m_YorNDialogFragment.show(getFragmentManager(), getString(R.string.profile_wr_delete), getString(R.string.profile_wr_delete_qa), p_CommentNo);
    }

    @Override
    public void onReadRecommend_Click(int p_WritingNo) {
        recommendPost(p_WritingNo);
    }

    @Override
    public void onReadAdd() {
        // Asks from the held count with the network dialog flag on, unlike the pull-up path, which
        // passes false.
        arrListMake(m_arrCommentInfo.size(), true);
    }

    @Override
    public void onReadImage_Click(String p_UrlImage) {
        // The viewer takes the URL without its "http://".
        Intent intent = new Intent(getActivity(), ImageViewActivity.class);
        intent.putExtra("ImageURL", p_UrlImage.substring(7));
        startActivity(intent);
    }

    @Override
    public void onDialogYes(int p_data) {
        // p_data is the comment No given to the dialog in onReadDelComment_Click.
        deleteComment(p_data);
    }

    @Override
    public void onDialogNo(int p_data) {
        // Declining puts the stored id back to the signed-in member's id.
        m_CommentUserId = m_app.getMe().UserId;
    }
}
