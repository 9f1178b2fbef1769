/*
 * Drives the app's entry screen: one activity swaps among four panels (loading, social login,
 * sign-up and e-mail login) and turns either a Facebook profile or typed credentials into a server
 * login. A successful login stores the credentials and a default time window in the "UserInfo"
 * preferences, copies the returned profile into the shared application object, sets the XMPP video
 * state, starts the XMPP service when needed, and then opens CategoryActivity and finishes. When a
 * Facebook login fails for any reason other than code 900, the same identity goes to signup_ready,
 * which registers it and also ends at CategoryActivity. nowActivity records the visible panel so
 * the back key can step back to the social login panel before it closes the screen.
 */
package com.quavolia.liveclub.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.igaworks.IgawCommon;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.util.Util;
import com.quavolia.liveclub.xmpp.XmppEndPoint;
import com.quavolia.liveclub.xmpp.XmppEndPointService;

/**
 * The Facebook trackers, callbackManager and the panel fields all live for the whole activity; the
 * trackers and callbackManager are created in facebookInit and the panels are looked up in init,
 * so both must run before any listener or callback fires.
 */
public class LoginActivity extends FragmentActivity {
    String TAG = "LoginActivity";

    private ApplicationSetting m_app = null;
    /**
     * Holds one of the ACTIVITY_ constants; only activityView writes it and only backKeyAction
     * reads it. It starts as ACTIVITY_LODING (0) until init shows the social login panel.
     */
    private int nowActivity = 0;
    /**
     * The four values 0 to 3 select, in order, llLoding, llFeBookLogin, llSignUp and llLogin in
     * activityView.
     */
    private static final int ACTIVITY_LODING = 0;
    private static final int ACTIVITY_FBLOGIN = 1;
    private static final int ACTIVITY_SIGNUP = 2;
    private static final int ACTIVITY_LOGIN = 3;

    private LinearLayout llLoding;
    private LinearLayout llFeBookLogin;
    private LinearLayout llSignUp;
    private LinearLayout llLogin;

    private EditText etSignId;
    private EditText etSignPw1;
    private EditText etSignPw2;
    private EditText etLoginId;
    private EditText etLoginPw;

    // Facebook유저정보

    private AccessTokenTracker accessTokenTracker;
    /**
     * Both trackers begin tracking when constructed in facebookInit and are stopped in onDestroy.
     */
    private ProfileTracker profileTracker;
    /**
     * Receives the results forwarded by onActivityResult and hands them to the FacebookCallback
     * registered in facebookInit.
     */
    CallbackManager callbackManager;
    private AccessToken accessToken;
    private Profile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // facebookInit runs before the layout and init, so the SDK, callbackManager and trackers
        // exist before any panel, button or callback uses them.
        super.onCreate(savedInstanceState);
        // The application object supplies the web client, the current user record, the XMPP
        // endpoint, the local database and the sort settings used throughout.
        m_app = (ApplicationSetting) getApplicationContext();

        facebookInit();
        setContentView(R.layout.activity_login);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The IgawCommon session is opened on each resume and closed on each pause, so it spans
        // only the time this screen is in front.
        IgawCommon.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IgawCommon.endSession();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the trackers started in facebookInit so profile and token changes no longer call
        // into this destroyed activity.
        profileTracker.stopTracking();
        accessTokenTracker.stopTracking();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the result of the Facebook login flow never reaches the callback
        // registered in facebookInit.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void init() {
        llLoding = (LinearLayout) findViewById(R.id.login_ll_loding);
        llFeBookLogin = (LinearLayout) findViewById(R.id.login_ll_fblogin);
        llSignUp = (LinearLayout) findViewById(R.id.login_ll_signup);
        llLogin = (LinearLayout) findViewById(R.id.login_ll_login);

        etSignId = (EditText) findViewById(R.id.login_et_idsg);
        etSignPw1 = (EditText) findViewById(R.id.login_et_pwsg1);
        etSignPw2 = (EditText) findViewById(R.id.login_et_pwsg2);
        etLoginId = (EditText) findViewById(R.id.login_et_id);
        etLoginPw = (EditText) findViewById(R.id.login_et_pw);

