/*
 * Shows a title-less popup for one user: the current user's heart and coin counts, and the other
 * user's picture, flag, nickname, national text, motto and a formatted info line, with profile,
 * friend, video and message controls and a block marker. show(UserInfo, FragmentManager) stores
 * the user in a static field before showing, and init reads it when the view is built, so that
 * call must come first. Friend and block status come from the application's database manager. Each
 * control reports to the listener and then dismisses, and onAttach restores the listener the same
 * way as the picture-choice dialog.
 */
package com.quavolia.liveclub.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.util.Util;

public class ProfileDialogFragment extends DialogFragment {
    String TAG = "ProfilePopFragment";

    /**
     * Each callback receives the displayed user; onDP_Friend also gets whether that user was a
     * friend when the view was built, and onDP_Message gets the typed text.
     */
    public interface OnDialogProfileListener {
        void onDP_Profile(UserInfo p_UserInfo);
        void onDP_Friend(UserInfo p_UserInfo, boolean p_isFried);
        void onDP_Video(UserInfo p_UserInfo);
        void onDP_Message(UserInfo p_UserInfo, String p_Message);
    }

    /**
     * Static, so it belongs to the class rather than to an instance: whatever user the latest show
     * call stored is what any instance's init reads.
     */
    private static UserInfo m_UserInfo = null;
    /**
     * Set in init and passed to onDP_Friend, so the listener gets the status from build time, not
     * from press time.
     */
    private boolean         m_isFriend = false;
    private ApplicationSetting m_app;
    private ImageLoader m_volleyImageLoader = null;

    private OnDialogProfileListener m_OnDialogProfileListener = null;

    public static ProfileDialogFragment newInstance(OnDialogProfileListener p_OnDialogProfileListener) {
        ProfileDialogFragment fragment = new ProfileDialogFragment();
        fragment.m_OnDialogProfileListener = p_OnDialogProfileListener;
        // A listening fragment is also the target, which the fragment manager restores with the dialog.
        if (p_OnDialogProfileListener instanceof Fragment) fragment.setTargetFragment((Fragment) p_OnDialogProfileListener, 0);
        return fragment;
    }

