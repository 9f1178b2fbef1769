/*
 * One-button message dialog: show stores a title, a text and an integer, and init puts the texts
 * on screen. OK hands the integer back to the listener before dismissing. The integer lets one
 * listener tell apart several uses of the dialog; for example, show(fm, title, text, 5) ends in
 * onDialogOk(5).
 */
package com.quavolia.liveclub.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolia.liveclub.R;

/**
 * Message with a single OK button; the caller's integer comes back with the OK.
 */
public class OkDialogFragment extends DialogFragment {

    private String m_txtTitle;
    private String m_txtText;
    /**
     * Returned untouched with the OK.
     */
    private int m_intData;

    private OnDialogOkInputListener m_OnDialogOkInputListener;

    public static OkDialogFragment newInstance(OnDialogOkInputListener p_Listener) {
        OkDialogFragment fragment = new OkDialogFragment();
        fragment.m_OnDialogOkInputListener = p_Listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.dialog_ok, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        init(w_view);
        return w_view;
    }

    private void init(View p_view) {
        TextView txtTitle = (TextView) p_view.findViewById(R.id.dil_ok_title);
        TextView txtText = (TextView) p_view.findViewById(R.id.dil_ok_txt);
        LinearLayout btnOk = (LinearLayout) p_view.findViewById(R.id.dil_ok_ok);

        txtTitle.setText(m_txtTitle);
        txtText.setText(m_txtText);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_OnDialogOkInputListener.onDialogOk(m_intData);
                dismiss();
            }
        });
    }

    /**
     * Fields are stored before show, since init reads them when the view is built.
     */
    public void show(FragmentManager p_fm, String p_title, String p_text, int p_data) {
        m_txtTitle = p_title;
        m_txtText = p_text;
        m_intData = p_data;

        show(p_fm, "Ok Dialog");
    }

    public interface OnDialogOkInputListener {
        void onDialogOk(int p_data);
    }
}
