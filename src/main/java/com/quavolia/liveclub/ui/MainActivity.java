/*
 * Runs the app's main screen, which shows one fragment at a time in main_content and has two side
 * drawers. Every Frag* method swaps the fragment and updates a hand-kept back stack of FRAG_*
 * codes. Three parallel stacks hold the UserInfo, WritingInfo and CommunityInfo that the
 * data-bearing screens need, and onBackPressed pops a code and rebuilds that screen from them. The
 * left drawer shows the user's nickname, hearts and coins and a video toggle. The right drawer
 * lists message partners from the local database and has sound and vibration toggles. The XMPP
 * endpoint feeds new messages into that list, and unread messages make the message button blink.
 * Launch extras choose setup mode, an open message drawer or a post to show.
 */
package com.quavolia.liveclub.ui;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.igaworks.IgawCommon;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.GCMIntentService;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.adapter.MsgUserAdapter;
import com.quavolia.liveclub.data.CommunityInfo;
import com.quavolia.liveclub.data.MsgListInfo;
import com.quavolia.liveclub.data.MsgUserListInfo;
import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.data.WritingInfo;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.ui.fragment.AdDialogFragment;
import com.quavolia.liveclub.ui.fragment.BlockListFragment;
import com.quavolia.liveclub.ui.fragment.CommunityFragment;
import com.quavolia.liveclub.ui.fragment.CommunityViewFragment;
import com.quavolia.liveclub.ui.fragment.EndDialogFragment;
import com.quavolia.liveclub.ui.fragment.FriendFragment;
import com.quavolia.liveclub.ui.fragment.MainFragment;
import com.quavolia.liveclub.ui.fragment.MessageFragment;
import com.quavolia.liveclub.ui.fragment.PaypalFragment;
import com.quavolia.liveclub.ui.fragment.ProfileEditFragment;
import com.quavolia.liveclub.ui.fragment.ProfileFragment;
import com.quavolia.liveclub.ui.fragment.ProfileReadFragment;
import com.quavolia.liveclub.ui.fragment.SettingsFragment;
import com.quavolia.liveclub.ui.fragment.ShopFragment;
import com.quavolia.liveclub.ui.fragment.YorNDialogFragment;
import com.quavolia.liveclub.util.Util;
import com.quavolia.liveclub.xmpp.EndAppListener;
import com.quavolia.liveclub.xmpp.MessagListener;
import com.quavolia.liveclub.xmpp.SettingsListener;
import com.quavolia.liveclub.xmpp.XmppEndPoint;

import java.util.ArrayList;

/**
 * Receives callbacks from several sources: XMPP message arrival, a tap on a message partner, the
 * exit, yes/no and ad dialogs, and the endpoint's end-app signal. Each callback is routed to one
 * of the navigation or list methods below.
 */
public class MainActivity extends FragmentActivity implements MessagListener, MsgUserAdapter.OnMsgUserListener, EndDialogFragment.OnDialogEndInputListener, YorNDialogFragment.OnDialogYorNInputListener, AdDialogFragment.OnDialogADInputListener, EndAppListener {

    String TAG = "MainActivity";

    /**
     * Set first thing in init by casting the application context. Every later step reads the
     * current user (getMe), the XMPP endpoint, the database manager, the web client and the image
     * loader through it, so nothing may run before init.
     */
    private ApplicationSetting m_app = null;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private TextView mainTitle;
    private View menuDrawerView, msgDrawerView;
    /**
     * The single fragment now in main_content. Each Frag* method removes it in the same
     * transaction that adds its replacement, then points this field at the new one.
     * onActivityResult forwards results to it.
     */
    private Fragment fragment = null;
    private ImageView btnHome, btnBlank, btnVideo, btnSound, btnVibration, btnMsg;
    private ListView msgListViwe;
    private MsgUserAdapter m_MsgUserAdapter;
    private ArrayList<MsgUserListInfo> arrMsgUserListInfo;
    /**
     * Mirrors whether the video toggle shows on. setVideoCall loads it from getMe().VideoState and
     * setUserVideoState flips it.
     */
    private boolean videoBtnCheck = true;
    private EditText m_etSearch;
    private ImageView m_btn_search;

    private LinearLayout m_ll_btn_BottomMenu;

    /**
     * Read from the "movefreg" extra. Any value other than PROFILE_BASIC is setup mode: the bottom
     * menu is hidden, the drawers close as soon as they move, back finishes the activity, and the
     * value is passed on to ProfileEditFragment.
     */
    public int m_profile_action;
    public static final int PROFILE_BASIC = 0;
    public static final int PROFILE_NICKNAME = 1;
    public static final int PROFILE_SIGNUP = 2;

    public static final int REQ_PROFILE_WRITE = 101;
    public static final int REQ_VIDEO_AI = 102;

    /**
     * Back stack of FRAG_* codes with the current screen last. The reset paths clear it and put
     * FRAG_MAIN at index 0, so back from a screen opened that way returns to main.
     */
    private ArrayList<Integer> arrStackFrag = new ArrayList<Integer>();
    /**
     * Data for the matching stacked screens: the last entry of each list belongs to the most
     * recent profile, post or community view. onBackPressed reads it to rebuild that screen.
     */
    private ArrayList<UserInfo> arrStackUserInfo = new ArrayList<UserInfo>();
    private ArrayList<WritingInfo> arrStackWritingInfo = new ArrayList<WritingInfo>();
    private ArrayList<CommunityInfo> arrStackCommunityInfo = new ArrayList<CommunityInfo>();
    /**
     * Code of the screen onBackPressed has just popped. The Frag* methods called with p_BackCheck
     * false read it to know whether the popped screen also left an entry on another data stack
     * that must go. For example, after backing out of a post to a profile, FragProfile sees
     * FRAG_PROFILE_READ and drops the top WritingInfo.
     */
    private int m_IntLastFrag = FRAG_MAIN;
    private static final int FRAG_MAIN = 1000;
    private static final int FRAG_PROFILE = 1001;
    private static final int FRAG_PROFILE_EDIT = 1002;
    private static final int FRAG_FRIEND = 1003;
    private static final int FRAG_BLOCK = 1004;
    private static final int FRAG_MESSAGE = 1005;
    private static final int FRAG_SHOP = 1006;
    private static final int FRAG_REFUND = 1007;
    private static final int FRAG_SETTING = 1008;
    private static final int FRAG_SEARCH = 1009;
    private static final int FRAG_PROFILE_READ = 1010;
    private static final int FRAG_COMMUNITY = 1011;
    private static final int FRAG_COMMUNITY_VIEW = 1012;