    @Override
    public void onAttach(Activity p_activity) {
        // After the base attach, a null listener is cast from the target fragment or the activity;
        // the cast throws ClassCastException when that object does not implement the listener.
        super.onAttach(p_activity);
        // A dialog the system rebuilt takes its listener again from its target fragment or activity.
        if (m_OnDialogProfileListener == null)
            m_OnDialogProfileListener = (OnDialogProfileListener) (getTargetFragment() != null ? getTargetFragment() : p_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is cast to ApplicationSetting, which supplies the image loader
        // here and the database manager and current-user record used in init.
        m_app = (ApplicationSetting)getActivity().getApplicationContext();
        m_volleyImageLoader = m_app.getImageLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.dialog_profile_pop, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        init(w_view);

        return w_view;
    }

    private void init(View p_view) {
        TextView txtMyHearts = (TextView)p_view.findViewById(R.id.propop_txt_heart);
        TextView txtMyCoins = (TextView)p_view.findViewById(R.id.propop_txt_coin);
        NetworkImageView imgUserImage = (NetworkImageView)p_view.findViewById(R.id.propop_userimg);
        ImageView imgFlag = (ImageView)p_view.findViewById(R.id.propop_img_flag);
        TextView txtNickName = (TextView)p_view.findViewById(R.id.propop_txt_nick);
        ImageView imgClose = (ImageView)p_view.findViewById(R.id.propop_close);
        ImageView imgProfile = (ImageView)p_view.findViewById(R.id.propop_profile);
        final ImageView imgFriend = (ImageView)p_view.findViewById(R.id.propop_friend);
        ImageView imgVideo = (ImageView)p_view.findViewById(R.id.propop_video);
        ImageView imgBlcok = (ImageView)p_view.findViewById(R.id.propop_img_block);
        TextView txtNational = (TextView)p_view.findViewById(R.id.propop_txt_national);
        TextView txtInfo01 = (TextView)p_view.findViewById(R.id.propop_txt_info01);
        TextView txtInfo02 = (TextView)p_view.findViewById(R.id.propop_txt_info02);
        LinearLayout llMsg = (LinearLayout)p_view.findViewById(R.id.propop_ll_msg);
        final EditText etMsg = (EditText)p_view.findViewById(R.id.propop_et_msg);
        final ImageView btnSend = (ImageView)p_view.findViewById(R.id.propop_btn_send);

        //友達判定
        if (m_app.getDbManager().isFriendUser(m_UserInfo.UserId) > 0) m_isFriend = true;
        else m_isFriend = false;

        // A count above zero from isFriendUser, such as 1, sets m_isFriend and selects
        // propop_btn_fri_re; zero selects propop_btn_fri_add.
        if (m_isFriend) imgFriend.setImageResource(R.drawable.propop_btn_fri_re);
        else            imgFriend.setImageResource(R.drawable.propop_btn_fri_add);

        // The send image follows the field: typing any character switches it to msg_bt_on, and
        // clearing the field switches it back to msg_bt_off. The button stays clickable either
        // way.
        etMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable es) {
                if (etMsg.length() > 0) {
                    btnSend.setImageResource(R.drawable.msg_bt_on);
                } else {
                    btnSend.setImageResource(R.drawable.msg_bt_off);
                }
            }
        });

        // These counts come from m_app.getMe(), not from the displayed m_UserInfo.
        txtMyHearts.setText(Integer.toString(m_app.getMe().Heart));
        txtMyCoins.setText(Integer.toString(m_app.getMe().Coin));

        // A Sex of 1 gets the user_face_f default and any other value gets user_face_m; the
        // default shows until the URL's image loads.
        if (m_UserInfo.Sex == 1) imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
        else                     imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
        imgUserImage.setImageUrl(m_UserInfo.ImageUrl, m_volleyImageLoader);

        //補足情報
        int flagCode = getResources().getIdentifier(m_UserInfo.FlagCode, "drawable", getActivity().getPackageName());
        // FlagCode is looked up by name as a drawable in this package, and getIdentifier returns 0
        // when no drawable has that name.
        imgFlag.setImageResource(flagCode);
        txtNickName.setText(m_UserInfo.NickName);
        // The Japanese locale gets 10sp on the first info line, and other languages get 12sp.
        if ("ja".equals(Util.getThisLanguage(getActivity()))) {
            txtInfo01.setTextSize(10f);
        } else {
            txtInfo01.setTextSize(12f);
        }
        // The string resource is a format pattern, and CallHeart fills it.
        txtInfo01.setText(String.format(getResources().getString(R.string.propop_infotxt_01), m_UserInfo.CallHeart));
        txtInfo02.setText(m_UserInfo.Motto);
        txtNational.setText(m_UserInfo.National);

        // Block status both shows the block marker and gates the video button below.
        boolean w_BlockUser = m_app.getDbManager().isBlockUser(m_UserInfo.UserId);
        if (w_BlockUser) {
            imgBlcok.setVisibility(View.VISIBLE);
        } else {
            imgBlcok.setVisibility(View.GONE);
        }

        // Video appears only for a nonzero VideoState on an unblocked user. For example,
        // VideoState 2 shows it when the user is unblocked and hides it when the user is blocked.
        if ((m_UserInfo.VideoState != 0) && !w_BlockUser) {
            imgVideo.setVisibility(View.VISIBLE);
            llMsg.setVisibility(View.VISIBLE);
        } else {
            imgVideo.setVisibility(View.GONE);
            if (w_BlockUser) {
                llMsg.setVisibility(View.GONE);
            } else {
                llMsg.setVisibility(View.VISIBLE);
            }
        }
        // This leaves the message row hidden, whatever the branches above set.
        llMsg.setVisibility(View.GONE);

        //以下イベント
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Tapping the picture and tapping the profile button both send the same onDP_Profile call.
        imgUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_OnDialogProfileListener.onDP_Profile(m_UserInfo);
                dismiss();
            }
        });

        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_OnDialogProfileListener.onDP_Profile(m_UserInfo);
                dismiss();
            }
        });

        // A UserId of 1000 only closes the dialog, while 1001 reaches the listener along with the
        // m_isFriend value from init.
        imgFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ユーザIDが1000以下の場合は無視
                if (m_UserInfo.UserId > 1000) m_OnDialogProfileListener.onDP_Friend(m_UserInfo, m_isFriend);
                dismiss();
            }
        });

        imgVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_OnDialogProfileListener.onDP_Video(m_UserInfo);
                dismiss();
            }
        });

        // The field is cleared and the dialog closed even when the UserId check skips the
        // callback. An empty field can still be sent, since the text length only changes the
        // button image.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ユーザIDが1000以下の場合は無視
                if (m_UserInfo.UserId > 1000) m_OnDialogProfileListener.onDP_Message(m_UserInfo, etMsg.getText().toString());
                etMsg.setText("");
                dismiss();
            }
        });
    }

    /**
     * The user is stored before show because the view built after this transaction reads
     * m_UserInfo in init; the fixed tag names the dialog in the fragment manager.
     */
    public void show(UserInfo p_UserInfo, FragmentManager p_fm) {
        m_UserInfo = p_UserInfo;
        show(p_fm, "User Profile Info");
    }
}
