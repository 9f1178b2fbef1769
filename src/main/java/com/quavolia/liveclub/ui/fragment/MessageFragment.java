/*
 * Shows one chat conversation with another user and handles everything around it: loading their
 * profile, listing stored messages, sending text, emoticon, image and heart-gift messages, and
 * switching friend and block status. On creation it first fetches the user's info from the web
 * layer. Only when that succeeds does init build the views, register for XMPP messages and load
 * the local message list, so most fields stay null until then. Each send goes out over XMPP, is
 * appended to arrMsgList and is written to the local database along with a summary line for the
 * conversation list. Dialog fragments call back into the listener methods near the end, and camera
 * or gallery picks come back through onActivityResult, are uploaded, then sent as image messages.
 */
package com.quavolia.liveclub.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.adapter.EmoticonAdapter;
import com.quavolia.liveclub.adapter.MsgListAdapter;
import com.quavolia.liveclub.data.MsgListInfo;
import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.ui.ImageViewActivity;
import com.quavolia.liveclub.ui.MainActivity;
import com.quavolia.liveclub.ui.VideoAiConnectActivity;
import com.quavolia.liveclub.ui.VideoConnectActivity;
import com.quavolia.liveclub.util.Util;
import com.quavolia.liveclub.xmpp.MessagListener;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements the callback interfaces of the XMPP endpoint, the message and emoticon adapters, and
 * five dialog fragments, so all of them report back to this one object and share its conversation
 * state.
 */
