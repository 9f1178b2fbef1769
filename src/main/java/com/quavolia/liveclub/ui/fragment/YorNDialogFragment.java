/*
 * A yes/no dialog that shows a caller-supplied title and text and hands an opaque int back to the
 * listener with whichever button is pressed, so one listener can tell several pending questions
 * apart. show(FragmentManager, String, String, int) stores the texts and the int before showing.
 * onSaveInstanceState writes them to the bundle, and onCreateView reads them back before init
 * fills the views. The listener comes from newInstance or, after recreation, from the target
 * fragment or the host activity in onAttach.
 */
package com.quavolia.liveclub.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolia.liveclub.R;

public class YorNDialogFragment extends DialogFragment {

    //----------------------------------------------------------------------------------------------
    // Member Variables
    //----------------------------------------------------------------------------------------------
    private String m_txtTitle;
    private String m_txtText;
    /**
     * Never read or changed here except to echo it unchanged to onDialogYes or onDialogNo.
     */
    private int m_intData;

    //----------------------------------------------------------------------------------------------
    // Listener
    //----------------------------------------------------------------------------------------------
    private OnDialogYorNInputListener m_OnDialogYorNInputListener;

    //----------------------------------------------------------------------------------------------
    // Methods for/from SuperClass/Interfaces
    //----------------------------------------------------------------------------------------------
    public static YorNDialogFragment newInstance(OnDialogYorNInputListener p_Listener) {
        YorNDialogFragment fragment = new YorNDialogFragment();
        // Held in a field and not saved in arguments; a listening fragment is also the target, so
        // after recreation onAttach takes the listener again and onSaveInstanceState keeps the texts.
        fragment.m_OnDialogYorNInputListener = p_Listener;
        if (p_Listener instanceof Fragment) fragment.setTargetFragment((Fragment) p_Listener, 0);
        return fragment;
    }

    @Override
    public void onAttach(Activity p_activity) {
        super.onAttach(p_activity);
        // Same fallback as the time dialog: target fragment first, then the activity; the cast
        // throws if neither implements the interface.
        if (m_OnDialogYorNInputListener == null)
            m_OnDialogYorNInputListener = (OnDialogYorNInputListener) (getTargetFragment() != null ? getTargetFragment() : p_activity);
    }

    @Override
    public void onSaveInstanceState(Bundle p_outState) {
        super.onSaveInstanceState(p_outState);
        p_outState.putString("title", m_txtTitle);
        p_outState.putString("text", m_txtText);
        // Keys must match the ones read in onCreateView, or the texts come back null after
        // recreation.
        p_outState.putInt("data", m_intData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View w_view = inflater.inflate(R.layout.dialog_yn, container, false);
        // Restored before init, otherwise a recreated dialog would show empty title and text.
        if (savedInstanceState != null) {
            m_txtTitle = savedInstanceState.getString("title");
            m_txtText = savedInstanceState.getString("text");
            m_intData = savedInstanceState.getInt("data");
        }

        // Must precede the content view being set, which DialogFragment does after this method
        // returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        //call init
        init(w_view);

        return w_view;
    }

    //----------------------------------------------------------------------------------------------
    // Private Methods
    //----------------------------------------------------------------------------------------------
    private void init(View p_view)
    {
        /**Common Dialog**/
        TextView txtTitle = (TextView) p_view.findViewById(R.id.dil_yn_title);
        TextView txtText = (TextView) p_view.findViewById(R.id.dil_yn_txt);

        //Show Button
        LinearLayout btnYes = (LinearLayout) p_view.findViewById(R.id.dil_yn_yes);
        LinearLayout btnNo = (LinearLayout) p_view.findViewById(R.id.dil_yn_no);

        // If the dialog was shown without the four-argument show, both fields are null and the
        // TextViews display nothing.
        txtTitle.setText( m_txtTitle );
        txtText.setText( m_txtText );

        btnYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p_view) {
                // The listener is called before dismiss, so it runs while the fragment is still
                // attached.
                m_OnDialogYorNInputListener.onDialogYes(m_intData);
                dismiss();
            }
        });
        btnNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p_view) {
                m_OnDialogYorNInputListener.onDialogNo(m_intData);
                dismiss();
            }
        });
    }
    //----------------------------------------------------------------------------------------------
    // Public Methods
    //----------------------------------------------------------------------------------------------
    public void show(FragmentManager p_fm, String p_title, String p_text, int p_data){
        // Stored before show so they are present when onCreateView and init run.
        m_txtTitle = p_title;
        m_txtText = p_text;
        m_intData = p_data;

        show(p_fm, "Yes or No Dialog");
    }

    //----------------------------------------------------------------------------------------------
    // Inner Classes / Enums
    //----------------------------------------------------------------------------------------------
    public interface OnDialogYorNInputListener {
        /**
         * p_data is the int given to show, returned unchanged.
         */
        void onDialogYes(int p_data);
        void onDialogNo(int p_data);
    }
}
