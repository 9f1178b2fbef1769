/*
 * Shows a title-less dialog with a reason spinner and a text field, and hands the report to the
 * listener given to newInstance. OK passes the spinner's selected position and the typed text to
 * that listener and then closes the dialog, while Cancel only closes it.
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
import android.widget.Spinner;

import com.quavolia.liveclub.R;

/**
 * Report of a member: the index of the reason chosen from report_reasons and the typed text.
 */
public class ReportDialogFragment extends DialogFragment {

    /**
     * newInstance is the only place this is set, and the OK click calls it directly.
     */
    private OnDialogReportListener m_OnDialogReportListener;

    public static ReportDialogFragment newInstance(OnDialogReportListener p_Listener) {
        ReportDialogFragment fragment = new ReportDialogFragment();
        fragment.m_OnDialogReportListener = p_Listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View w_view = inflater.inflate(R.layout.dialog_report, container, false);
        // The window feature has to be requested before the dialog's content is set, so it is
        // requested here while the view is still being built.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        init(w_view);
        return w_view;
    }

    private void init(View p_view) {
        final Spinner spnReason = (Spinner) p_view.findViewById(R.id.dil_report_spn);
        final EditText etReport = (EditText) p_view.findViewById(R.id.dil_report_et);

        p_view.findViewById(R.id.dil_report_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reason is the 0-based position in the spinner, so its meaning follows the
                // order of the spinner's entries. The text is passed as typed and may be empty.
                m_OnDialogReportListener.onDialogReport(spnReason.getSelectedItemPosition(), etReport.getText().toString());
                dismiss();
            }
        });
        p_view.findViewById(R.id.dil_report_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The fragment manager records the dialog under the tag "Report Dialog".
     */
    public void show(FragmentManager p_fm) {
        show(p_fm, "Report Dialog");
    }

    public interface OnDialogReportListener {
        /**
         * p_Select is the spinner position, and p_Report is the text as typed.
         */
        void onDialogReport(int p_Select, String p_Report);
    }
}