    private TextView txtMenuNickName, txtMenuHeart, txtMenuCoin;
    public NetworkImageView imgUserImage;
    private ImageLoader m_volleyImageLoader = null;

    private boolean blVideoState = true;
    private static long m_lExitTime = 0;// 终止时间

    /**
     * Which blink phase comes next: true shows the blank icon on the next tick, false shows the
     * message icon.
     */
    private boolean m_NewMsgTurn = true;
    /**
     * Taken from the "NewMsg" extra. When true, init opens the message drawer once and clears it.
     */
    private boolean m_NewMsg = false;
    private ImageView m_btnMsg;

    /**
     * Taken from the "PostNo" extra. A value above 0 makes onCreate open that post, and getPostNo
     * resets it to 0.
     */
    public int m_PostNo = 0;
    private SettingsListener m_SettingsListener = null;
    private EndDialogFragment m_EndDialogFragment;
    private YorNDialogFragment m_YorNDialogFragment;
    private AdDialogFragment m_AdDialogFragment;

    /**
     * Public lists and positions shared with the fragments. btnMenuChange clears both lists on
     * every menu tap, and a community tap also resets m_Select and m_ArrayCommunityPosition to 0.
     */
    public ArrayList<UserInfo> m_ArrayUserInfo;
    public int m_ArrayUserInfoPosition = 0;
    public int m_Select = 0;

    public ArrayList<CommunityInfo> m_arrCommunityInfo;
    public int m_ArrayCommunityPosition = 0;

