/*
 * Shows a list of posts under three tabs and keeps its state on the host MainActivity: the post
 * list (m_arrCommunityInfo), the selected tab (m_Select, 0 to 2) and the row to scroll back to
 * (m_ArrayCommunityPosition). init wires the views, sizes the tab text by language, and either
 * reuses a list already loaded or clears it and loads the selected tab from the first page.
 * arrListMake asks the web layer for one page, appends it to the shared list and signals
 * lodingHandler, which redraws the adapter and ends the pull indicator. Post and profile clicks
 * save the clicked row so that a later init scrolls back to it. init needs m_mainActivity, which
 * onAttach sets before onCreateView runs.
 */
package com.quavolia.liveclub.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.adapter.CommunityListAdapter;
import com.quavolia.liveclub.data.CommunityInfo;
import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.ui.MainActivity;
import com.quavolia.liveclub.util.Util;

/*******************************************************************************
 * 投稿
 ******************************************************************************/
public class CommunityFragment extends Fragment implements CommunityListAdapter.OnCommunityListener {

    private String TAG = "CommunityFragment";

    /**
     * Set in onAttach; it owns the post list, the selected tab and the saved row, so these survive
     * when this fragment is rebuilt.
     */
    private MainActivity m_mainActivity = null;
    /**
     * Application object that supplies the web client, the image loader and the signed-in user
     * (getMe).
     */
    private ApplicationSetting m_app;
    private ImageLoader m_volleyImageLoader = null;
    /**
     * Wraps the same list object that MainActivity holds, so appending to that list and then
     * calling notifyDataSetChanged is enough to redraw it.
     */
    private CommunityListAdapter m_CommunityListAdapter;

    /**
     * Pull-to-refresh wrapper; m_ListView is the plain ListView inside it, which gets the adapter
     * and the scroll position.
     */
    private PullToRefreshListView mPullRefreshListView;
    private ListView m_ListView;
    /**
     * The three tab buttons and their labels, recoloured by selectTab to match m_Select.
     */
    private LinearLayout m_btn_Posting;
    private LinearLayout m_btn_Friend;
    private LinearLayout m_btn_Comment;
    private TextView m_txt_Posting;
    private TextView m_txt_Friend;
    private TextView m_txt_Comment;