        ImageView img_logo = (ImageView) findViewById(R.id.login_img_logo);
        //로고에 애니메이션 부여
        Animation aniLogo = AnimationUtils.loadAnimation(this, R.anim.ani_loding);
        img_logo.startAnimation(aniLogo);

        // Both ID fields start with the address from Util.getMail, so the user may only need to
        // type a password.
        etSignId.setText(Util.getMail(this));
        etLoginId.setText(Util.getMail(this));

        // 페이스북 로그인 뷰
        activityView(ACTIVITY_FBLOGIN);

        Button btnSignUpOpen = (Button) findViewById(R.id.login_btn_open_signup);
        Button btnLoginOpen = (Button) findViewById(R.id.login_btn_open_login);
        Button btnSign = (Button) findViewById(R.id.login_btn_signup);
        Button btnLogin = (Button) findViewById(R.id.login_btn_login);

        btnSignUpOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityView(ACTIVITY_SIGNUP);
            }
        });

        btnLoginOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityView(ACTIVITY_LOGIN);
            }
        });

        btnSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs only when SignUpCheck passes; a local account of type "liveclub" is
                // registered with a single-space image URL, referrer id 0 and an empty referrer
                // path.
                if (SignUpCheck() == true) {
                    signup_ready("liveclub", etSignId.getText().toString(), etSignPw1.getText().toString(), m_app.getGcmToken(), " ", 0, "");
                }
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Typed credentials go straight to the server login with account type "liveclub";
                // there is no separate local check of the password.
                if (LoginCheck() == true) {
                    SucsessJoin("liveclub", etLoginId.getText().toString(), etLoginPw.getText().toString());
                }
            }
        });

        TextView txtTerms = (TextView) findViewById(R.id.sign_terms);
        TextView txtPrivacy = (TextView) findViewById(R.id.sign_privacy);
        txtTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both agreement links open the page under ApplicationSetting.URL inside
                // WebViewActivity.
                webViewGo(ApplicationSetting.URL + "/imageview/user_agreement.php");
            }
        });
        txtPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webViewGo(ApplicationSetting.URL + "/imageview/privacy_agreement.php");
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed, returning true after backKeyAction; other keys go to
        // the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                backKeyAction();
                break;
            }
            default: {
                return super.onKeyDown(keyCode, event);
            }
        }
        return true;
    }

    private void backKeyAction() {
        // From sign-up or e-mail login, back returns to the social login panel; from the social
        // login panel it finishes. While the loading panel shows, the default case does nothing,
        // so back is swallowed until the login answer arrives.
        switch (nowActivity) {
            case ACTIVITY_FBLOGIN: {
                finish();

                break;
            }
            case ACTIVITY_SIGNUP: {
                activityView(ACTIVITY_FBLOGIN);

                break;
            }
            case ACTIVITY_LOGIN: {
                activityView(ACTIVITY_FBLOGIN);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void facebookInit() {
        // The SDK is initialized before the callback manager and trackers are created, since they
        // depend on it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // A successful Facebook login only shows the loading panel; the server login itself is
        // started by profileTracker once the profile arrives. Cancel and error leave the current
        // panel unchanged.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        activityView(ACTIVITY_LODING);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });

        // Each non-null profile change shows the loading panel and logs in with type "facebook",
        // the profile id as ID and the decimal text of the profile's hashCode as password.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                // A logout of the social account reports no profile: there is no one to sign in.
                if (currentProfile == null) return;
                activityView(ACTIVITY_LODING);
                SucsessJoin("facebook", currentProfile.getId(), String.valueOf(currentProfile.hashCode()));
            }
        };
        // Any token change requests the matching profile, whose arrival reaches profileTracker and
        // so triggers the server login.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                Profile.fetchProfileForCurrentAccessToken();
            }
        };
        // Requested once at start, so with an access token already stored a profile arrives and
        // the login runs without the user pressing anything.
        Profile.fetchProfileForCurrentAccessToken();
    }

    /**
     * The page address travels in the "URL" extra of the intent.
     */
    public void webViewGo(String url) {
        Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
        intent.putExtra("URL", url);
        startActivity(intent);
    }

    /**
     * Sends the ID and password together with device id, phone number, GCM token, app version and
     * phone info; the answer either continues into the app, shows a status message and closes,
     * goes to CategoryActivity under code 900, or (for Facebook only) falls back to signup_ready.
     */
    private void SucsessJoin(final String p_signup, final String p_id, final String p_pw) {

        m_app.getWeb().login(this, p_signup, p_id, p_pw, Util.getDeviceId(this), Util.getPhoneNumber(this), m_app.getGcmToken(), Util.getAppVersion(this), Util.getPhoneInfo(), new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                // The credentials and account type are saved before the status is checked, so even
                // a refused account leaves them stored; each login resets the time window to 0:00
                // start and 23:59 end.
                SharedPreferences w_sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor w_editor = w_sp.edit();
                w_editor.putString("Signup", p_signup);
                w_editor.putString("Id", p_id);
                w_editor.putString("Pw", p_pw);
                w_editor.putInt("timeS_h", 0);
                w_editor.putInt("timeS_m", 0);
                w_editor.putInt("timeE_h", 23);
                w_editor.putInt("timeE_m", 59);
                w_editor.commit();
                Net.LoginResult w_result = (Net.LoginResult) p_result;
                // Status 0 or 1 continues into the app; any other status shows a toast and
                // finishes.
                if(w_result.Status != 0 && w_result.Status != 1)
                {
                    String  w_strStatusMessage = "";
                    // Statuses 3, 4 and above 10 build a message from StatusTime, read as seconds
                    // and multiplied by 1000 into epoch milliseconds, e.g. "1500000000" becomes
                    // 1500000000000. Statuses 2 and 5 get their own texts, and statuses 6 to 10
                    // keep the empty message.
                    if( ( w_result.Status == 3 ) || ( w_result.Status == 4 ) || ( w_result.Status > 10 ) )
                    {
                        long w_BlockEndTime = Long.parseLong(w_result.StatusTime) * 1000;
                        String strDate = DateUtils.formatDateTime(LoginActivity.this, w_BlockEndTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
                        w_strStatusMessage = String.format(getString(R.string.login_err_block), strDate);
                    }
                    switch(w_result.Status)
                    {
                        case 2:
                            w_strStatusMessage = getString(R.string.msg_status_deleted);
                            break;
                        case 5:
                            w_strStatusMessage = getString(R.string.msg_status_disabled);
                            break;
                    }

                    Toast.makeText(LoginActivity.this, w_strStatusMessage, Toast.LENGTH_LONG).show();
                    finish();
                }
                else
                {
                    // Copies every returned profile field into the shared user record, then save
                    // persists it for later screens.
                    m_app.getMe().UserId = w_result.UserId;
                    m_app.getMe().ImageUrl = w_result.ImageURL;
                    m_app.getMe().Heart = w_result.Heart;
                    m_app.getMe().Coin = w_result.Coin;
                    m_app.getMe().NickName = w_result.NickName;
                    m_app.getMe().Sex = w_result.Sex;
                    m_app.getMe().Age = w_result.Age;
                    m_app.getMe().CallHeart = w_result.CallHeart;
                    m_app.getMe().Local = w_result.Local;
                    m_app.getMe().FlagCode = w_result.FlagCode;
                    m_app.getMe().Motto = w_result.Motto;
                    m_app.getMe().Job = w_result.Job;
                    m_app.getMe().VideoState = w_result.VideoState;
                    m_app.getMe().Category = w_result.Category;
                    m_app.getMe().save(LoginActivity.this);
                    // A VideoState of 0 sets NoCall; any other value sets Ready.
                    if (w_result.VideoState == 0) {
                        m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_NoCall);
                    } else {
                        m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_Ready);
                    }

                    // The XMPP service is started only when the endpoint reports no connection.
                    if(m_app.getXmppEndPoint().isConnected() == false) {
                        m_app.startService(new Intent(m_app, XmppEndPointService.class));
                    }

                    // Status 1 adds the "movefreg" extra with value 1; status 0 opens
                    // CategoryActivity with no extra.
                    if (w_result.Status == 1) {
                        Intent intent = new Intent(LoginActivity.this, CategoryActivity.class);
                        intent.putExtra("movefreg", 1);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(LoginActivity.this, CategoryActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    //정렬 조건 초기셋팅
                    int sexCheck = m_app.getMe().Sex;
                    // finish does not end this method, so the sort defaults and list fetches below
                    // still run. Sex 0 maps to sortSex 2, Sex 1 stays 1, and any other value gives
                    // 0; location and sorting are reset to 0.
                    if (sexCheck == 0) {
                        sexCheck = 2;
                    } else if (sexCheck == 1) {
                        sexCheck = 1;
                    } else {
                        sexCheck = 0;
                    }

                    m_app.sortSex = sexCheck;
                    m_app.sortLocal = 0;
                    m_app.sortSorting = 0;

                    // Both fetches use the UserId set above and fill the local database in the
                    // background.
                    getFriendIdList();
                    getBlockList();
                }
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // Under code 900 the credentials and time window are stored exactly as on success,
                // but only the user id is taken from the answer.
                if( p_ErrCode == 900 )
                {
                    SharedPreferences w_sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor w_editor = w_sp.edit();
                    w_editor.putString("Signup", p_signup);
                    w_editor.putString("Id", p_id);
                    w_editor.putString("Pw", p_pw);
                    w_editor.putInt("timeS_h", 0);
                    w_editor.putInt("timeS_m", 0);
                    w_editor.putInt("timeE_h", 23);
                    w_editor.putInt("timeE_m", 59);
                    w_editor.commit();

                    // The error text is split on "#" and its second field is the user id, e.g.
                    // "x#123" gives 123; CategoryActivity then opens with "movefreg" 2, the same
                    // as after sign-up.
                    String[] w_arrParams = p_strErrorMsg.split("#");

                    m_app.getMe().UserId = Integer.parseInt(w_arrParams[1]);
                    m_app.getMe().save(LoginActivity.this);

                    Intent intent = new Intent(LoginActivity.this, CategoryActivity.class);
                    intent.putExtra("movefreg", 2);
                    startActivity(intent);
                    finish();
                }
                else {
                    // The error text is looked up as a string resource name; getIdentifier returns
                    // 0 when none exists, and then the raw text is shown instead.
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                    String userImgUrl = "http://graph.facebook.com/" + p_id + "/picture?type=large";
                    // A failed Facebook login is retried as a sign-up with the same ID and
                    // password and the profile picture address built from the id; a failed
                    // "liveclub" login only shows the error.
                    if ("facebook".equals(p_signup)) {
                        signup_ready(p_signup, p_id, p_pw, m_app.getGcmToken(), userImgUrl, 0, "");
                    } else {
                        Toast.makeText(LoginActivity.this,
                                serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        });
    }

    /**
     * Fills the local database with the server's friend list for the current user; failures only
     * show a toast.
     */
    private void getFriendIdList()
    {
        m_app.getWeb().getFriendIdList(this, m_app.getMe().UserId, new Net.OnResponseListener(){
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.UserIdList w_result = (Net.UserIdList)p_result;
                // UsersId and FriendStatus are read by the same index, so FriendStatus must hold
                // at least as many entries as UsersId.
                for( int i = 0 ; i < w_result.UsersId.size() ; i ++ )
                {
                    m_app.getDbManager().addFriendUser(w_result.UsersId.get(i), w_result.FriendStatus.get(i));
                }
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                Toast.makeText(LoginActivity.this,
                        serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode),
                        Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Fills the local database with every blocked user id for the current user; failures only show
     * a toast.
     */
    private void getBlockList()
    {
        m_app.getWeb().getBlockIdList(this, m_app.getMe().UserId, new Net.OnResponseListener(){
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.UserIdList w_result = (Net.UserIdList)p_result;
                for( int userId : w_result.UsersId )
                {
                    m_app.getDbManager().addBlockUser(userId);
                }
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                Toast.makeText(LoginActivity.this,
                        serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode),
                        Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Registers a new account and on success treats the user as logged in: it stores the
     * credentials, sets the user id, image and video state, and opens CategoryActivity with
     * "movefreg" 2.
     */
    private void signup_ready(final String p_loginIndex, final String p_memberId, final String p_password, String p_strGcmToken,
            final String p_userImage, int p_nReferrerId, String p_strReferrerPath) {

        m_app.getWeb().signupready(this, p_loginIndex, p_memberId, p_password, Util.getFlagCode(this), Util.getDeviceId(this), p_strGcmToken, Util.getPhoneNumber(this), p_userImage, p_nReferrerId, p_strReferrerPath, Util.getAppVersion(this), new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                // Only the account type, ID and password are stored here; the time window keys are
                // left as they were.
                SharedPreferences w_sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor w_editor = w_sp.edit();
                w_editor.putString("Signup", p_loginIndex);
                w_editor.putString("Id", p_memberId);
                w_editor.putString("Pw", p_password);
                w_editor.commit();

                Net.SignupReadyResult w_result = (Net.SignupReadyResult)p_result;
                m_app.getMe().UserId = w_result.UserId;
                m_app.getMe().ImageUrl = p_userImage;
                // A new account always starts with VideoState 1, matched by the Ready state on the
                // XMPP endpoint.
                m_app.getMe().VideoState = 1;
                m_app.getMe().save(LoginActivity.this);
                m_app.getXmppEndPoint().setVideoState(XmppEndPoint.VideoState.VideoState_Ready);

                // 성향/카테고리 선택창으로 이동
                Intent intent = new Intent(LoginActivity.this, CategoryActivity.class);
                intent.putExtra("movefreg", 2);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                // Server error texts are resolved to string resources the same way as after a
                // failed login.
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                Toast.makeText(LoginActivity.this,
                        serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode),
                        Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Checks run in order (empty ID, empty password, passwords that differ) and only the first
     * failure is shown; the comparison is exact, so " " counts as a password and "a" differs from
     * "a ".
     */
    private boolean SignUpCheck(){
        boolean signIn = false;

        if(etSignId.getText().toString() == null || "".equals(etSignId.getText().toString())){
            Toast.makeText(LoginActivity.this,
                    getString(R.string.login_no_id),
                    Toast.LENGTH_LONG).show();
        }else if(etSignPw1.getText().toString() == null || "".equals(etSignPw1.getText().toString())){
            Toast.makeText(LoginActivity.this,
                    getString(R.string.login_no_pw),
                    Toast.LENGTH_LONG).show();
        }else if(!etSignPw1.getText().toString().equals(etSignPw2.getText().toString())){
            Toast.makeText(LoginActivity.this,
                    getString(R.string.login_no_repw),
                    Toast.LENGTH_LONG).show();
        }else{
            signIn = true;
        }
        return signIn;
    }

    /**
     * Same order as SignUpCheck without the confirmation field: empty ID first, then empty
     * password.
     */
    private boolean LoginCheck(){
        boolean loginIn = false;

        if(etLoginId.getText().toString() == null || "".equals(etLoginId.getText().toString())){
            Toast.makeText(LoginActivity.this,
                    getString(R.string.login_no_id),
                    Toast.LENGTH_LONG).show();
        }else if(etLoginPw.getText().toString() == null || "".equals(etLoginPw.getText().toString())){
            Toast.makeText(LoginActivity.this,
                    getString(R.string.login_no_pw),
                    Toast.LENGTH_LONG).show();
        }else{
            loginIn = true;
        }
        return loginIn;
    }

    /**
     * All four panels are hidden first so exactly one shows afterwards; a value outside 0 to 3
     * leaves every panel hidden and nowActivity unchanged.
     */
    private void activityView(int activityNum) {
        llLoding.setVisibility(View.GONE);
        llFeBookLogin.setVisibility(View.GONE);
        llSignUp.setVisibility(View.GONE);
        llLogin.setVisibility(View.GONE);

        switch (activityNum) {
            case ACTIVITY_LODING: {
                nowActivity = ACTIVITY_LODING;
                llLoding.setVisibility(View.VISIBLE);
                break;
            }
            case ACTIVITY_FBLOGIN: {
                nowActivity = ACTIVITY_FBLOGIN;
                llFeBookLogin.setVisibility(View.VISIBLE);
                break;
            }
            case ACTIVITY_SIGNUP: {
                nowActivity = ACTIVITY_SIGNUP;
                llSignUp.setVisibility(View.VISIBLE);
                break;
            }
            case ACTIVITY_LOGIN: {
                nowActivity = ACTIVITY_LOGIN;
                llLogin.setVisibility(View.VISIBLE);
                break;
            }
            default: {

            }
        }
    }
}