    /**
     * Blinks the message button while unread messages exist: 500 ms blank, then 1000 ms with the
     * message icon, repeating on what = 0. mNewMsgHandlerOff stops the loop, by removing what = 0,
     * and onDestroy ends it for good.
     */
    private Handler mNewMsgHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (m_NewMsgTurn)
            {
                m_NewMsgTurn = false;
                m_btnMsg.setImageResource(R.drawable.main_bt_blank);

                mNewMsgHandler.sendEmptyMessageDelayed(0, 500L);
            }
            else
            {
                m_NewMsgTurn = true;
                m_btnMsg.setImageResource(R.drawable.main_bt_msg);

                mNewMsgHandler.sendEmptyMessageDelayed(0, 1000L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // init must run before anything else here, because it binds the views, m_app and the start
        // fragment that the steps below use.
        init();
        // Resets the message icon and starts the blink loop only when the database reports new
        // messages.
        mNewMsgHandlerOff();
        // A PostNo extra opens that post on top of the user's own profile instead of the start
        // fragment.
        if (m_PostNo > 0)
        {
            getPostNo(m_PostNo);
        }
        else
        {
            fregmentStart(fragment);

            // The ad dialog is offered only in basic mode, only to a user whose Sex is 1, and only
            // when Util.getFlagCode returns "kr".
            if (m_profile_action == PROFILE_BASIC && m_app.getMe().Sex == 1 && "kr".equals(Util.getFlagCode(this)))
            {
                SharedPreferences w_sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                int adCheck = w_sp.getInt("AD_OneDayCheck", 0);
                Long nowTime = System.currentTimeMillis();
                // Both times are in seconds, and AD_OneDayCheck is written by onDialogAD_DayClose.
                // With a stored value of 1,000,000, a now of 1,086,399 gives 86,399 and shows
                // nothing, while 1,086,400 shows the dialog. The default of 0 lets the dialog
                // appear until the user first closes it for the day.
                if ((int) (nowTime / 1000) - adCheck >= 86400)
                {
                    m_AdDialogFragment.show(getSupportFragmentManager());
                }
            }
        }
    }

    // A notice tapped while this screen runs (CLEAR_TOP | SINGLE_TOP) comes here instead of onCreate; a PostNo
    // extra opens that post on top of the user's own profile, as onCreate does.
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        int w_PostNo = intent.getIntExtra("PostNo", 0);
        if (w_PostNo > 0)
        {
            getPostNo(w_PostNo);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Ends the IgawCommon session that onResume starts, so each visible period is one session.
        IgawCommon.endSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IgawCommon.startSession(this);
        // Marks the app as in the foreground on the XMPP endpoint. onStop clears only onoffApp,
        // and onDestroy clears both flags.
        m_app.getXmppEndPoint().setPlayApp(true);
        m_app.getXmppEndPoint().onoffApp = true;
        // Fetches hearts and coins from the server on every resume, so the menu drawer has current
        // numbers when it next opens.
        refreshItem();
        clearNotification();
        // If unread messages are waiting, the list is refilled and the message drawer opens at
        // once, the same as a launch with the NewMsg extra.
        if (m_app.getDbManager().getNewMsgCheck())
        {
            getMsgUserList();
            drawerLayout.openDrawer(msgDrawerView);
            m_NewMsg = false;
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Only onoffApp is cleared here. setPlayApp stays true until onDestroy, so a stopped but
        // living screen still counts as playing.
        m_app.getXmppEndPoint().onoffApp = false;
        // 키보드 강제 제거
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusView = getCurrentFocus();
        if (focusView != null)
        {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending blink tick so the self-reposting loop stops once the screen is gone.
        mNewMsgHandler.removeMessages(0);
        m_app.getXmppEndPoint().setPlayApp(false);
        m_app.getXmppEndPoint().onoffApp = false;
        // Unregisters the listener that initMsgUserList added, so new messages no longer reach
        // this instance.
        m_app.getXmppEndPoint().removeMessagListener(this);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open drawer first. Otherwise it finishes the activity in setup mode or
        // when at most one screen code is stacked, and in all other cases it pops one screen.
        if (drawerLayout.isDrawerOpen(menuDrawerView))
        {
            drawerLayout.closeDrawer(menuDrawerView);
        }
        else if (drawerLayout.isDrawerOpen(msgDrawerView))
        {
            drawerLayout.closeDrawer(msgDrawerView);
        }
        else if (m_profile_action != PROFILE_BASIC || arrStackFrag.size() <= 1)
        {
            finish();
        }
        else
        {
            // The popped code is saved before the switch so that the Frag* method rebuilding the
            // new top can tell which data entry the popped screen left behind. Example: with
            // [MAIN, PROFILE, PROFILE_READ], FRAG_PROFILE_READ is popped, PROFILE is the new top,
            // and FragProfile(top user, false) runs, which also drops the top WritingInfo. Each
            // method here is called without pushing its code again.
            m_IntLastFrag = arrStackFrag.get(arrStackFrag.size() - 1);
            arrStackFrag.remove(arrStackFrag.size() - 1);
            switch (arrStackFrag.get(arrStackFrag.size() - 1))
            {
                case FRAG_MAIN:
                    FragMain(false);
                    break;

                case FRAG_PROFILE:
                    // With no stored user, the user's own profile is shown instead.
                    if (arrStackUserInfo.size() > 0)
                    {
                        FragProfile(arrStackUserInfo.get(arrStackUserInfo.size() - 1), false);
                    }
                    else
                    {
                        FragProfile(m_app.getMe(), false);
                    }
                    break;

                case FRAG_PROFILE_EDIT:
                    FragProfileEdit();
                    break;

                case FRAG_FRIEND:
                    FragFreind();
                    break;

                case FRAG_BLOCK:
                    FragBlockList();
                    break;

                case FRAG_SHOP:
                    FragShop();
                    break;

                case FRAG_REFUND:
                    FragRefund(0);
                    break;

                case FRAG_SETTING:
                    FragSettings();
                    break;

                case FRAG_PROFILE_READ:
                    if (arrStackWritingInfo.size() > 0)
                    {
                        FragProfilePostRead(arrStackWritingInfo.get(arrStackWritingInfo.size() - 1), false);
                    }
                    else
                    {
                        FragProfile(m_app.getMe(), false);
                    }
                    break;

                case FRAG_COMMUNITY:
                    FragCommunity();
                    break;

                case FRAG_COMMUNITY_VIEW:
                    if (arrStackCommunityInfo.size() > 0)
                    {
                        FragCommunityView(arrStackCommunityInfo.get(arrStackCommunityInfo.size() - 1), false);
                    }
                    else
                    {
                        // With no community item to show, everything resets to main, and
                        // FragCommunity then pushes its code, leaving [MAIN, COMMUNITY].
                        arrStackCommunityInfo.clear();
                        arrStackWritingInfo.clear();
                        arrStackUserInfo.clear();
                        arrStackFrag.clear();
                        arrStackFrag.add(0, FRAG_MAIN);
                        FragCommunity();
                    }
                    break;
            }
        }
    }

    /**
     * Shows the bottom quick menu only in basic mode. Call it again whenever m_profile_action
     * changes.
     */
    public void quickMenuCheck()
    {
        if (m_profile_action == PROFILE_BASIC)
        {
            m_ll_btn_BottomMenu.setVisibility(View.VISIBLE);
        }
        else
        {
            m_ll_btn_BottomMenu.setVisibility(View.GONE);
        }
    }

    private void init() {
        // The application object also supplies the user, endpoint, database and web client used
        // throughout this class.
        m_app = (ApplicationSetting)getApplicationContext();
        m_app.getXmppEndPoint().setPlayApp(true);
        // Registers this activity for the endpoint's end-app signal, which onEndAppMessage answers
        // by finishing.
        m_app.getXmppEndPoint().setEndAppListener(this);

        m_ll_btn_BottomMenu = (LinearLayout) findViewById(R.id.main_ll_quickmenu);

        m_ArrayUserInfo = new ArrayList<UserInfo>();
        m_arrCommunityInfo = new ArrayList<CommunityInfo>();

        m_profile_action = PROFILE_BASIC;
        Intent intent = getIntent();
        if (intent != null)
        {
            // "movefreg" defaults to PROFILE_BASIC, "NewMsg" to false and "PostNo" to 0 when an
            // extra is missing.
            m_profile_action = intent.getIntExtra("movefreg", PROFILE_BASIC);
            m_NewMsg = intent.getBooleanExtra("NewMsg", false);
            m_PostNo = intent.getIntExtra("PostNo", 0);
            // Setup mode starts on ProfileEditFragment with that action, and basic mode starts on
            // MainFragment with an empty search string. The fragment is only created here;
            // onCreate adds it through fregmentStart.
            if(m_profile_action != PROFILE_BASIC)
            {
                fragment = ProfileEditFragment.newInstance(m_profile_action);
                m_ll_btn_BottomMenu.setVisibility(View.GONE);
            }
            else
            {
                fragment = MainFragment.newInstance("");
                m_ll_btn_BottomMenu.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            fragment = MainFragment.newInstance("");
            m_ll_btn_BottomMenu.setVisibility(View.VISIBLE);
        }

        // Seeds the back stack with main, so the first back press from the start screen finishes
        // the activity.
        arrStackFrag.add(0, FRAG_MAIN);

        mainTitle = (TextView) findViewById(R.id.main_txt_subject);
        mainTitle.setText(getString(R.string.app_name));

        btnHome = (ImageView) findViewById(R.id.main_img_home);
        btnBlank = (ImageView) findViewById(R.id.main_img_blank);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        menuDrawerView = findViewById(R.id.left_drawer);
        msgDrawerView = findViewById(R.id.right_drawer);
        btnVideo = (ImageView) findViewById(R.id.menu_btn_video);
        btnSound = (ImageView) findViewById(R.id.msgulist_btn_sound);
        btnVibration = (ImageView) findViewById(R.id.msgulist_btn_vibration);

        m_btnMsg = (ImageView) findViewById(R.id.main_img_msg);
        m_btnMsg.setImageResource(R.drawable.main_bt_msg);

        // Sets the three toggle icons from the saved values of the current user, with 0 meaning
        // off.
        setVideoCall();
        setSound();
        setVibration();

        m_volleyImageLoader = m_app.getImageLoader();
        imgUserImage = (NetworkImageView) findViewById(R.id.menu_img_user_face);
        txtMenuNickName = (TextView) findViewById(R.id.menu_txt_nickname);
        txtMenuHeart = (TextView) findViewById(R.id.menu_txt_heart);
        txtMenuCoin = (TextView) findViewById(R.id.menu_txt_coin);

        // A URL that is null, a single space or empty counts as no photo. In that case Sex 1 gets
        // the user_face_f default and any other value gets user_face_m. Otherwise Volley loads the
        // URL.
        if (m_app.getMe().ImageUrl == null || " ".equals(m_app.getMe().ImageUrl) || m_app.getMe().ImageUrl.isEmpty())
        {
            if (m_app.getMe().Sex == 1)
            {
                imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
            }
            else
            {
                imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
            }
        }
        else
        {
            imgUserImage.setImageUrl(m_app.getMe().ImageUrl, m_volleyImageLoader);
        }

        // The dialogs are built once and reused on every show. The yes/no and ad dialogs cannot be
        // cancelled, so the user must press one of their buttons.
        m_EndDialogFragment = EndDialogFragment.newInstance(this);
        m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
        m_YorNDialogFragment.setCancelable(false);
        m_AdDialogFragment = AdDialogFragment.newInstance(this);
        m_AdDialogFragment.setCancelable(false);

        // Must run before the NewMsg branch below, because getMsgUserList fills the list and
        // adapter created here.
        initMsgUserList();

        // Search EditText
        m_btn_search = (ImageView) findViewById(R.id.menu_btn_search);
        m_etSearch = (EditText) findViewById(R.id.menu_et_search);
        m_etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The search icon turns on while the field holds at least one character and turns
                // off when it is emptied.
                if (m_etSearch.length() > 0)
                {
                    m_btn_search.setImageResource(R.drawable.menu_btn_search_on);
                }
                else
                {
                    m_btn_search.setImageResource(R.drawable.menu_btn_search_off);
                }
            }
        });

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.mipmap.icon, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {

            }

            // In setup mode both drawers are closed the moment either opens. Otherwise the
            // drawer's contents are refreshed each time it opens.
            public void onDrawerOpened(View drawerView) {

                hideKeypad();
                if (m_profile_action != PROFILE_BASIC)
                {
                    drawerLayout.closeDrawer(menuDrawerView);
                    drawerLayout.closeDrawer(msgDrawerView);
                }

                if (drawerView.equals(menuDrawerView))
                {
                    txtMenuNickName.setText(m_app.getMe().NickName);
                    // "%,d" groups digits with the default locale's separator, so 12345 hearts
                    // show as "12,345" in an English locale.
                    txtMenuHeart.setText(String.format("%,d", m_app.getMe().Heart));
                    txtMenuCoin.setText(String.format("%,d", m_app.getMe().Coin));
                }
                else if (drawerView.equals(msgDrawerView))
                {
                    getMsgUserList();
                }
            }

            // Closing on every slide step stops a drag from opening a drawer in setup mode.
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                super.onDrawerSlide(drawerView, slideOffset);
                if (m_profile_action != PROFILE_BASIC)
                {
                    drawerLayout.closeDrawer(menuDrawerView);
                    drawerLayout.closeDrawer(msgDrawerView);
                }
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // Opens the message drawer on launch when the NewMsg extra was true, then clears the flag
        // so this happens only once.
        if (m_NewMsg)
        {
            getMsgUserList();
            drawerLayout.openDrawer(msgDrawerView);
            m_NewMsg = false;
        }

        channelCheck();
    }

    private void channelCheck()
    {
        String w_ChannelName = "";

        // Categories 1 to 9 map to the category_01 to category_09 strings. Any other value leaves
        // the name empty, and the message below is still shown.
        switch (m_app.getMe().Category)
        {
            case 1:
                w_ChannelName = getString(R.string.category_01);
                break;
            case 2:
                w_ChannelName = getString(R.string.category_02);
                break;
            case 3:
                w_ChannelName = getString(R.string.category_03);
                break;
            case 4:
                w_ChannelName = getString(R.string.category_04);
                break;
            case 5:
                w_ChannelName = getString(R.string.category_05);
                break;
            case 6:
                w_ChannelName = getString(R.string.category_06);
                break;
            case 7:
                w_ChannelName = getString(R.string.category_07);
                break;
            case 8:
                w_ChannelName = getString(R.string.category_08);
                break;
            case 9:
                w_ChannelName = getString(R.string.category_09);
                break;
        }

        // The channel name fills the format placeholder of category_success, and the result is
        // shown as a long toast on every start.
        w_ChannelName = String.format(getString(R.string.category_success), w_ChannelName);
        Toast.makeText(this, w_ChannelName, Toast.LENGTH_LONG).show();
    }

    private void refreshItem()
    {
        // The request is asynchronous, and its result updates only the shared user object. Nothing
        // is redrawn here; the menu drawer reads the new values when it opens.
        m_app.getWeb().getUserItem(this, m_app.getMe().UserId, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.HeartCoinResult w_result = (Net.HeartCoinResult) p_result;

                m_app.getMe().Heart = w_result.Heart;
                m_app.getMe().Coin = w_result.Coin;
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {

                // The server's error text is tried as the name of a string resource. A non-zero id
                // shows the app's own text for it; 0 means no such resource, and the raw text is
                // shown instead. getPostNo and setUserVideoState handle failures the same way.
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                Toast.makeText(MainActivity.this, serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
            }
        });
    }
    private void initMsgUserList()
    {
        // The adapter keeps this list instance, so getMsgUserList refills it in place and never
        // replaces it.
        arrMsgUserListInfo = new ArrayList<MsgUserListInfo>();
        m_MsgUserAdapter = new MsgUserAdapter(this, arrMsgUserListInfo, this);
        msgListViwe = (ListView) findViewById(R.id.lv_recent_messages);

        // Adds this activity as a message listener on the endpoint. onDestroy removes it again.
        m_app.getXmppEndPoint().addMessagListener(this);
    }

    private void getMsgUserList() {
        // Clear-then-addAll keeps the adapter's list reference valid. The adapter is attached to
        // the ListView here, on first use and again on every refresh.
        arrMsgUserListInfo.clear();
        arrMsgUserListInfo.addAll(m_app.getDbManager().getMsgUserList());
        msgListViwe.setAdapter(m_MsgUserAdapter);
        m_MsgUserAdapter.notifyDataSetChanged();
    }

    private void getPostNo(int p_PostNo)
    {
        // Clears m_PostNo first, so the post is requested once per launch value. The profile
        // entries are pushed before the request so that going back from the post lands on the
        // user's own profile.
        m_PostNo = 0;
        arrStackFrag.add(FRAG_PROFILE);
        arrStackUserInfo.add(m_app.getMe());
        // On success goPost pushes FRAG_PROFILE_READ, giving the stack [MAIN, PROFILE,
        // PROFILE_READ] with the user's own UserInfo and the post on the data stacks.
        m_app.getWeb().getPost(this, p_PostNo, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.GetPostResult w_result = (Net.GetPostResult)p_result;
                goPost(w_result.WritingInfo);
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                Toast.makeText(MainActivity.this, serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
                // On failure the profile entries pushed above are dropped and the start fragment
                // is shown. The code stack is then empty, so the next back press finishes the
                // activity.
                arrStackFrag.clear();
                arrStackUserInfo.clear();
                fregmentStart(fragment);
            }
        });
    }