public class MessageFragment extends Fragment implements MessagListener, PicChoiceDialogFragment.OnDialogPicChoiceListener,
        MsgListAdapter.OnImageClickListener, EmoticonAdapter.OnEmoticonClickListener, YorNDialogFragment.OnDialogYorNInputListener, MsgMenuDialogFragment.OnDialogMsgMenuListener,
        ReportDialogFragment.OnDialogReportListener, MsgHeartDialogFragment.OnDialogMsgHeartListener {
    /**
     * The user id is kept in the fragment arguments, so each MessageFragment loads its own
     * conversation, also when the system recreates it.
     */
    public static MessageFragment newInstance(int p_userId)
    {
        MessageFragment fragment = new MessageFragment();
        Bundle w_args = new Bundle();
        w_args.putInt("UserId", p_userId);
        fragment.setArguments(w_args);
        return fragment;
    }
    private String TAG = "MessageFragment";
    /**
     * Id taken from the fragment arguments; it is used for the profile fetch and for database
     * reads before m_UserInfo exists.
     */
    private int m_UserId;
    /**
     * Set in onAttach and used for navigation, resources and hiding the keypad; it is null before
     * attach.
     */
    private MainActivity m_mainActivity = null;
    private ImageLoader m_volleyImageLoader = null;
    private ApplicationSetting m_app;

    private PicChoiceDialogFragment m_PicChoiceDialogFragment;          // Picture Choice Dialog
    private YorNDialogFragment m_YorNDialogFragment;
    private MsgMenuDialogFragment m_MsgMenuDialogFragment;
    private ReportDialogFragment m_ReportDialogFragment;
    private MsgHeartDialogFragment m_MsgHeartDialogFragment;

    private static final int IMAGE_CAMERA = 10001;
    private static final int IMAGE_GALLERY =10002;
    private ListView m_MsgList;
    private MsgListAdapter m_MsgListAdapter;
    private EditText m_inputMsg;
    private ArrayList<MsgListInfo> arrMsgList = null;
    /**
     * Filled only by a successful getUserInfo response; init and every send path dereference it,
     * so none of them may run before that response.
     */
    private UserInfo m_UserInfo;
    /**
     * Friend flag as returned by the database or server: any value above 0 counts as a friend for
     * the button icon, while image sending further requires exactly 2.
     */
    private int isFriend = 0;
    private boolean isBlock = false;
    /**
     * Both language codes are overwritten in onCreate from Util.getLanguage; the "en" defaults
     * hold only until then.
     */
    private String m_OrgLanguageCode = "en";
    private String m_TrnLanguageCode = "en";
    /**
     * Cleared once a translation reports the original language as its source, after which message
     * taps no longer call the translator.
     */
    private boolean isTrans = true;
    private InputMethodManager m_immKeyboard;
    private Uri uriUserImage;
    /**
     * Path of the file the camera app is asked to write; createImageFile sets it before the
     * capture intent starts, and the IMAGE_CAMERA result reads it back.
     */
    private String strUserImage;
    private ImageView imgFriend, imgBlock;
    private LinearLayout btnVideo;
    /**
     * isEmoticon tracks whether the emoticon pager is open; isEmoticonChoice tracks whether a
     * picked emoticon is waiting to be sent with the next tap on send.
     */
    private boolean isEmoticon = false;
    private boolean isEmoticonChoice = false;
    /**
     * URL of the picked emoticon; sendMsg sends it only while it is non-empty and resets it to ""
     * afterwards.
     */
    private String m_EmoticontURL = "";
    private ViewPager m_vpEmoticon;
    private EmoticonAdapter m_EmoticonAdapter;
    private ArrayList<String> arrEmoticonList = null;
    private RelativeLayout m_rlEmoticon;
    private RelativeLayout m_rlEmoticonPager;
    /**
     * One dot per emoticon page, built by setEmoticonPaser once the emoticon list arrives; the
     * page listener in init reads it.
     */
    private ImageView[] m_ImgDot;
    private LinearLayout m_llDot;
    private NetworkImageView m_imgChoiceEmoticon;
    private TextView m_EmoticonZero;

    /**
     * Built with the no-argument Handler, so it is tied to the looper of the thread that creates
     * the fragment. Posting to it defers creating the emoticon adapter to a later turn of that
     * looper, and the adapter then reads arrEmoticonList as it stands at that moment.
     */
    private Handler mEmoticonSettingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            m_EmoticonAdapter = new EmoticonAdapter(m_mainActivity,arrEmoticonList,MessageFragment.this);
            m_vpEmoticon.setAdapter(m_EmoticonAdapter);

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object supplies the image loader, web, database and XMPP helpers used
        // throughout the fragment.
        m_app = (ApplicationSetting) getActivity().getApplicationContext();
        m_volleyImageLoader = m_app.getImageLoader();
        m_UserId = getArguments().getInt("UserId");
        // The language setting is stored as two codes joined by "#": for "xx#yy", the part before
        // the "#" becomes the translation target and the part after it the original language. A
        // value without "#" would make index 1 throw.
        String []w_LanCode = Util.getLanguage(getActivity()).split("#");
        m_TrnLanguageCode = w_LanCode[0];
        m_OrgLanguageCode = w_LanCode[1];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.fragment_message, container, false);
        // Only starts the profile request; the view is returned empty and filled later by init,
        // once the response arrives.
        initData(w_view);
        return w_view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // arrMsgList is null until init has run, so the first resume skips this step. Later
        // resumes reload from the database to pick up messages stored while the fragment was in
        // the background.
        if (arrMsgList != null) {
            getMsgList();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // XMPP Stop
        m_app.getXmppEndPoint().removeMessagListener(this);
        // Resetting the open-conversation id to -1 tells the endpoint that no chat is on screen
        // any more.
        m_app.getXmppEndPoint().setMsgUserId(-1);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_mainActivity = (MainActivity)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_mainActivity.hideKeypad();
    }

    /**
     * Fetches the other user's profile before any view setup. A user state of 5 or 2 is treated as
     * unreachable: the user is blocked locally, their stored messages are deleted and the screen
     * is closed. Any other state proceeds to init.
     */
    private void initData(final View w_view) {
        m_app.getWeb().getUserInfo(getActivity(), m_UserId, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.GetUserInfo w_result = (Net.GetUserInfo) p_result;
                if (w_result.UserState == 5 || w_result.UserState == 2) {
                    m_UserInfo = w_result.userInfo;
                    m_app.getDbManager().addBlockUser(m_UserInfo.UserId);
                    removeMsg(m_UserId);
                    m_mainActivity.onBackPressed();
                } else {
                    m_UserInfo = w_result.userInfo;
                    init(w_view);
                    Toast.makeText(getActivity(), getString(R.string.msguser_translate_info), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // The error text may name a string resource; getIdentifier returns 0 when no such
                // resource exists, and then the raw text is shown instead.
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
                // For this specific error code the conversation is also wiped and closed, just as
                // for the blocked states.
                if ("server_error_10005".equals(p_strErrorMsg)) {
                    removeMsg(m_UserId);
                    m_mainActivity.onBackPressed();
                }
            }
        });
    }
    /**
     * Wires up the whole screen once m_UserInfo is known. The message list and adapter are created
     * before the XMPP listener is added, because onNewMessage appends to arrMsgList straight away.
     */
    private void init(View p_view) {
        m_immKeyboard =(InputMethodManager) m_app.getSystemService(Context.INPUT_METHOD_SERVICE);
        strUserImage = "";

        // Get Message List
        arrMsgList = new ArrayList<>();
        m_MsgListAdapter = new MsgListAdapter(m_mainActivity,arrMsgList,this);
        m_MsgList = (ListView) p_view.findViewById(R.id.msg_list);
        m_MsgList.setAdapter(m_MsgListAdapter);

        // XMPP Start
        m_app.getXmppEndPoint().addMessagListener(this);
        // Marks this user as the open conversation on the XMPP endpoint; onDestroy undoes it with
        // -1.
        m_app.getXmppEndPoint().setMsgUserId(m_UserInfo.UserId);
        getMsgList();

        // Opening the chat marks every stored message from this user as read and tells the main
        // activity to switch off its new-message indicator.
        m_app.getDbManager().setReadAll(m_UserInfo.UserId);
        m_mainActivity.mNewMsgHandlerOff();

        NetworkImageView imgUserImage = (NetworkImageView)p_view.findViewById(R.id.msg_img_face);
        m_imgChoiceEmoticon  = (NetworkImageView)p_view.findViewById(R.id.msg_img_emoticon);
        ImageView imgFlag = (ImageView)p_view.findViewById(R.id.msg_img_flag);
        ImageView imgSex = (ImageView)p_view.findViewById(R.id.msg_img_sex);
        TextView txtNickName= (TextView)p_view.findViewById(R.id.msg_txt_nickname);
        TextView txtAge = (TextView)p_view.findViewById(R.id.msg_txt_age);
        TextView txtHeart = (TextView)p_view.findViewById(R.id.msg_txt_heart);
        ImageView btnImgChoice = (ImageView) p_view.findViewById(R.id.msg_btn_imgchoice);
        ImageView btnEmoticon = (ImageView) p_view.findViewById(R.id.msg_btn_emoticon);
        LinearLayout btnDelete = (LinearLayout)p_view.findViewById(R.id.msg_btn_del);
        m_vpEmoticon = (ViewPager)p_view.findViewById(R.id.msg_viewpager);
        m_rlEmoticon = (RelativeLayout)p_view.findViewById(R.id.msg_ll_emoticonbg);
        m_rlEmoticonPager = (RelativeLayout)p_view.findViewById(R.id.msg_rl_emoticon_pager);

        m_llDot = (LinearLayout)p_view.findViewById(R.id.emoticon_ll_dot);
        m_EmoticonZero = (TextView)p_view.findViewById(R.id.msg_txt_emoticon_zero);

        arrEmoticonList = new ArrayList<String>();
        // The emoticon request runs asynchronously; the pager adapter and page dots appear only
        // when it succeeds.
        getEmoticonList();

        m_vpEmoticon.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Lights the dot whose index equals the selected page and dims all the others.
                for (int i = 0; m_ImgDot.length>i; i++) {
                    if (position == i) {
                        m_ImgDot[i].setImageResource(R.drawable.msg_dot_on);
                    }else{
                        m_ImgDot[i].setImageResource(R.drawable.msg_dot_off);
                    }
                }

            }
        });

        LinearLayout btnFriend = (LinearLayout)p_view.findViewById(R.id.msg_btn_friend);
        LinearLayout btnBlock = (LinearLayout)p_view.findViewById(R.id.msg_btn_block);
        imgFriend = (ImageView)p_view.findViewById(R.id.msg_img_friend);
        imgBlock = (ImageView)p_view.findViewById(R.id.msg_img_block);
        btnVideo = (LinearLayout)p_view.findViewById(R.id.msg_btn_video);


        // Friend and block state come from the local database rather than from the server
        // response.
        isFriend = m_app.getDbManager().isFriendUser(m_UserInfo.UserId);
        isBlock = m_app.getDbManager().isBlockUser(m_UserInfo.UserId);
        if (isFriend > 0) {
            imgFriend.setImageResource(R.drawable.msg_friend_re);
        } else {
            imgFriend.setImageResource(R.drawable.msg_friend_add);
        }
        // While the user is blocked the video button stays hidden whatever VideoState is;
        // otherwise it shows only when VideoState is non-zero.
        if (isBlock) {
            imgBlock.setImageResource(R.drawable.msg_unblock);
            btnVideo.setVisibility(View.INVISIBLE);
        } else {
            imgBlock.setImageResource(R.drawable.msg_block);
            if (m_UserInfo.VideoState == 0)
                btnVideo.setVisibility(View.INVISIBLE);
            else
                btnVideo.setVisibility(View.VISIBLE);
        }

        // getString on a color resource yields its text form, which Color.parseColor turns back
        // into a color int for the age label. Sex 1 selects the female resources, and any other
        // value selects the male ones.
        String w_sexTxtColor = getString(R.color.main_sex_m);
        if (m_UserInfo.Sex == 1) {
            imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
            imgSex.setImageResource(R.drawable.msg_img_f);
            w_sexTxtColor = getString(R.color.main_sex_f);
        } else {
            imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
            imgSex.setImageResource(R.drawable.msg_img_m);
            w_sexTxtColor = getString(R.color.main_sex_m);
        }
        txtAge.setTextColor(Color.parseColor(w_sexTxtColor));
        imgUserImage.setImageUrl(m_UserInfo.ImageUrl, m_volleyImageLoader);
        txtNickName.setText(m_UserInfo.NickName);
        // The flag drawable is looked up by the name held in FlagCode; an unknown name yields id
        // 0.
        int flagCode = m_mainActivity.getResources().getIdentifier(m_UserInfo.FlagCode, "drawable", m_mainActivity.getPackageName());
        imgFlag.setImageResource(flagCode);
        Calendar w_Calendar = Calendar.getInstance();
        int w_Year = w_Calendar.get(Calendar.YEAR);
        // The label shows the current calendar year minus the stored Age value.
        txtAge.setText(String.valueOf(w_Year - m_UserInfo.Age));
        txtHeart.setText(m_UserInfo.CallHeart + "/min");

        m_inputMsg = (EditText)p_view.findViewById(R.id.msg_et_msg);
        m_inputMsg.requestFocus();
        m_inputMsg.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (m_immKeyboard.isAcceptingText()) {

                }
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        m_inputMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the text box drops any pending emoticon pick and closes the pager if it
                // is open.
                isEmoticonChoice = false;
                if (isEmoticon)
                    setEmoticon();
            }
        });

        LinearLayout w_btnSend = (LinearLayout) p_view.findViewById(R.id.msg_btn_send);
        w_btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blocked user cannot be messaged: the typed text is discarded with a toast.
                // Otherwise sending happens only for user ids above 1000.
                if (isBlock) {
                    Toast.makeText(getActivity(), getString(R.string.message_block), Toast.LENGTH_LONG).show();
                    m_inputMsg.setText("");
                } else {
                    if (m_UserInfo.UserId >1000)
                        sendMsg();
                }
            }
        });

        // All five dialogs are created once with this fragment as their listener and are made
        // non-cancelable, so they close only through their own buttons.
        m_PicChoiceDialogFragment = PicChoiceDialogFragment.newInstance(this);
        m_PicChoiceDialogFragment.setCancelable(false);
        m_YorNDialogFragment = YorNDialogFragment.newInstance(this);
        m_YorNDialogFragment.setCancelable(false);
        m_MsgMenuDialogFragment = MsgMenuDialogFragment.newInstance(this);
        m_MsgMenuDialogFragment.setCancelable(false);
        m_ReportDialogFragment = ReportDialogFragment.newInstance(this);
        m_ReportDialogFragment.setCancelable(false);
        m_MsgHeartDialogFragment = MsgHeartDialogFragment.newInstance(this);
        m_MsgHeartDialogFragment.setCancelable(false);

        btnImgChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The attachment button opens the menu dialog, which calls back into onDialogGift,
                // onDialogImage or onDialogReport.
                m_MsgMenuDialogFragment.show(getFragmentManager());
            }
        });
        btnEmoticon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEmoticon();
            }
        });

        // Tapping the preview area of a picked emoticon hides it, but leaves isEmoticonChoice and
        // m_EmoticontURL set.
        m_rlEmoticon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_rlEmoticon.setVisibility(View.GONE);
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trailing 0 is the dialog code that onDialogYes maps to deleting this
                // conversation.
                m_YorNDialogFragment.show(getFragmentManager(),getString(R.string.message_dlgtitle_del), getString(R.string.message_dlgmsg_del), 0);
            }
        });
        btnFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_UserInfo.UserId >1000)
                    addreFriend();
            }
        });
        btnBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_UserInfo.UserId >1000)
                    addBlock();
            }
        });
        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoConnect(m_UserInfo);
            }
        });

        imgUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the avatar opens the full profile of this user.
                m_mainActivity.FragProfile(m_UserInfo, true);
            }
        });

    }

    /**
     * Toggles the emoticon pager. Closing it also clears any pending pick; opening it hides the
     * keypad so the pager takes its place. The preview area is hidden in both cases.
     */
    private void setEmoticon() {
        if (isEmoticon) {
            isEmoticonChoice = false;
            isEmoticon = false;
            m_rlEmoticon.setVisibility(View.GONE);
            m_rlEmoticonPager.setVisibility(View.GONE);
        } else {
            isEmoticon = true;
            m_mainActivity.hideKeypad();
            m_rlEmoticon.setVisibility(View.GONE);
            m_rlEmoticonPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces arrEmoticonList with the server's list, shows the "no emoticons" text when that
     * list is empty, builds the page dots, and then posts to the handler so the pager adapter is
     * created with the new list.
     */
    private void getEmoticonList() {
        m_app.getWeb().getEmoticonList(getActivity(), new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {

                arrEmoticonList.clear();
                Net.EmoticonList w_result = (Net.EmoticonList) p_result;
                // The field now points to the response's list object, so the list built in init is
                // dropped rather than refilled.
                arrEmoticonList = w_result.Emoticonlist;
                if (arrEmoticonList.size() > 0)
                    m_EmoticonZero.setVisibility(View.GONE);
                else
                    m_EmoticonZero.setVisibility(View.VISIBLE);
                setEmoticonPaser(arrEmoticonList.size());
                mEmoticonSettingHandler.sendEmptyMessage(0);
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Adds one dot view per emoticon page to m_llDot, with the first dot lit. The page count
     * rounds up: 17 emoticons give 17/8 = 2 plus 1 for the remainder, so 3 dots; 16 give exactly
     * 2; 0 gives none.
     */
    private void setEmoticonPaser(int p_MaxCount) {
        LayoutInflater w_li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // one page per 8 emoticons
        int w_MaxCnt = p_MaxCount / 8 + (p_MaxCount%8 >0?1:0);
        m_ImgDot = new ImageView[w_MaxCnt];
        for(int i=0; w_MaxCnt>i; i++){
            LinearLayout w_lldot = (LinearLayout) w_li.inflate(R.layout.item_dot, null, false);
            m_ImgDot[i] = (ImageView) w_lldot.findViewById(R.id.msg_img_dot);
            if (i==0)
                m_ImgDot[i].setImageResource(R.drawable.msg_dot_on);
            else
                m_ImgDot[i].setImageResource(R.drawable.msg_dot_off);
            LinearLayout.LayoutParams w_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final Resources r = getActivity().getResources();
            // Every dot except the first gets a 10dp left margin, converted to pixels for the
            // current screen density; the other margins are 0.
            float pxLeftMargin = i!=0 ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics()):TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics());
            float pxTopMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics());
            float pxRightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics());
            float pxBottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics());
            w_lp.setMargins(Math.round(pxLeftMargin), Math.round(pxTopMargin),
                    Math.round(pxRightMargin), Math.round(pxBottomMargin));
            m_llDot.addView(w_lldot,w_lp);
        }
    }


    /**
     * Refills the shared list in place from the database, so the adapter, which holds the same
     * list object, sees the change. It then scrolls to the position the database reports for the
     * first unread message.
     */
    private void getMsgList() {
        arrMsgList.clear();
        arrMsgList.addAll(m_app.getDbManager().getMsgList(m_UserId));
        m_MsgListAdapter.notifyDataSetChanged();
        m_MsgList.smoothScrollToPosition(m_app.getDbManager().getNoReadPosion(m_UserId));
    }

    /**
     * Same reload as getMsgList, but keeps the view at a position given by the caller, so the
     * message the user tapped stays in view.
     */
    private void getMsgListPosition(int p_Position) {
        arrMsgList.clear();
        arrMsgList.addAll(m_app.getDbManager().getMsgList(m_UserId));
        m_MsgListAdapter.notifyDataSetChanged();
        m_MsgList.smoothScrollToPosition(p_Position);
    }

    /**
     * A pending emoticon and typed text are handled independently, so one tap can send both as two
     * messages. Each message is sent over XMPP, appended to the list with me = 1 and status 0,
     * stored with its type (5 for emoticon, 0 for text) and summarized for the conversation list.
     */
    private void sendMsg() {
        if (isEmoticonChoice && !m_EmoticontURL.isEmpty()) {
            long w_Time = System.currentTimeMillis();
            m_app.getXmppEndPoint().sendMsgEmoticon(m_UserInfo, m_EmoticontURL, w_Time);
            MsgListInfo w_MsgListInfo = new MsgListInfo();
            w_MsgListInfo.userId = m_UserInfo.UserId;
            w_MsgListInfo.message = m_EmoticontURL;
            w_MsgListInfo.time = w_Time;
            w_MsgListInfo.me = 1;
            w_MsgListInfo.status = 0;
            w_MsgListInfo.type = 5;
            arrMsgList.add(w_MsgListInfo);
            m_app.getDbManager().addMessage(w_MsgListInfo.userId,w_MsgListInfo.message,w_Time,1,0,5);
            m_app.getDbManager().addMsgUser(m_UserInfo.UserId,m_UserInfo.ImageUrl,m_UserInfo.NickName,m_UserInfo.Sex,w_Time,getResources().getString(R.string.msguser_emoticon),false,m_UserInfo.Vip);
            m_MsgListAdapter.notifyDataSetChanged();
            m_MsgList.smoothScrollToPosition(arrMsgList.size());
            m_EmoticontURL = "";
            m_rlEmoticon.setVisibility(View.GONE);
        }

        // isEmoticonChoice is still true after an emoticon send, so an empty text box then
        // produces no "no message" toast.
        if (m_inputMsg.getText().toString().isEmpty()) {
            if (!isEmoticonChoice)
                Toast.makeText(getActivity(), getString(R.string.message_no_msg), Toast.LENGTH_LONG).show();
        } else {
            long w_Time = System.currentTimeMillis();
            m_app.getXmppEndPoint().sendMsgText(m_UserInfo, m_inputMsg.getText().toString(), w_Time);
            MsgListInfo w_MsgListInfo = new MsgListInfo();
            w_MsgListInfo.userId = m_UserInfo.UserId;
            w_MsgListInfo.message = m_inputMsg.getText().toString();
            w_MsgListInfo.time = w_Time;
            w_MsgListInfo.me = 1;
            w_MsgListInfo.status = 0;
            w_MsgListInfo.type = 0;
            arrMsgList.add(w_MsgListInfo);
            m_app.getDbManager().addMessage(w_MsgListInfo.userId,w_MsgListInfo.message,w_Time,1,0,0);
            m_app.getDbManager().addMsgUser(m_UserInfo.UserId,m_UserInfo.ImageUrl,m_UserInfo.NickName,m_UserInfo.Sex,w_Time,w_MsgListInfo.message,false,m_UserInfo.Vip);
            m_inputMsg.setText("");
            m_MsgListAdapter.notifyDataSetChanged();
            m_MsgList.smoothScrollToPosition(arrMsgList.size());
        }
    }

    /**
     * Sends an uploaded image's URL as a type 1 message; the conversation summary uses a fixed
     * image label rather than the URL.
     */
    private void sendMsgImage(String p_imgUrl) {
        if (p_imgUrl.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.message_no_image), Toast.LENGTH_LONG).show();
        } else {
            long w_Time = System.currentTimeMillis();
            m_app.getXmppEndPoint().sendMsgImage(m_UserInfo, p_imgUrl, w_Time);
            MsgListInfo w_MsgListInfo = new MsgListInfo();
            w_MsgListInfo.userId = m_UserInfo.UserId;
            w_MsgListInfo.message = p_imgUrl;
            w_MsgListInfo.time = w_Time;
            w_MsgListInfo.me = 1;
            w_MsgListInfo.status = 0;
            w_MsgListInfo.type = 1;
            arrMsgList.add(w_MsgListInfo);
            m_app.getDbManager().addMessage(w_MsgListInfo.userId,w_MsgListInfo.message,w_Time,1,0,1);
            m_app.getDbManager().addMsgUser(m_UserInfo.UserId,m_UserInfo.ImageUrl,m_UserInfo.NickName,m_UserInfo.Sex,w_Time,getResources().getString(R.string.msguser_imgmsg),false,m_UserInfo.Vip);
            m_inputMsg.setText("");
            m_MsgListAdapter.notifyDataSetChanged();
            m_MsgList.smoothScrollToPosition(arrMsgList.size());
        }
    }

    /**
     * Deletes every locally stored message exchanged with the given user.
     */
    private void removeMsg(int p_UserId) {
        m_app.getDbManager().removeMessage(p_UserId);
    }

    /**
     * Toggles friendship on the server. On success it updates the local friend table and the
     * button icon, and notifies the other side with a "Friend#add#" or "Friend#remove#" XMPP
     * message. Removal resets isFriend to 0, while adding stores whatever friend value the server
     * returns.
     */
    private void addreFriend() {
        if (isFriend > 0) {
            m_app.getWeb().removeFriend(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    isFriend = 0;
                    m_app.getDbManager().removeFriendUser(m_UserInfo.UserId);
                    long w_Time = System.currentTimeMillis();
                    m_app.getXmppEndPoint().sendMsgFriend(m_UserInfo, "Friend#remove#", w_Time);
                    imgFriend.setImageResource(R.drawable.msg_friend_add);
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                    Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            m_app.getWeb().addFriend(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    Net.IsCheckFriend w_result = (Net.IsCheckFriend) p_result;
                    isFriend = w_result.isFriend;
                    m_app.getDbManager().addFriendUser(m_UserInfo.UserId, isFriend);
                    long w_Time = System.currentTimeMillis();
                    m_app.getXmppEndPoint().sendMsgFriend(m_UserInfo, "Friend#add#", w_Time);
                    // After a successful add, a pending friend-add message from this user is
                    // marked in the database, and the list is reloaded so the change shows up.
                    if (m_app.getDbManager().getFriendAddMsg(m_UserInfo.UserId)>0)
                        m_app.getDbManager().setFriendAddMsg(m_UserInfo.UserId);
                    imgFriend.setImageResource(R.drawable.msg_friend_re);
                    getMsgList();
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                    Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Toggles the block on the server and mirrors the result in the local block table, the button
     * icon and the video button's visibility.
     */
    private void addBlock() {
        if (isBlock) {
            m_app.getWeb().setUnblock(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId, new  Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    isBlock = false;
                    m_app.getDbManager().removeBlockUser(m_UserInfo.UserId);
                    imgBlock.setImageResource(R.drawable.msg_block);
                    // Unblocking shows the video button only when VideoState is non-zero, as in init().
                    btnVideo.setVisibility(m_UserInfo.VideoState == 0 ? View.INVISIBLE : View.VISIBLE);
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                    Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
                }
            });
        }
        else {
            m_app.getWeb().setBlock(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId, true, new  Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    isBlock = true;
                    m_app.getDbManager().addBlockUser(m_UserInfo.UserId);
                    imgBlock.setImageResource(R.drawable.msg_unblock);
                    btnVideo.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                    Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * A call starts only when the own heart balance covers the user's per-minute price. For
     * example, with 30 hearts and a CallHeart of 50 the toast and the dialog with code 1 appear
     * instead, and its yes answer opens the shop. Ids above 1000 use VideoConnectActivity and all
     * others use VideoAiConnectActivity.
     */
    private void videoConnect(UserInfo p_userInfo) {
        if (m_app.getMe().Heart >= p_userInfo.CallHeart) {
            // Get Call
            Intent intent;
            if (m_UserInfo.UserId > 1000) {
                intent = new Intent(getActivity(), VideoConnectActivity.class);
            } else
                intent = new Intent(getActivity(), VideoAiConnectActivity.class);
            intent.putExtra("user", p_userInfo);
            intent.putExtra("SendCall", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), getString(R.string.video_no_heart), Toast.LENGTH_LONG).show();
            m_YorNDialogFragment.show(getFragmentManager(),getString(R.string.video_no_heart_title), getString(R.string.video_no_heart_text), 1);
        }
    }

    /**
     * Builds an HTML transcript of the loaded messages for a report. Each line starts with a
     * formatted timestamp and a coloured sender label, red for the other user (me == 0) and black
     * otherwise. Message text is HTML-escaped first, and null text becomes "".
     */
    private String msgText() {
        String w_MsgText="";
        SimpleDateFormat w_Date = new SimpleDateFormat("y/MM/dd HH:mm");
        for (int i=0; i<arrMsgList.size(); i++) {
            MsgListInfo w_MsgListInfo = arrMsgList.get(i);
            w_MsgText += w_Date.format(w_MsgListInfo.time) + " ";
            if (w_MsgListInfo.me == 0)
                w_MsgText += "<font color='red'>상대방 : ";
            else
                w_MsgText += "<font color='black'>신고자 : ";
            String w_Message = w_MsgListInfo.message == null ? "" : TextUtils.htmlEncode(w_MsgListInfo.message);
            // Type 0 and any unlisted type show the text itself, type 1 embeds the image URL in an
            // img tag, and type 2 shows the heart count inside a gift label.
            if (w_MsgListInfo.type == 0)
                w_MsgText += w_Message + "</font>";
            else if (w_MsgListInfo.type == 1)
                w_MsgText += "</font><br><img src ='" + w_Message + "'>";
            else if (w_MsgListInfo.type == 2)
                w_MsgText += "하트선물 => " + w_Message + "개</font>";
            else
                w_MsgText += w_Message + "</font>";
            w_MsgText += "<br>";
        }
        return w_MsgText;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks are ignored; the request code decides whether the image came
        // from the camera or the gallery.
        if (resultCode == Activity.RESULT_OK) {
            String w_strFilePath;
            String w_strLimitedImageFilePath;
            Bitmap w_bmpGallery;
            switch(requestCode){
                case IMAGE_CAMERA:
                    w_bmpGallery = Util.loadOrientationAdjustedBitmap(strUserImage, 1000, 1000);    // width,height 최대값 설정
                    // A null return means no size-limited copy could be made; the full bitmap is
                    // then written to a new temp JPEG at quality 100 and that file is uploaded.
                    w_strLimitedImageFilePath = Util.getSizeLimitedImageFilePath(w_bmpGallery);
                    if (w_strLimitedImageFilePath != null) {
                        w_strFilePath = w_strLimitedImageFilePath;
                    } else {
                        // If size limited file can not be made, just use original file
                        w_strFilePath = Util.getTempFolderPath() + String.format("photo_%d.jpg", System.currentTimeMillis());
                        try {
                            File w_file = new File(w_strFilePath);
                            w_file.createNewFile();
                            FileOutputStream w_out = new FileOutputStream(w_file);
                            w_bmpGallery.compress(Bitmap.CompressFormat.JPEG, 100, w_out);
                            w_out.flush();
                            w_out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getString(R.string.message_no_camera), Toast.LENGTH_LONG).show();
                            // Breaking here skips the upload when the fallback file could not be
                            // written.
                            break;
                        }
                    }

                    upLoadImage(w_strFilePath);

                    break;
                case IMAGE_GALLERY:
                    Uri w_uri = data.getData();
                    // Resolves the picked content URI to a file path; when none can be found, the
                    // user gets a toast and nothing is uploaded.
                    w_strFilePath = Util.getPath(getActivity(),w_uri);
                    if (w_strFilePath == null) {
                        Toast.makeText(getActivity(), getString(R.string.message_no_file), Toast.LENGTH_LONG).show();
                    } else {
                        w_bmpGallery = Util.loadOrientationAdjustedBitmap(w_strFilePath, 1000, 1000);    // width,height 최대값 설정
                        w_strLimitedImageFilePath = Util.getSizeLimitedImageFilePath(w_bmpGallery);
                        if (w_strLimitedImageFilePath != null)
                            w_strFilePath = w_strLimitedImageFilePath;
                        upLoadImage(w_strFilePath);
                    }
                    break;
            }
        }
    }

    /**
     * Generate image file object for capture image
     */
    private File createImageFile() {
        // Only sets the path in strUserImage and wraps it in a File; the camera app creates the
        // file itself. The result is null only if building the path throws.
        File w_fFileForCapturedImage = null;
        Long w_lTime = System.currentTimeMillis();
        String w_strImageFileName = "captured_" + w_lTime;
        try {
            strUserImage = Util.getTempFolderPath() + "/" + w_strImageFileName + ".jpg";
            w_fFileForCapturedImage = new File(strUserImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return w_fFileForCapturedImage;
    }

    /**
     * Uploads the local file with type 2 under the own user id, and on success sends the returned
     * file URL as an image message.
     */
    private void upLoadImage(String p_strImageUrl) {
        if (p_strImageUrl.isEmpty()) {
            return;
        }
        m_app.getWeb().uploadFile(getActivity(), m_app.getMe().UserId, p_strImageUrl, 2, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.UploadFileResult w_result = (Net.UploadFileResult) p_result;
                sendMsgImage(w_result.FileUrl);
            }
            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onNewMessage(MsgListInfo p_MsgListInfo) {
        // Messages for other conversations are ignored here; only ones from the open chat are
        // appended to the list and scrolled into view.
        if (m_UserInfo.UserId == p_MsgListInfo.userId) {
            arrMsgList.add(p_MsgListInfo);
            m_MsgListAdapter.notifyDataSetChanged();
            m_MsgList.smoothScrollToPosition(arrMsgList.size());
        }
    }

    // m_PicChoiceDialogFragment interface
    @Override
    public void onDPC_Galley() {
        // Asks any image picker for a picture; the result arrives in onActivityResult under
        // IMAGE_GALLERY.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        startActivityForResult(intent, IMAGE_GALLERY);
    }

    @Override
    public void onDPC_Camera() {
        File w_fFileForCapturedImage = createImageFile();
        if (w_fFileForCapturedImage == null)
            Toast.makeText(getActivity(), getString(R.string.message_no_imgfile), Toast.LENGTH_LONG).show();
        else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full image to the file set up by createImageFile, so
            // onActivityResult reads it from strUserImage rather than from the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(w_fFileForCapturedImage));
            startActivityForResult(intent, IMAGE_CAMERA);
        }
    }

    @Override
    public void onMessageClickView(final String p_MSG, final int p_Position) {
        // Translates a tapped message into the target language. If the result equals the original
        // it is only marked as processed; otherwise the translation is stored with the message.
        // Both paths reload the list at the tapped position.
        if (isTrans) {
            m_app.getWeb().translate(true, getActivity(), m_TrnLanguageCode, p_MSG,new Net.OnTransResponseListener() {
                @Override
                public void onSuccess(String p_TransMsg, String p_SourceCode) {
                    if (m_OrgLanguageCode.equals(p_SourceCode))          // 번역 데이타가 원어와 같다면 번역완료 처리 ,원어로 부터 번역
                        isTrans = false;
                    if (p_MSG.equals(p_TransMsg)) {
                        m_app.getDbManager().setTransProcess(m_UserId, p_MSG);
                        getMsgListPosition(p_Position);
                    }
                    else {
                        m_app.getDbManager().setTranslateMsg(m_UserId, p_MSG, p_TransMsg);
                        getMsgListPosition(p_Position);
                    }
                }

                @Override
                public void onFailure(String p_strErrorMsg) {
                    Toast.makeText(getActivity(), p_strErrorMsg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onImageClickView(String p_imgUrl) {
        // Drops the first seven characters of the URL before opening the viewer; a URL shorter
        // than that makes substring throw.
        String w_ImgUrl = p_imgUrl.substring(7);
        Intent intent = new Intent(getActivity(), ImageViewActivity.class);
        intent.putExtra("ImageURL", w_ImgUrl);
        startActivity(intent);
    }

    @Override
    public void onFriendClickView() {
        // Same id check as the friend button: users with ids of 1000 or lower cannot be added.
        if (m_UserInfo.UserId >1000)
            addreFriend();
    }

    @Override
    public void onGiftHeart(final String p_logoId) {
        // The id must hold at least two parts separated by "_", and part 1 must be an integer;
        // otherwise the split indexing or parseInt throws. The parsed number is sent to the
        // server, and part 0 together with the whole id are passed to the database to mark the
        // gift message as received.
        String [] w_GiftHeart = p_logoId.split("_"); // 0:로고 위치에서 오른쪽으로 1번째,1:하트 갯수
        m_app.getWeb().msgReceiveGiftHeart(getActivity(), m_app.getMe().UserId, m_UserInfo.UserId, Integer.parseInt(w_GiftHeart[1]), new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.GetGiftHeart w_result = (Net.GetGiftHeart) p_result;
                // The server's Heart value is stored into Coin of the own profile and saved; then
                // the list is reloaded so the gift message shows its new state.
                m_app.getMe().Coin = w_result.Heart;
                m_app.getMe().save(getActivity());
                m_app.getDbManager().setReceiveGiftHeartMsg(m_UserInfo.UserId,p_logoId,w_GiftHeart[0]);
                getMsgList();
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDialogYes(int p_data) {
        // Dialog code 0 comes from the delete dialog and wipes and closes the chat; code 1 comes
        // from the no-hearts dialog and opens the shop.
        if (p_data == 0) {
            removeMsg(m_UserInfo.UserId);
            m_mainActivity.onBackPressed();
        } else if (p_data == 1){
            m_mainActivity.FragShop();
        }
    }

    @Override
    public void onDialogNo(int p_data) {

    }

    @Override
    public void onDialogGift() {
        m_MsgHeartDialogFragment.show(getFragmentManager());
    }

    @Override
    public void onDialogImage() {
        // Images can be sent only to an unblocked user whose friend value in the database is
        // exactly 2; any other value shows the "not a friend" toast.
        if (isBlock) {
            Toast.makeText(getActivity(), getString(R.string.message_block), Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (m_app.getDbManager().isFriendUser(m_UserInfo.UserId) == 2) {
                m_PicChoiceDialogFragment.show(getFragmentManager());
            } else {
                Toast.makeText(getActivity(), getString(R.string.msg_no_friend), Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onDialogReport() {
        m_ReportDialogFragment.show(getFragmentManager());
    }

    @Override
    public void onDialogReport(int p_Select, String p_Report) {
        // Sends the report with the HTML transcript of every currently loaded message, plus the
        // reason index and text chosen in the dialog.
        m_app.getWeb().postReport(getActivity(),m_app.getMe().UserId,m_UserInfo.UserId,msgText(),p_Select, p_Report, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Toast.makeText(getActivity(), getString(R.string.msg_report_succece), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDialogHeart(final int p_Heart) {
        // Sends hearts to this user. On success the own heart balance is replaced by the server's
        // value and saved. The XMPP payload joins the count and the server's log number: 5 hearts
        // with LogNo 42 give "5_42". Only the count "5" is stored locally as a type 2 message,
        // with a "♥ × 5" summary.
        m_app.getWeb().msgGiftHeart(getActivity(), m_UserInfo.UserId, m_app.getMe().UserId, p_Heart, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.GetGiftHeart w_result = (Net.GetGiftHeart) p_result;
                m_app.getMe().Heart = w_result.Heart;
                m_app.getMe().save(getActivity());
                long w_Time = System.currentTimeMillis();
                m_app.getXmppEndPoint().sendMsgGiftHeart(m_UserInfo, p_Heart + "_" + w_result.LogNo, w_Time);
                MsgListInfo w_MsgListInfo = new MsgListInfo();
                w_MsgListInfo.userId = m_UserInfo.UserId;
                w_MsgListInfo.message = String.valueOf(p_Heart);
                w_MsgListInfo.time = w_Time;
                w_MsgListInfo.me = 1;
                w_MsgListInfo.status = 0;
                w_MsgListInfo.type = 2;
                arrMsgList.add(w_MsgListInfo);
                m_app.getDbManager().addMessage(w_MsgListInfo.userId,w_MsgListInfo.message,w_Time,1,0,2);
                m_app.getDbManager().addMsgUser(m_UserInfo.UserId,m_UserInfo.ImageUrl,m_UserInfo.NickName,m_UserInfo.Sex,w_Time, "♥ × " + p_Heart,false,m_UserInfo.Vip);
                m_inputMsg.setText("");
                m_MsgListAdapter.notifyDataSetChanged();
                m_MsgList.smoothScrollToPosition(arrMsgList.size());

            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", m_mainActivity.getPackageName());
                Toast.makeText(getActivity(), serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();

            }
        });
    }

    @Override
    public void onEmoticonClickView(String p_EmoticonURL) {
        // Only stores and previews the pick; it is sent on the next tap of the send button, or
        // dropped when the text box is tapped or the pager is closed.
        m_EmoticontURL = p_EmoticonURL;
        m_imgChoiceEmoticon.setImageUrl(p_EmoticonURL, m_volleyImageLoader);
        m_rlEmoticon.setVisibility(View.VISIBLE);
        isEmoticonChoice = true;
    }

}
