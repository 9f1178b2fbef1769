/*
 * Dialog for writing a message to one member: the title names the member, and Send passes the
 * field's text to the listener before closing. show(FragmentManager, UserInfo) stores the member
 * first, and init reads that member when the view is built, so that is the call to use.
 */
package com.quavolia.liveclub.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolia.liveclub.R;
import com.quavolia.liveclub.data.UserInfo;

/**
 * Text message to a member from the profile; the typed text goes to the listener as it is.
 */
public class MsgInputDialogFragment extends DialogFragment {

    /**
     * Set by show before the dialog appears, and read by init for the title's nickname.
     */
    private UserInfo m_UserInfo;

    private OnDialogMsgInputListener m_OnDialogMsgInputListener;

    public static MsgInputDialogFragment newInstance(OnDialogMsgInputListener p_Listener) {
        MsgInputDialogFragment fragment = new MsgInputDialogFragment();
        fragment.m_OnDialogMsgInputListener = p_Listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.dialog_msg_input, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        init(w_view);
        return w_view;
    }

    private void init(View p_view) {
        TextView txtTitle = (TextView) p_view.findViewById(R.id.dil_msgin_title);
        final EditText etMsg = (EditText) p_view.findViewById(R.id.dil_msgin_et);
        LinearLayout btnSend = (LinearLayout) p_view.findViewById(R.id.dil_msgin_send);
        LinearLayout btnCancel = (LinearLayout) p_view.findViewById(R.id.dil_msgin_cancel);

        // msg_input_title is formatted with the member's nickname.
        txtTitle.setText(getString(R.string.msg_input_title, m_UserInfo.NickName));

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is checked here, so an empty field sends an empty string.
                m_OnDialogMsgInputListener.onMsg_Send(etMsg.getText().toString());
                dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The member must be stored before show, since the view that reads it is built after this
     * call.
     */
    public void show(FragmentManager p_fm, UserInfo p_UserInfo) {
        m_UserInfo = p_UserInfo;
        show(p_fm, "Message Input Dialog");
    }

    public interface OnDialogMsgInputListener {
        void onMsg_Send(String p_SendMsg);
    }
}
