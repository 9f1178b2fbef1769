/*
 * Menu dialog with four buttons: three report a choice through OnDialogMsgMenuListener and then
 * dismiss, and the close button only dismisses. The listener comes from newInstance, and no data
 * is passed with any choice.
 */
package com.quavolia.liveclub.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.quavolia.liveclub.R;

/**
 * The chat's menu: give hearts, send a picture or report the member.
 */
public class MsgMenuDialogFragment extends DialogFragment {

    private OnDialogMsgMenuListener m_OnDialogMsgMenuListener;

    public static MsgMenuDialogFragment newInstance(OnDialogMsgMenuListener p_Listener) {
        MsgMenuDialogFragment fragment = new MsgMenuDialogFragment();
        fragment.m_OnDialogMsgMenuListener = p_Listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.dialog_msg_menu, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        init(w_view);
        return w_view;
    }

    private void init(View p_view) {
        // Each choice calls the listener before dismissing, so the listener can open its next
        // screen or dialog while this one is still showing.
        p_view.findViewById(R.id.dil_msgmenu_gift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_OnDialogMsgMenuListener.onDialogGift();
                dismiss();
            }
        });
        p_view.findViewById(R.id.dil_msgmenu_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_OnDialogMsgMenuListener.onDialogImage();
                dismiss();
            }
        });
        p_view.findViewById(R.id.dil_msgmenu_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_OnDialogMsgMenuListener.onDialogReport();
                dismiss();
            }
        });
        // Close reports nothing to the listener.
        p_view.findViewById(R.id.dil_msgmenu_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void show(FragmentManager p_fm) {
        show(p_fm, "Message Menu Dialog");
    }

    public interface OnDialogMsgMenuListener {
        void onDialogGift();
        void onDialogImage();
        void onDialogReport();
    }
}
