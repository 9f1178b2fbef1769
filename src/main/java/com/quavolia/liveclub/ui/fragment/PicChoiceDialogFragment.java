/*
 * Shows a title-less dialog with three image buttons that lets the user pick the gallery or the
 * camera as a picture source, tells a listener which one, and then closes. newInstance stores the
 * listener and, when the listener is a fragment, also makes it the target fragment. onAttach fills
 * the listener back in from the target fragment or the host activity when it is null. onCreateView
 * inflates the layout and hands it to init, which wires each button to call the listener before
 * dismiss.
 */
package com.quavolia.liveclub.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.quavolia.liveclub.R;

public class PicChoiceDialogFragment extends DialogFragment {
    /**
     * Each pick is reported once per press, just before the dialog closes.
     */
    public interface OnDialogPicChoiceListener {
        void onDPC_Galley();
        void onDPC_Camera();
    }

    /**
     * Set through newInstance; a no-argument recreation takes it again in onAttach from the target
     * fragment (a listening fragment) or else from the activity.
     */
    private OnDialogPicChoiceListener m_OnDialogPicChoiceListener = null;

    public static PicChoiceDialogFragment newInstance(OnDialogPicChoiceListener p_OnDialogPicChoiceListener) {
        PicChoiceDialogFragment frag = new PicChoiceDialogFragment();
        frag.m_OnDialogPicChoiceListener = p_OnDialogPicChoiceListener;
        // A listening fragment is also the target, which the fragment manager restores with the dialog.
        if (p_OnDialogPicChoiceListener instanceof Fragment) frag.setTargetFragment((Fragment) p_OnDialogPicChoiceListener, 0);
        return frag;
    }

    @Override
    public void onAttach(Activity p_activity) {
        super.onAttach(p_activity);
        if (m_OnDialogPicChoiceListener == null)
            m_OnDialogPicChoiceListener = (OnDialogPicChoiceListener) (getTargetFragment() != null ? getTargetFragment() : p_activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.dialog_picchoice, container, false);
        // The no-title feature has to be requested before the dialog's content is set, which is
        // why it is done while the view is being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        init(w_view);

        return w_view;
    }

    private void init(View p_view) {
        ImageView imgClose = (ImageView)p_view.findViewById(R.id.picch_close);
        ImageView btnGallery = (ImageView)p_view.findViewById(R.id.picch_gallery);
        ImageView btnCamera = (ImageView)p_view.findViewById(R.id.picch_camera);

        // The close button only dismisses, so no callback fires.
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_OnDialogPicChoiceListener.onDPC_Galley();
                dismiss();
            }
        });

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_OnDialogPicChoiceListener.onDPC_Camera();
                dismiss();
            }
        });

    }

    public void show(FragmentManager p_fm) {
        // Fixed tag under which the fragment manager records the dialog.
        show(p_fm, "Choice of Gallery or Camera");
    }

}
