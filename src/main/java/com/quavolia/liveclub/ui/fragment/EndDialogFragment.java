/*
 * Shows a titleless dialog with a close icon that only dismisses it, and two rows that report
 * "leave" or "review" to a listener and then dismiss it. The listener comes from newInstance or,
 * if none was given, from the hosting activity in onAttach.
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

public class EndDialogFragment extends DialogFragment  {

	private OnDialogEndInputListener  m_OnDialogEndInputListener;

	public EndDialogFragment()
	{
	}
	
	/**
	 * The listener is kept only in a field, not in arguments; a fragment rebuilt by the system
	 * after recreation takes its hosting activity as the listener again in onAttach.
	 */
	public static EndDialogFragment newInstance(OnDialogEndInputListener p_Listener) {
		EndDialogFragment fragment = new EndDialogFragment();
		fragment.m_OnDialogEndInputListener = p_Listener;
		return fragment;
	}
	
	@Override
	public void onAttach(Activity p_activity) {
		super.onAttach(p_activity);
		// A listener passed to newInstance is kept. Otherwise the hosting activity must implement
		// OnDialogEndInputListener, or this cast throws ClassCastException.
		if (m_OnDialogEndInputListener == null) m_OnDialogEndInputListener = (OnDialogEndInputListener) p_activity;
	}

	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View w_view = inflater.inflate(R.layout.dialog_end, container, false);
		// Removes the title bar. requestFeature only works before the window content is set, and
		// DialogFragment sets the content after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		init(w_view);
		return w_view;
    }

	private void init(View p_view)
	{
		ImageView btnClose = (ImageView) p_view.findViewById(R.id.dil_end_close);
		LinearLayout btnEnd = (LinearLayout) p_view.findViewById(R.id.dil_end_end);
		LinearLayout btnReview = (LinearLayout) p_view.findViewById(R.id.dil_end_review);
		
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override  
            public void onClick(View v) { 
				dismiss();
			}
        });
		
		btnEnd.setOnClickListener(new View.OnClickListener() {
			@Override  
            public void onClick(View v) { 
				// The listener runs before dismiss, while the dialog is still showing.
				m_OnDialogEndInputListener.onDialogLeave();
				dismiss();
			}
        });
		
		btnReview.setOnClickListener(new View.OnClickListener() {
			@Override  
            public void onClick(View v) { 
				m_OnDialogEndInputListener.onDialogReview();
				dismiss();
			}
        });
	}
	
	public void show(FragmentManager p_fm){
		// Uses a fixed tag under which the fragment manager records the dialog.
		show(p_fm,"Termination Dialog");
	}

	/**
	 * Callbacks for the choices made in the end dialog.
	 */
	public interface OnDialogEndInputListener {
		void onDialogLeave();
		void onDialogReview();
	}
}
