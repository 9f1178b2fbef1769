/*
 * A dialog that lets the user pick a time of day for either the start or the end of a window,
 * chosen by m_SorE (0 for start, any other value for end). The picker is seeded from the hour and
 * minute fields on the application object. OK writes the picked values back to those fields and to
 * the "UserInfo" shared preferences, then reports a millisecond timestamp to the listener. Callers
 * build it with newInstance and then call show(FragmentManager, int), so m_SorE is set before the
 * view is built. m_SorE survives recreation through the saved state bundle, and Cancel only
 * notifies the listener.
 */
package com.quavolia.liveclub.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.TimePicker;

import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;

import java.util.Date;

public class TimeDialogFragment extends DialogFragment {

    //----------------------------------------------------------------------------------------------
    // Member Variables
    //----------------------------------------------------------------------------------------------
    ApplicationSetting m_app = null;

    //----------------------------------------------------------------------------------------------
    // Listener
    //----------------------------------------------------------------------------------------------
    OnDialogTimeListener m_OnDialogTimeListener;

    //0: Start, 1: End
    int m_SorE = 0;

    int m_TimeH = 0;
    int m_TimeM = 0;

    //----------------------------------------------------------------------------------------------
    // Methods for/from SuperClass/Interfaces
    //----------------------------------------------------------------------------------------------
    public static TimeDialogFragment newInstance(OnDialogTimeListener p_Listener) {
        TimeDialogFragment fragment = new TimeDialogFragment();
        // The listener is held in a plain field; a listening fragment is also the target, which the
        // fragment manager restores, so a fragment the system recreates takes it again in onAttach.
        fragment.m_OnDialogTimeListener = p_Listener;
        if (p_Listener instanceof Fragment) fragment.setTargetFragment((Fragment) p_Listener, 0);
        return fragment;
    }

    @Override
    public void onAttach(Activity p_activity) {
        super.onAttach(p_activity);
        // Only falls back when the field is null, which happens after the system recreates the
        // fragment, since newInstance sets it otherwise. The target fragment is preferred over the
        // activity, and the cast throws ClassCastException if the chosen one does not implement
        // the interface.
        if (m_OnDialogTimeListener == null)
            m_OnDialogTimeListener = (OnDialogTimeListener) (getTargetFragment() != null ? getTargetFragment() : p_activity);
    }

    @Override
    public void onSaveInstanceState(Bundle p_outState) {
        super.onSaveInstanceState(p_outState);
        // Only the start/end choice is saved; onCreateView reads it back under the same "SorE"
        // key.
        p_outState.putInt("SorE", m_SorE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View w_view = inflater.inflate(R.layout.dialog_time, container, false);
        // Restored before init runs, so the picker is seeded from the right pair of fields after
        // rotation.
        if (savedInstanceState != null) m_SorE = savedInstanceState.getInt("SorE");

        // Must run before the dialog's content view is added, which DialogFragment does after
        // onCreateView returns; a later call to requestFeature throws.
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
        // The application object holds the shared start/end hour and minute fields that
        // XmppEndPointService.getAlram reads.
        m_app = (ApplicationSetting)getActivity().getApplicationContext();

        //Settings
        final TimePicker m_TimePicker = (TimePicker) p_view.findViewById(R.id.set_timepicker);

        //set button
        LinearLayout btnOk = (LinearLayout) p_view.findViewById(R.id.set_btn_ok);
        LinearLayout btnCancel = (LinearLayout) p_view.findViewById(R.id.set_btn_cancel);

        m_TimePicker.clearFocus();

        //Start
        if(m_SorE==0)
        {
            // For 0 the start pair is shown; every other value of m_SorE shows the end pair.
            m_TimePicker.setCurrentHour( m_app.m_TimeS_h );
            m_TimePicker.setCurrentMinute( m_app.m_TimeS_m );
        }
        //End
        else
        {
            m_TimePicker.setCurrentHour( m_app.m_TimeE_h );
            m_TimePicker.setCurrentMinute( m_app.m_TimeE_m );
        }

        //Listener
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p_view) {

                // Same preferences file that XmppEndPointService reads the stored password from;
                // the time keys are timeS_h/timeS_m and timeE_h/timeE_m.
                SharedPreferences w_sp = getActivity().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor w_editor = w_sp.edit();
                //Start
                if(m_SorE==0)
                {
                    // The application fields are updated in memory as well, so getAlram sees the
                    // new window at once without reloading preferences.
                    m_app.m_TimeS_h = m_TimePicker.getCurrentHour();
                    m_app.m_TimeS_m = m_TimePicker.getCurrentMinute();

                    w_editor.putInt("timeS_h", m_app.m_TimeS_h );
                    w_editor.putInt("timeS_m", m_app.m_TimeS_m );
                }
                //End
                else
                {
                    m_app.m_TimeE_h = m_TimePicker.getCurrentHour();
                    m_app.m_TimeE_m = m_TimePicker.getCurrentMinute();

                    w_editor.putInt("timeE_h", m_app.m_TimeE_h );
                    w_editor.putInt("timeE_m", m_app.m_TimeE_m );
                }
                // commit writes synchronously, so the values are stored before the listener is
                // called.
                w_editor.commit();

                // Today's date with the picked hour and minute; seconds and milliseconds are kept
                // from the current clock. Example: at 09:00:41 with the picker on 22:30, the
                // result is today at 22:30:41 local time.
                Date m_SetDate = new Date( System.currentTimeMillis() );
                m_SetDate.setHours( m_TimePicker.getCurrentHour() );
                m_SetDate.setMinutes( m_TimePicker.getCurrentMinute() );

                // The start/end flag is passed along so one listener can serve both dialogs.
                m_OnDialogTimeListener.onTimeDialogOk( m_SorE, m_SetDate.getTime() );
                dismiss();
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View p_view) {
                m_OnDialogTimeListener.onTimeDialogCancle();
                dismiss();
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // Public Methods
    //----------------------------------------------------------------------------------------------
    public void show(FragmentManager p_fm, int p_SorE){
        // Set before show so onCreateView and init see it; the fragment is added under the tag
        // "Time Settings Dialog".
        m_SorE = p_SorE;
        show(p_fm, "Time Settings Dialog");
    }

    //----------------------------------------------------------------------------------------------
    // Inner Classes / Enums
    //----------------------------------------------------------------------------------------------
    public interface OnDialogTimeListener {
        /**
         * p_Time is epoch milliseconds, built as described in the OK handler.
         */
        void onTimeDialogOk( int p_SorE, long p_Time );
        void onTimeDialogCancle();
    }
}
