/*
 * Shows a dialog with a title, a RoundController that displays a percentage, and a cancel view.
 * Tapping cancel only notifies the registered listener and leaves dismissal to it. The title set
 * through setTitle is saved in the instance state and restored when the dialog is recreated. The
 * listener is not saved, so it must be set again after recreation.
 */
package com.dalladex.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalladex.R;
import com.dalladex.view.RoundController;

public class ConvertingDialogFragment extends DialogFragment implements View.OnClickListener {
    private static final String BUNDLE_KEY_TITLE = "title";
    String mTitle;
    private RoundController mProgress;
    private OnConvertingCancelledListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated dialog takes back the title that onSaveInstanceState kept.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString(BUNDLE_KEY_TITLE);
        }
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_converting, null);
        mProgress = (RoundController) v.findViewById(R.id.percent);
        v.findViewById(R.id.cancel).setOnClickListener(this);
        TextView title = (TextView) v.findViewById(R.id.title_dlg);

        // With no title, the layout's own text stays.
        if (mTitle != null) {
            title.setText(mTitle);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_KEY_TITLE, mTitle);
    }

    /**
     * Calls made before onCreateDialog are dropped, since mProgress is still null; the percent is
     * not remembered.
     */
    public void setPercent(int percent) {
        if (mProgress != null) {
            mProgress.setVolume(percent);
        }
    }

    /**
     * Changes the shown text only if called before the dialog is created. Later calls update the
     * saved value but not the visible title.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    public interface OnConvertingCancelledListener {
        void onConvertingCancelClicked();
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onConvertingCancelClicked();
        }
    }

    public void setOnConvertingCancelledListener(OnConvertingCancelledListener listener) {
        mListener = listener;
    }
}