    private void goPost(WritingInfo p_WritingInfo)
    {
        // A null post shows nothing new, and the profile entries pushed by getPostNo stay on the
        // stacks.
        if (p_WritingInfo != null)
        {
            FragProfilePostRead(p_WritingInfo, true);
        }
    }

    /**
     * Its View parameter fits a layout onClick handler. openMsgMenu works the same way for the
     * message drawer.
     */
    public void openMenu(View v) {
        drawerLayout.openDrawer(menuDrawerView);
    }

    public void openMsgMenu(View v) {
        drawerLayout.openDrawer(msgDrawerView);
    }

    public void btnMenuPush(View v)
    {
        switch (v.getId()) {
            case R.id.menu_btn_video:
                // blVideoState blocks a second tap while the server call is pending. Both
                // callbacks set it back to true.
                if (blVideoState)
                {
                    blVideoState = false;
                    setUserVideoState();
                }
                break;
            case R.id.msgulist_btn_sound:
                // Sound and vibration flip between 0 and 1, are saved on the user object, and are
                // passed to a registered SettingsListener so that screen can update.
                if (m_app.getMe().NotiSound == 0)
                {
                    m_app.getMe().NotiSound = 1;
                    btnSound.setImageResource(R.drawable.menu_btn_on);
                }
                else
                {
                    m_app.getMe().NotiSound = 0;
                    btnSound.setImageResource(R.drawable.menu_btn_off);
                }
                m_app.getMe().save(this);
                if (m_SettingsListener != null)
                {
                    m_SettingsListener.onSettingsSound();
                }
                break;
            case R.id.msgulist_btn_vibration:
                if (m_app.getMe().NotiVibration == 0)
                {
                    m_app.getMe().NotiVibration = 1;
                    btnVibration.setImageResource(R.drawable.menu_btn_on);
                }
                else
                {
                    m_app.getMe().NotiVibration = 0;
                    btnVibration.setImageResource(R.drawable.menu_btn_off);
                }
                m_app.getMe().save(this);
                if (m_SettingsListener != null)
                {
                    m_SettingsListener.onSettingsVibration();
                }
                break;
            case R.id.msgulist_btn_allread:
                allReadMsg();
                break;
            case R.id.msgulist_btn_alldel:
                // Deleting all messages is confirmed first with data 0. onDialogYes then calls
                // allClearMsg.
                m_YorNDialogFragment.show(getSupportFragmentManager(), getString(R.string.message_dlgtitle_del), getString(R.string.message_dlgmsg_del), 0);
                break;
        }
    }

