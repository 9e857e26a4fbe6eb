/*
 * Builds a dialog from a custom layout with a title, a message and up to three buttons: positive,
 * neutral and negative. The content is kept in fields, so the setters work both before the dialog
 * exists, when onCreateDialog reads them, and after, when they update the shown views. Titles and
 * styles go into the saved-state bundle and are read back when the dialog is recreated. Button
 * clicks are passed by view id to a BaseActivity.DialogListener.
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
import com.dalladex.activity.BaseActivity;

public class DallaDexDialogFragment extends DialogFragment implements
		View.OnClickListener {
	private final static String BUNDLE_KEY_TITLE = "title";
	private final static String BUNDLE_KEY_MESSAGE = "message";
	private final static String BUNDLE_KEY_POSITIVE = "positive";
	private final static String BUNDLE_KEY_POSITIVE_STYLE = "positiveStyle";
	private final static String BUNDLE_KEY_NEUTRAL = "neutral";
	private final static String BUNDLE_KEY_NEUTRAL_STYLE = "neutralStyle";
	private final static String BUNDLE_KEY_NEGATIVE = "negative";
	private final static String BUNDLE_KEY_NEGATIVE_STYLE = "negativeStyle";
	private String mTitle, mMessage;
	/**
	 * Index 0 is positive, 1 neutral and 2 negative in both arrays. A null title means that button
	 * is not shown.
	 */
	private String[] mButtonTitles = new String[3];
	private int[] mStyles = new int[3];
	/**
	 * The listener is not put in the saved bundle, so after recreation it stays null until
	 * setDialogListener is called again, and clicks do nothing until then.
	 */
	private BaseActivity.DialogListener mListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The bundle is non-null only when the dialog is being recreated. Its values then replace
		// anything the setters stored.
		if (savedInstanceState != null) {
			mTitle = savedInstanceState.getString(BUNDLE_KEY_TITLE);
			mMessage = savedInstanceState.getString(BUNDLE_KEY_MESSAGE);
			mButtonTitles[0] = savedInstanceState.getString(BUNDLE_KEY_POSITIVE);
			mStyles[0] = savedInstanceState.getInt(BUNDLE_KEY_POSITIVE_STYLE);
			mButtonTitles[1] = savedInstanceState.getString(BUNDLE_KEY_NEUTRAL);
			mStyles[1] = savedInstanceState.getInt(BUNDLE_KEY_NEUTRAL_STYLE);
			mButtonTitles[2] = savedInstanceState.getString(BUNDLE_KEY_NEGATIVE);
			mStyles[2] = savedInstanceState.getInt(BUNDLE_KEY_NEGATIVE_STYLE);
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		View v = inflater.inflate(R.layout.dialog, null);
		TextView tv = (TextView) v.findViewById(R.id.title);
		tv.setText(mTitle);

		tv = (TextView) v.findViewById(R.id.message);
		tv.setText(mMessage);

		// A button whose title is null is not touched here, so it keeps whatever visibility the
		// layout gives it.
		if (mButtonTitles[0] != null) {
			tv = (TextView) v.findViewById(R.id.positive);
			tv.setVisibility(View.VISIBLE);
			tv.setBackgroundDrawable(getResources().getDrawable(
					getDrawableByStyle(mStyles[0])));
			tv.setText(mButtonTitles[0]);
			tv.setOnClickListener(this);
		}
		if (mButtonTitles[1] != null) {
			tv = (TextView) v.findViewById(R.id.neutral);
			tv.setVisibility(View.VISIBLE);
			tv.setBackgroundDrawable(getResources().getDrawable(
					getDrawableByStyle(mStyles[1])));
			tv.setText(mButtonTitles[1]);
			tv.setOnClickListener(this);
		}
		if (mButtonTitles[2] != null) {
			tv = (TextView) v.findViewById(R.id.negative);
			tv.setVisibility(View.VISIBLE);
			tv.setBackgroundDrawable(getResources().getDrawable(
					getDrawableByStyle(mStyles[2])));
			tv.setText(mButtonTitles[2]);
			tv.setOnClickListener(this);
		}

		// The AlertDialog gets no buttons of its own. Every button comes from the custom view, and
		// none of them dismisses the dialog here.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(v);
		return builder.create();
	}

	private int getDrawableByStyle(int style) {
		// Other styles yield 0, which is not a drawable id, so callers must pass the green or the
		// red style for any shown button.
		int drawableResId = 0;
		switch (style) {
		case BaseActivity.DIALOG_BUTTON_STYLE_GREEN:
			drawableResId = R.drawable.button_green_small;
			break;
		case BaseActivity.DIALOG_BUTTON_STYLE_RED:
			drawableResId = R.drawable.button_red_small;
			break;
		}
		return drawableResId;
	}

	/**
	 * The shown dialog's views. getView() stays null for a dialog built in onCreateDialog.
	 */
	private View getDialogView() {
		// The decor view contains the content set with builder.setView, so findViewById on it
		// reaches the title, message and buttons. getDialog is null before onCreateDialog has run.
		return getDialog() == null ? null : getDialog().getWindow().getDecorView();
	}

	public void setTitle(String title) {
		mTitle = title;
		// When there is no dialog yet, only the field is set, and onCreateDialog applies it when
		// the dialog is built.
		View v = getDialogView();
		if (v != null) {
			TextView tv = (TextView) v.findViewById(R.id.title);
			tv.setText(mTitle);
		}
	}

	public void setMessage(String message) {
		mMessage = message;
		View v = getDialogView();
		if (v != null) {
			TextView tv = (TextView) v.findViewById(R.id.message);
			tv.setText(mMessage);
		}
	}

	/**
	 * On a shown dialog, a null title hides the button and removes its click listener. A non-null
	 * title shows it with the new style.
	 */
	public void setPositiveButton(String title, int style) {
		mButtonTitles[0] = title;
		mStyles[0] = style;
		View v = getDialogView();
		if (v != null) {
			TextView tv = (TextView) v.findViewById(R.id.positive);
			updateButton(tv, mButtonTitles[0] != null, mButtonTitles[0],
					mStyles[0]);
		}
	}

	public void setNeutralButton(String title, int style) {
		mButtonTitles[1] = title;
		mStyles[1] = style;
		View v = getDialogView();
		if (v != null) {
			TextView tv = (TextView) v.findViewById(R.id.neutral);
			updateButton(tv, mButtonTitles[1] != null, mButtonTitles[1],
					mStyles[1]);
		}
	}

	public void setNegativeButton(String title, int style) {
		mButtonTitles[2] = title;
		mStyles[2] = style;
		View v = getDialogView();
		if (v != null) {
			TextView tv = (TextView) v.findViewById(R.id.negative);
			updateButton(tv, mButtonTitles[2] != null, mButtonTitles[2],
					mStyles[2]);
		}
	}

	private void updateButton(TextView tv, boolean enabled, String title,
			int style) {
		// GONE lets the button take no space, and clearing the listener stops a hidden button from
		// reporting clicks.
		if (enabled) {
			tv.setVisibility(View.VISIBLE);
			tv.setBackgroundDrawable(getResources().getDrawable(
					getDrawableByStyle(style)));
			tv.setText(title);
			tv.setOnClickListener(this);
		} else {
			tv.setVisibility(View.GONE);
			tv.setOnClickListener(null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// All eight values are saved. getInt returns 0 for a missing key, so a style that was
		// never set comes back as 0.
		super.onSaveInstanceState(outState);
		outState.putString(BUNDLE_KEY_TITLE, mTitle);
		outState.putString(BUNDLE_KEY_MESSAGE, mMessage);
		outState.putString(BUNDLE_KEY_POSITIVE, mButtonTitles[0]);
		outState.putInt(BUNDLE_KEY_POSITIVE_STYLE, mStyles[0]);
		outState.putString(BUNDLE_KEY_NEUTRAL, mButtonTitles[1]);
		outState.putInt(BUNDLE_KEY_NEUTRAL_STYLE, mStyles[1]);
		outState.putString(BUNDLE_KEY_NEGATIVE, mButtonTitles[2]);
		outState.putInt(BUNDLE_KEY_NEGATIVE_STYLE, mStyles[2]);
	}

	@Override
	public void onClick(View v) {
		// The click is matched to a button by view id. With no listener the click is ignored.
		switch (v.getId()) {
		case R.id.positive:
			if (mListener != null)
				mListener.onPositiveClicked();
			break;
		case R.id.neutral:
			if (mListener != null)
				mListener.onNeutralClicked();
			break;
		case R.id.negative:
			if (mListener != null)
				mListener.onNegativeClicked();
			break;
		}
	}

	public void setDialogListener(BaseActivity.DialogListener listener) {
		mListener = listener;
	}
}
