/*
 * Shows an ad image in a dialog with no title bar and reports the user's choice to a listener.
 * Tapping the image or the one-day close button calls the matching listener method and then
 * dismisses the dialog; the plain close button only dismisses it. The listener comes from
 * newInstance or, when none was given, from the hosting activity.
 */
package com.quavolia.liveclub.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavolia.liveclub.R;

public class AdDialogFragment extends DialogFragment {

    public interface OnDialogADInputListener {
        void onDialogAD_DayClose();
        void onDialogAD_ClicAd();
    }
    private OnDialogADInputListener         m_OnDialogADInputListener;

    public static AdDialogFragment newInstance(OnDialogADInputListener p_Listener) {
        AdDialogFragment fragment = new AdDialogFragment();
        // The listener lives in a field, not the arguments bundle; a fragment the system rebuilds
        // takes its hosting activity as the listener again in onAttach.
        fragment.m_OnDialogADInputListener = p_Listener;
        return fragment;
    }

    @Override
    public void onAttach(Activity p_activity) {
        super.onAttach(p_activity);
        // When no listener was passed, the activity must implement OnDialogADInputListener, or
        // this cast throws ClassCastException.
        if (m_OnDialogADInputListener == null) m_OnDialogADInputListener = (OnDialogADInputListener) p_activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.dialog_ad, container, false);

        // 타이틀 바 없애기
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        init(w_view);
        return w_view;
    }

    private void init(View p_view) {
        ImageView imgAD = (ImageView) p_view.findViewById(R.id.dil_ad_imgad);
        LinearLayout btnOneDayClose     = (LinearLayout)p_view.findViewById(R.id.dil_ad_btn_dayclose);
        LinearLayout btnClose           = (LinearLayout)p_view.findViewById(R.id.dil_ad_btn_close);

        imgAD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_OnDialogADInputListener.onDialogAD_ClicAd();
                dismiss();
            }
        });
        btnOneDayClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_OnDialogADInputListener.onDialogAD_DayClose();
                dismiss();
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void show(FragmentManager p_fm) {
        // Fixed tag under which the fragment manager records this dialog.
        this.show(p_fm, "AD Dialog");
    }
}
