/*
 * Dialog with a spinner of heart amounts: OK parses the selected entry as an integer, passes it to
 * the listener and closes, while cancel just closes.
 */
package com.quavolia.liveclub.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Spinner;

import com.quavolia.liveclub.R;

/**
 * Choice of how many hearts to give in the chat, from the amounts in heart_counts.
 */
public class MsgHeartDialogFragment extends DialogFragment {

    /**
     * Set only through newInstance; the OK button calls it, so the dialog must be built that way.
     */
    private OnDialogMsgHeartListener m_OnDialogMsgHeartListener;

    public static MsgHeartDialogFragment newInstance(OnDialogMsgHeartListener p_Listener) {
        MsgHeartDialogFragment fragment = new MsgHeartDialogFragment();
        fragment.m_OnDialogMsgHeartListener = p_Listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.dialog_msg_heart, container, false);
        // The no-title feature is requested before the dialog's content is set, which the window
        // requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        init(w_view);
        return w_view;
    }

    private void init(View p_view) {
        final Spinner spnHeart = (Spinner) p_view.findViewById(R.id.dil_heart_spn);

        p_view.findViewById(R.id.dil_heart_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner's entries must be integer text, e.g. "10" gives 10; the listener
                // runs before the dialog is dismissed.
                m_OnDialogMsgHeartListener.onDialogHeart(Integer.parseInt(spnHeart.getSelectedItem().toString()));
                dismiss();
            }
        });
        p_view.findViewById(R.id.dil_heart_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void show(FragmentManager p_fm) {
        // Shows under a fixed tag.
        show(p_fm, "Heart Gift Dialog");
    }

    public interface OnDialogMsgHeartListener {
        void onDialogHeart(int p_Heart);
    }
}