    public void NoClik(View v) {
        switch (v.getId()) {
        }
    }

    private void setUserVideoState()
    {
        int intOnOff;
        // The local state flips before the server answers: the icon, getMe().VideoState, and the
        // endpoint's NoCall or Ready state all change and are saved.
        if (videoBtnCheck)
        {
            btnVideo.setImageResource(R.drawable.menu_btn_off);
            videoBtnCheck = false;
            intOnOff = 0;
            m_app.getMe().VideoState = 0;
            m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_NoCall);
        }
        else
        {
            btnVideo.setImageResource(R.drawable.menu_btn_on);
            videoBtnCheck = true;
            intOnOff = 1;
            m_app.getMe().VideoState = 1;
            m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_Ready);
        }

        m_app.getMe().save(this);
        if (m_SettingsListener != null)
        {
            m_SettingsListener.onSettingsVideo();
        }

        // The server is sent 0 for off and 1 for on. Success closes the menu drawer; failure only
        // shows the error, and the local state stays flipped.
        m_app.getWeb().setUserVideoState(this, m_app.getMe().UserId, intOnOff, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                blVideoState = true;
                drawerLayout.closeDrawer(menuDrawerView);
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                blVideoState = true;

                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                Toast.makeText(MainActivity.this, serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();

            }
        });
    }
    public void setSettingsListener(SettingsListener p_SettingsListener)
    {
        // Only one listener is kept, and each call replaces the last. Null is allowed because
        // every use checks for it.
        m_SettingsListener = p_SettingsListener;
    }

    public void setVideoCall()
    {
        // Any VideoState other than 0 counts as on. setSound and setVibration treat their values
        // the same way.
        if (m_app.getMe().VideoState == 0)
        {
            btnVideo.setImageResource(R.drawable.menu_btn_off);
            videoBtnCheck = false;
        }
        else
        {
            btnVideo.setImageResource(R.drawable.menu_btn_on);
            videoBtnCheck = true;
        }
    }

    public void setSound()
    {
        if (m_app.getMe().NotiSound == 0)
        {
            btnSound.setImageResource(R.drawable.menu_btn_off);
        }
        else
        {
            btnSound.setImageResource(R.drawable.menu_btn_on);
        }
    }

    public void setVibration()
    {
        if (m_app.getMe().NotiVibration == 0)
        {
            btnVibration.setImageResource(R.drawable.menu_btn_off);
        }
        else
        {
            btnVibration.setImageResource(R.drawable.menu_btn_on);
        }
    }

    public void btnMenuChange(View v)
    {
        // Every menu tap clears the shared lists. Most cases then reset all stacks to [MAIN]
        // before opening their screen, so back from that screen returns to main.
        m_ArrayUserInfo.clear();
        m_arrCommunityInfo.clear();
        switch (v.getId()) {
            case R.id.main_img_home:
                FragMain(false);
                break;
            case R.id.main_btn_btm_profile:
            case R.id.menu_btn_profile:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                FragProfile(m_app.getMe(), true);
                break;
            case R.id.main_btn_btm_community:
            case R.id.menu_btn_community:
                m_Select = 0;
                m_arrCommunityInfo.clear();
                m_ArrayCommunityPosition = 0;
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                FragCommunity();
                break;
            case R.id.main_btn_btm_shop:
            case R.id.menu_btn_buy:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                FragShop();
                break;
            case R.id.main_btn_btm_refund:
            case R.id.menu_btn_refund:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                FragRefund(0);
                break;
            case R.id.main_btn_btm_game:
                hideKeypad();
                break;
            case R.id.main_btn_btm_info:
                hideKeypad();
                break;
            case R.id.menu_img_user_mask:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                FragProfileEdit();
                break;
            case R.id.menu_btn_search:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                // FragMain(true) reads the search text before the field is cleared two lines down,
                // so this order must stay.
                FragMain(true);
                hideKeypad();
                m_etSearch.setText("");
                break;
            case R.id.menu_btn_friend:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                FragFreind();
                break;
            case R.id.menu_btn_block:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                FragBlockList();
                break;
            case R.id.menu_btn_share:
                hideKeypad();
                // Share opens SmsActivity and puts the main screen back under it. Game and info
                // only hide the keyboard.
                Intent intent = new Intent(MainActivity.this, SmsActivity.class);
                startActivity(intent);
                FragMain(false);
                break;
            case R.id.menu_btn_setting:
                arrStackCommunityInfo.clear();
                arrStackWritingInfo.clear();
                arrStackUserInfo.clear();
                arrStackFrag.clear();
                arrStackFrag.add(0, FRAG_MAIN);
                FragSettings();
                break;
        }
        // The menu drawer closes after any of these buttons, including ones with no case here.
        drawerLayout.closeDrawer(menuDrawerView);
    }

    public void fregmentStart(Fragment p_fragment)
    {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        // Every Frag* method follows this pattern: it removes the current fragment and adds the
        // new one in one transaction. fregmentStart leaves the field fragment and the stacks
        // untouched, and the callers here pass fragment itself.
        if (fragment != null) {
            w_ft.remove(fragment);
        }
        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.app_name));
        // The start screen hides the home button and shows the blank spacer only in basic mode.
        btnHome.setVisibility(View.INVISIBLE);
        if (m_profile_action != PROFILE_BASIC)
        {
            btnBlank.setVisibility(View.INVISIBLE);
        }
        else
        {
            btnBlank.setVisibility(View.VISIBLE);
        }
        w_ft.add(R.id.main_content, p_fragment);
        // commitAllowingStateLoss lets a swap go through even after the state has been saved, for
        // example when a network callback lands after onStop. Such a swap may not survive a
        // restore.
        w_ft.commitAllowingStateLoss();
    }

    public void FragMain(boolean p_search)
    {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            w_ft.remove(fragment);
        }

        // The main screen always resets every stack to [MAIN], whichever way it was reached.
        arrStackCommunityInfo.clear();
        arrStackWritingInfo.clear();
        arrStackUserInfo.clear();
        arrStackFrag.clear();
        arrStackFrag.add(0, FRAG_MAIN);

        // Search mode passes the current search text to MainFragment and shows the home button.
        // Normal mode passes an empty string and hides it.
        if (p_search)
        {
            fragment = MainFragment.newInstance(m_etSearch.getText().toString());
            mainTitle.setText(getString(R.string.menu_search));
            btnHome.setVisibility(View.VISIBLE);
            btnBlank.setVisibility(View.VISIBLE);
        }
        else
        {
            fragment = MainFragment.newInstance("");
            mainTitle.setText(String.format(getString(R.string.app_name)));
            btnHome.setVisibility(View.INVISIBLE);
            btnBlank.setVisibility(View.VISIBLE);
        }
        drawerLayout.closeDrawer(menuDrawerView);

        w_ft.add(R.id.main_content, fragment);
        w_ft.commitAllowingStateLoss();
    }

    public void FragProfileEdit()
    {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            w_ft.remove(fragment);
        }
        // The Integer object selects ArrayList.remove(Object), which drops the first matching
        // code. A plain int would call remove(int index), and an index of 1002 would throw. Any
        // earlier edit entry is removed before the push, so the code appears once.
        arrStackFrag.remove(new Integer(FRAG_PROFILE_EDIT));
        arrStackFrag.remove(new Integer(FRAG_FRIEND));
        arrStackFrag.remove(new Integer(FRAG_BLOCK));
        arrStackFrag.remove(new Integer(FRAG_MESSAGE));
        arrStackFrag.remove(new Integer(FRAG_SHOP));
        arrStackFrag.remove(new Integer(FRAG_SETTING));

        // The edit screen reuses m_profile_action, so in setup mode it keeps the action from the
        // launch intent.
        arrStackFrag.add(FRAG_PROFILE_EDIT);


        fragment = ProfileEditFragment.newInstance(m_profile_action);
        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_profile_edit));
        btnHome.setVisibility(View.VISIBLE);
        btnBlank.setVisibility(View.VISIBLE);
        w_ft.add(R.id.main_content, fragment);
        w_ft.commitAllowingStateLoss();
    }

    public void FragProfile(UserInfo p_userInfo, boolean p_BackCheck)
    {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            w_ft.remove(fragment);
        }
        arrStackFrag.remove(new Integer(FRAG_PROFILE_EDIT));
        arrStackFrag.remove(new Integer(FRAG_MESSAGE));
        arrStackFrag.remove(new Integer(FRAG_SHOP));
        arrStackFrag.remove(new Integer(FRAG_SETTING));
        // true is forward navigation and pushes FRAG_PROFILE. false is the back path, where
        // onBackPressed has already popped and the code stays put.
        if (p_BackCheck)
        {
            arrStackFrag.add(FRAG_PROFILE);
        }
        else
        {
            // The profile is being re-shown after backing out of a post, so that post's
            // WritingInfo is dropped too.
            if (m_IntLastFrag == FRAG_PROFILE_READ)
            {
                arrStackWritingInfo.remove(arrStackWritingInfo.size() - 1);
            }
            // The top UserInfo, if any, is replaced by p_userInfo, which is added again just below;
            // onBackPressed's fallback calls this with the stack empty.
            if (arrStackUserInfo.size() > 0)
                arrStackUserInfo.remove(arrStackUserInfo.size() - 1);
        }

        arrStackUserInfo.add(p_userInfo);

        fragment = ProfileFragment.newInstance(p_userInfo);
        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_profile));
        btnHome.setVisibility(View.VISIBLE);
        btnBlank.setVisibility(View.VISIBLE);
        w_ft.add(R.id.main_content, fragment);
        w_ft.commitAllowingStateLoss();
    }

    public void FragFreind()
    {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            w_ft.remove(fragment);
        }

        // Friends, block list, refund and settings reset the code stack to [MAIN, their code] but
        // leave the data stacks as they are.
        arrStackFrag.clear();
        arrStackFrag.add(0, FRAG_MAIN);

        arrStackFrag.add(FRAG_FRIEND);
        fragment = FriendFragment.newInstance();
        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_friends));
        btnHome.setVisibility(View.VISIBLE);
        btnBlank.setVisibility(View.VISIBLE);
        w_ft.add(R.id.main_content, fragment);
        w_ft.commitAllowingStateLoss();
    }

    public void FragBlockList()
    {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            w_ft.remove(fragment);
        }

        arrStackFrag.clear();
        arrStackFrag.add(0, FRAG_MAIN);

        arrStackFrag.add(FRAG_BLOCK);
        fragment = BlockListFragment.newInstance();
        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_block));
        btnHome.setVisibility(View.VISIBLE);
        btnBlank.setVisibility(View.VISIBLE);
        w_ft.add(R.id.main_content, fragment);
        w_ft.commitAllowingStateLoss();
    }

    public void FragShop()
    {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            w_ft.remove(fragment);
        }

        // Shop does not reset the stack; it keeps whatever was beneath it. For example, a shop
        // opened on top of a profile returns to that profile on back.
        arrStackFrag.remove(new Integer(FRAG_SHOP));
        arrStackFrag.remove(new Integer(FRAG_MESSAGE));
        arrStackFrag.remove(new Integer(FRAG_SETTING));

        arrStackFrag.add(FRAG_SHOP);
        fragment = ShopFragment.newInstance();
        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_shop));
        btnHome.setVisibility(View.VISIBLE);
        btnBlank.setVisibility(View.VISIBLE);
        w_ft.add(R.id.main_content, fragment);
        w_ft.commitAllowingStateLoss();
    }

    public void FragRefund(int p_TabIndex)
    {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            w_ft.remove(fragment);
        }

        arrStackFrag.clear();
        arrStackFrag.add(0, FRAG_MAIN);

        arrStackFrag.add(FRAG_REFUND);
        // The tab index goes to PaypalFragment. The menus open tab 0 and the ad dialog opens tab
        // 2.
        fragment = PaypalFragment.newInstance(p_TabIndex);
        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_refund));
        btnHome.setVisibility(View.VISIBLE);
        btnBlank.setVisibility(View.VISIBLE);
        w_ft.add(R.id.main_content, fragment);
        w_ft.commitAllowingStateLoss();
    }

    public void FragSettings()
    {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            w_ft.remove(fragment);
        }

        arrStackFrag.clear();
        arrStackFrag.add(0, FRAG_MAIN);

        arrStackFrag.add(FRAG_SETTING);
        fragment = SettingsFragment.newInstance();
        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_settings));
        btnHome.setVisibility(View.VISIBLE);
        btnBlank.setVisibility(View.VISIBLE);
        w_ft.add(R.id.main_content, fragment);
        w_ft.commitAllowingStateLoss();
    }

    public void FragProfilePostRead(WritingInfo p_WritingInfo, boolean p_BackCheck)
    {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            w_ft.remove(fragment);
        }
        // Like FragProfile, this drops the edit, message, shop and settings codes first. The last
        // WritingInfo entry is the post shown.
        arrStackFrag.remove(new Integer(FRAG_PROFILE_EDIT));
        arrStackFrag.remove(new Integer(FRAG_MESSAGE));
        arrStackFrag.remove(new Integer(FRAG_SHOP));
        arrStackFrag.remove(new Integer(FRAG_SETTING));
        if (p_BackCheck)
        {
            arrStackFrag.add(FRAG_PROFILE_READ);
        }
        else
        {
            // Example: with [MAIN, PROFILE, PROFILE_READ, PROFILE], the top PROFILE is popped, its
            // UserInfo is dropped, and the top WritingInfo is replaced by the same post.
            if (m_IntLastFrag == FRAG_PROFILE)
            {
                arrStackUserInfo.remove(arrStackUserInfo.size() - 1);
            }
            arrStackWritingInfo.remove(arrStackWritingInfo.size() - 1);
        }

        arrStackWritingInfo.add(p_WritingInfo);
        fragment = ProfileReadFragment.newInstance(p_WritingInfo);
        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_posting));
        btnHome.setVisibility(View.VISIBLE);
        btnBlank.setVisibility(View.VISIBLE);
        w_ft.add(R.id.main_content, fragment);
        w_ft.commitAllowingStateLoss();
    }

    public void FragCommunity()
    {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            w_ft.remove(fragment);
        }
        // Removing the community code before pushing it keeps a single community entry, now on
        // top.
        arrStackFrag.remove(new Integer(FRAG_COMMUNITY));
        arrStackFrag.remove(new Integer(FRAG_PROFILE_EDIT));
        arrStackFrag.remove(new Integer(FRAG_MESSAGE));
        arrStackFrag.remove(new Integer(FRAG_SHOP));
        arrStackFrag.remove(new Integer(FRAG_SETTING));
        arrStackFrag.add(FRAG_COMMUNITY);


        fragment = CommunityFragment.newInstance();
        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_community));
        btnHome.setVisibility(View.VISIBLE);
        btnBlank.setVisibility(View.VISIBLE);
        w_ft.add(R.id.main_content, fragment);
        w_ft.commitAllowingStateLoss();
    }
    public void FragCommunityView(CommunityInfo p_CommunityInfo, boolean p_BackCheck)
    {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            w_ft.remove(fragment);
        }
        arrStackFrag.remove(new Integer(FRAG_PROFILE_EDIT));
        arrStackFrag.remove(new Integer(FRAG_MESSAGE));
        arrStackFrag.remove(new Integer(FRAG_SHOP));
        arrStackFrag.remove(new Integer(FRAG_SETTING));
        if (p_BackCheck)
        {
            arrStackFrag.add(FRAG_COMMUNITY_VIEW);
        }
        else
        {
            // When backing out of a profile or community screen, that screen's UserInfo entry is
            // dropped along with the CommunityInfo replacement below.
            if (m_IntLastFrag == FRAG_PROFILE || m_IntLastFrag == FRAG_COMMUNITY)
            {
                arrStackUserInfo.remove(arrStackUserInfo.size() - 1);
            }
            arrStackCommunityInfo.remove(arrStackCommunityInfo.size() - 1);
        }

        arrStackCommunityInfo.add(p_CommunityInfo);
        fragment = CommunityViewFragment.newInstance(p_CommunityInfo);
        drawerLayout.closeDrawer(menuDrawerView);
        mainTitle.setText(getString(R.string.menu_posting));
        btnHome.setVisibility(View.VISIBLE);
        btnBlank.setVisibility(View.VISIBLE);
        w_ft.add(R.id.main_content, fragment);
        w_ft.commitAllowingStateLoss();
    }

    public void FragMessage(int p_userId)
    {
        FragmentTransaction w_ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            w_ft.remove(fragment);
        }
        // The message code moves to the top. Most other Frag* methods remove it, so an open
        // conversation is left off the stack once another screen opens. Both drawers close because
        // this is also reached from the message list.
        arrStackFrag.remove(new Integer(FRAG_MESSAGE));
        arrStackFrag.add(FRAG_MESSAGE);
        fragment = MessageFragment.newInstance(p_userId);
        drawerLayout.closeDrawer(menuDrawerView);
        drawerLayout.closeDrawer(msgDrawerView);
        mainTitle.setText(getString(R.string.menu_msg));
        btnHome.setVisibility(View.VISIBLE);
        btnBlank.setVisibility(View.VISIBLE);
        w_ft.add(R.id.main_content, fragment);
        w_ft.commitAllowingStateLoss();
    }

    public void share()
    {
        Intent msg = new Intent(Intent.ACTION_SEND);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // %23 is the URL escape for '#', so user id 42 adds "&referrer=user%2342%23" to the
        // share_ment text.
        msg.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_ment) + "&referrer=user%23" + m_app.getMe().UserId + "%23") ;
        msg.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
        msg.setType("text/plain");
        startActivity(Intent.createChooser(msg, getString(R.string.menu_share)));
    }

    public void allReadMsg()
    {
        // After marking everything read, the list is reloaded, and the blink loop restarts only if
        // the database still reports new messages.
        m_app.getDbManager().setAllRead();
        getMsgUserList();

        mNewMsgHandlerOff();
    }
    public void allClearMsg()
    {
        m_app.getDbManager().setAllDeleteMessage();

        getMsgUserList();

        mNewMsgHandlerOff();
    }

    public void clearNotification()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the notification with GCMIntentService.GCM_NOTIFICATION_ID; other
        // notifications stay.
        notificationManager.cancel(GCMIntentService.GCM_NOTIFICATION_ID);
    }

    public void hideKeypad()
    {
        // 키보드 강제 제거
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusView = getCurrentFocus();
        if (focusView != null)
        {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    public void mNewMsgHandlerOff()
    {
        // Removing queued ticks first keeps a single blink loop running. Without this, each call
        // would start another chain and the icon would flicker faster. The phase is reset so the
        // next tick shows the blank icon.
        mNewMsgHandler.removeMessages(0);
        m_btnMsg.setImageResource(R.drawable.main_bt_msg);
        m_NewMsgTurn = true;

        if(m_app.getDbManager().getNewMsgCheck())
        {
            mNewMsgHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onMsgUser_Click(int p_userId) {
        FragMessage(p_userId);
    }

    @Override
    public void onNewMessage(MsgListInfo p_MsgListInfo)
    {
        // Each incoming message reloads the partner list and restarts the blink check.
        getMsgUserList();
        mNewMsgHandlerOff();
    }

    @Override
    public void onDialogLeave()
    {
        finish();
    }

    @Override
    public void onDialogReview()
    {
        String appPackageName = getPackageName();
        try {
            // Tries the store app's scheme first and falls back to the store's web page when no
            // activity handles it. The activity finishes either way.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }

        finish();
    }

    @Override
    public void onDialogYes(int p_data)
    {
        // p_data is ignored because delete-all is the only yes/no question asked here.
        allClearMsg();
    }

    @Override
    public void onDialogNo(int p_data) {
    }

    @Override
    public void onDialogAD_ClicAd()
    {
        FragRefund(2);
    }

    @Override
    public void onDialogAD_DayClose()
    {
        SharedPreferences w_sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor w_editor = w_sp.edit();

        // Saves the current time in seconds, which onCreate compares against 86,400 seconds.
        int nowTime = (int) (System.currentTimeMillis() / 1000);
        w_editor.putInt("AD_OneDayCheck", nowTime);

        // commit writes synchronously, so the value is stored before this callback returns.
        w_editor.commit();
    }

    @Override
    public void onEndAppMessage()
    {
        // Finishes when the endpoint registered in init sends its end-app signal.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1001 is passed on to the current fragment; any other code stops at
        // super.
        if(requestCode == 1001)
        {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