    public static CommunityFragment newInstance() {
        CommunityFragment fragment = new CommunityFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast only succeeds when the app's Application class is ApplicationSetting; otherwise
        // it throws ClassCastException.
        m_app = (ApplicationSetting) getActivity().getApplicationContext();
        m_volleyImageLoader = m_app.getImageLoader();

        // 初期化と画列の作成は onCreateViewで
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View w_view = inflater.inflate(R.layout.fragment_community, container, false);
        init(w_view);
        return w_view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity, or this cast throws.
        m_mainActivity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**********************************************************************************************
     *********                         画面初期化
    /**********************************************************************************************/

    private void init(View p_view) {
        // データーの設定
        m_CommunityListAdapter = new CommunityListAdapter(m_mainActivity, m_mainActivity.m_arrCommunityInfo, this);
        // 画面設定
        TextView w_txt_CategoryTitle = (TextView) p_view.findViewById(R.id.cmu_txt_categorytitle);
        // Tab 0 is the new-posts tab, tab 1 the friends' posts tab and tab 2 the friends' comments
        // tab, matching the m_Select values set in the click handlers below.
        m_btn_Posting = (LinearLayout) p_view.findViewById(R.id.cmu_lv_new);
        m_btn_Friend = (LinearLayout) p_view.findViewById(R.id.cmu_lv_friend);
        m_btn_Comment = (LinearLayout) p_view.findViewById(R.id.cmu_lv_comment);
        m_txt_Posting = (TextView) p_view.findViewById(R.id.cmu_txt_new);
        m_txt_Friend = (TextView) p_view.findViewById(R.id.cmu_txt_friend);
        m_txt_Comment = (TextView) p_view.findViewById(R.id.cmu_txt_comment);
        TextView w_txt_Info = (TextView) p_view.findViewById(R.id.cmu_txt_info);
        // 言語に基づく文字の大きさ設定
        if ("ja".equals(Util.getThisLanguage(getActivity()))) {
            // setTextSize with a single argument uses sp units: 12 sp for the tabs and 10 sp for
            // the info text in Japanese.
            m_txt_Posting.setTextSize(12);
            m_txt_Friend.setTextSize(12);
            m_txt_Comment.setTextSize(12);
            w_txt_Info.setTextSize(10);
        } else {
            // Any other language gets 15 sp tabs and 12 sp info text.
            m_txt_Posting.setTextSize(15);
            m_txt_Friend.setTextSize(15);
            m_txt_Comment.setTextSize(15);
            w_txt_Info.setTextSize(12);
        }
        // Title shows the signed-in user's category number turned into its name.
        w_txt_CategoryTitle.setText(checkCategory(m_app.getMe().Category));
        mPullRefreshListView = (PullToRefreshListView)p_view.findViewById(R.id.cmu_lv_list);
        // The inner ListView is what takes the adapter and setSelection; the wrapper only handles
        // the pull gestures.
        m_ListView = mPullRefreshListView.getRefreshableView();
        // ファーストに処理もしくは前の画面でロードされた場合ロードしない
        if (m_mainActivity.m_arrCommunityInfo.size() > 0)
            selectTab(false);
        else
            selectTab(true);
        // OnRefreshListener2 gives separate callbacks for pulling at the top and at the bottom, so
        // one gesture reloads and the other pages.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            // ListViewの頂上からの引っ張る処理
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Cleared first so the page-0 reply appends onto an empty list; no progress dialog
                // is shown because the pull indicator already shows progress.
                m_mainActivity.m_arrCommunityInfo.clear();
                arrListMake(0, m_mainActivity.m_Select, false);
            }
            // ListViewの下段からの引っ張る処理
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Paging goes by the No of the last loaded post, not by the row count. An empty
                // list asks for the first page (0).
                int lastIndex = m_mainActivity.m_arrCommunityInfo.isEmpty() ? 0 : m_mainActivity.m_arrCommunityInfo.get(m_mainActivity.m_arrCommunityInfo.size() - 1).No;
                arrListMake(lastIndex, m_mainActivity.m_Select, false);
            }
        });
        // 新しい投稿クリック
        m_btn_Posting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the tab that is already active does nothing, so the list isn't reloaded
                // for no reason.
                if (m_mainActivity.m_Select != 0) {
                    // Stored on the activity so the chosen tab is still selected when this
                    // fragment is rebuilt.
                    m_mainActivity.m_Select = 0;
                    selectTab(true);
                }
            }
        });
        // フリンドの投稿
        m_btn_Friend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same pattern for the friends' posts tab (1).
                if (m_mainActivity.m_Select != 1) {
                    m_mainActivity.m_Select = 1;
                    selectTab(true);
                }
            }
        });
        // フリンドのコメント
        m_btn_Comment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same pattern for the friends' comments tab (2).
                if (m_mainActivity.m_Select != 2) {
                    m_mainActivity.m_Select = 2;
                    selectTab(true);
                }
            }
        });
        // ListViewの設定
        m_ListView.setAdapter(m_CommunityListAdapter);
        // A saved row beyond the list size falls back to the top; for example a saved 25 with 20
        // loaded posts becomes 0, while 20 itself is kept.
        if (m_mainActivity.m_ArrayCommunityPosition > m_mainActivity.m_arrCommunityInfo.size()) {
            m_mainActivity.m_ArrayCommunityPosition = 0;
        }

        // Scrolls back to the row saved by the last post or profile click.
        m_ListView.setSelection(m_mainActivity.m_ArrayCommunityPosition);
    }
    /**********************************************************************************************
     *********                    タブの活動的/非活動的状態の設定
    /**********************************************************************************************/

    private void selectTab(boolean p_New) {

        // Recolours the tabs for m_Select; when p_New is true it also clears the shared list and
        // loads the first page with a progress dialog.
        if (m_mainActivity.m_Select == 1) {
            // The first tab has its own on and off drawables (_f), separate from the two other
            // tabs.
            m_btn_Posting.setBackgroundResource(R.drawable.cmu_tab_off_f);
            m_btn_Friend.setBackgroundResource(R.drawable.cmu_tab_on);
            m_btn_Comment.setBackgroundResource(R.drawable.cmu_tab_off);
            m_txt_Posting.setTextColor(Color.parseColor("#ffffff"));
            m_txt_Friend.setTextColor(Color.parseColor("#000000"));
            m_txt_Comment.setTextColor(Color.parseColor("#ffffff"));
            // p_New is false when init reuses a loaded list, so only the colours change.
            if (p_New) {
                m_mainActivity.m_arrCommunityInfo.clear();
                arrListMake(0, m_mainActivity.m_Select, true);
            }
        } else if (m_mainActivity.m_Select == 2) {
            m_btn_Posting.setBackgroundResource(R.drawable.cmu_tab_off_f);
            m_btn_Friend.setBackgroundResource(R.drawable.cmu_tab_off);
            m_btn_Comment.setBackgroundResource(R.drawable.cmu_tab_on);
            m_txt_Posting.setTextColor(Color.parseColor("#ffffff"));
            m_txt_Friend.setTextColor(Color.parseColor("#ffffff"));
            m_txt_Comment.setTextColor(Color.parseColor("#000000"));
            if (p_New) {
                m_mainActivity.m_arrCommunityInfo.clear();
                arrListMake(0, m_mainActivity.m_Select, true);
            }
        } else {
            // The else branch handles tab 0 and also any m_Select value other than 1 or 2.
            m_btn_Posting.setBackgroundResource(R.drawable.cmu_tab_on_f);
            m_btn_Friend.setBackgroundResource(R.drawable.cmu_tab_off);
            m_btn_Comment.setBackgroundResource(R.drawable.cmu_tab_off);
            m_txt_Posting.setTextColor(Color.parseColor("#000000"));
            m_txt_Friend.setTextColor(Color.parseColor("#ffffff"));
            m_txt_Comment.setTextColor(Color.parseColor("#ffffff"));
            if (p_New) {
                m_mainActivity.m_arrCommunityInfo.clear();
                arrListMake(0, m_mainActivity.m_Select, true);
            }
        }
    }
    /**********************************************************************************************
     *********                    投稿リスト作成
    /**********************************************************************************************/

    public void arrListMake(int p_sort, int p_select, boolean p_NetworDialog) {
        // p_sort is the No of the last loaded post, or 0 for the first page; p_select is the tab
        // asked for; p_NetworDialog lets the web layer show a progress dialog. The reply arrives
        // later through the listener.
        m_app.getWeb().getPostList(getActivity(), m_app.getMe().UserId, p_select,p_sort, p_NetworDialog, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                // The reply is cast to the post-list result type.
                Net.GetPostListResult w_result = (Net.GetPostListResult)p_result;
                // A reply for a tab that is no longer selected is dropped, so its posts don't mix
                // into the list of the tab now shown.
                if (p_select != m_mainActivity.m_Select)
                    return;
                // An empty first page still refreshes (the list was cleared before the request);
                // an empty further page only ends the pull (a redraw would ask for the next page
                // again).
                if (w_result.CommunityInfo.size() == 0 && p_sort == 0)
                    lodingHandler.sendEmptyMessage(0);
                else if (w_result.CommunityInfo.size() == 0)
                    mPullRefreshListView.onRefreshComplete();
                else {
                    // Appends, so successive pages build up in the shared list in the order they
                    // arrive.
                    m_mainActivity.m_arrCommunityInfo.addAll(w_result.CommunityInfo);
                    if (p_NetworDialog)
                        lodingHandler.sendEmptyMessage(0);
                    else
                        lodingHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // 文字の表示 (through the activity, which the fragment keeps after a screen change
                // has detached it)
                int serverErrCode = m_mainActivity.getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                // Redraws and ends the pull even on failure, so the indicator does not keep
                // spinning.
                lodingHandler.sendEmptyMessage(0);
                // The error text is first looked up as the name of a string resource; if there is
                // no such resource (id 0), the raw text is shown instead.
                Toast.makeText(m_mainActivity, serverErrCode == 0 ? p_strErrorMsg : m_mainActivity.getString(serverErrCode), Toast.LENGTH_LONG).show();
            }
        });
    }
    /**********************************************************************************************
     *********                    分類番号を分類名に変換する
    /**********************************************************************************************/

    private String checkCategory(int p_Category) {
        // Starts from the first category name, so any number outside 1 to 9, such as 0, shows
        // category_01.
        String w_Category = getString(R.string.category_01);
        switch (p_Category) {
            case 1: w_Category = getString(R.string.category_01);
                break;
            case 2: w_Category = getString(R.string.category_02);
                break;
            case 3: w_Category = getString(R.string.category_03);
                break;
            case 4: w_Category = getString(R.string.category_04);
                break;
            case 5: w_Category = getString(R.string.category_05);
                break;
            case 6: w_Category = getString(R.string.category_06);
                break;
            case 7: w_Category = getString(R.string.category_07);
                break;
            case 8: w_Category = getString(R.string.category_08);
                break;
            case 9: w_Category = getString(R.string.category_09);
                break;
        }
        return w_Category;
    }

    /**********************************************************************************************
     *********                    投稿リストの表示更新
    /**********************************************************************************************/
    private Handler lodingHandler = new Handler() {
        // A Handler made with no Looper uses the looper of the thread that builds this fragment,
        // so the adapter is redrawn on that thread; the message content is ignored.
        @Override
        public void handleMessage(Message msg) {
            m_CommunityListAdapter.notifyDataSetChanged();
            // Hides the pull indicator after the redraw.
            mPullRefreshListView.onRefreshComplete();
        }
    };
    /**********************************************************************************************
     *********                    投稿をクリックして閲覧
    /**********************************************************************************************/

    @Override
    public void onCommunityContent_Click(CommunityInfo p_CommunityInfo, int p_position) {
        // Saved so that init scrolls back to this row when the user returns to the list.
        m_mainActivity.m_ArrayCommunityPosition = p_position;
        m_mainActivity.FragCommunityView(p_CommunityInfo, true);
    }
    /**********************************************************************************************
     *********                    該当投稿写真をクリックしてプロフイールを閲覧
    /**********************************************************************************************/

    @Override
    public void onCommunityProfile_Click(UserInfo p_UserInfo, int p_position) {
        // Same saved row as for a post click.
        m_mainActivity.m_ArrayCommunityPosition = p_position;
        m_mainActivity.FragProfile(p_UserInfo, true);
    }
    /**********************************************************************************************
     *********                    投稿リストの続きを読み込む
    /**********************************************************************************************/

    @Override
    public void onCommunityProfile_Add() {
        // Loads the page after the last post's No, with a progress dialog, unlike the silent
        // pull-up.
        int lastIndex = m_mainActivity.m_arrCommunityInfo.get(m_mainActivity.m_arrCommunityInfo.size() - 1).No;
        arrListMake(lastIndex, m_mainActivity.m_Select, true);
    }
}
