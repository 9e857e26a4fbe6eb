/*
 * Builds a screen's root view by inflating the shared top bar layout and then the given screen
 * layout into its container, so each screen sits under one bar. The title stays hidden unless
 * txtTitle is a positive string id, and each bar button stays hidden unless its flag bit is set.
 */
package com.dalladex.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalladex.R;

public class TopBarViewCreator {
	
	/**
	 * Bit flags are meant to be OR-ed together. For example, FLAG_BACK | FLAG_NEXT is 0x11, which
	 * shows the back and next buttons.
	 */
	public static final int FLAG_BACK = 0x01;
	public static final int FLAG_SUBMIT = 0x02;
	public static final int FLAG_CANCEL = 0x04;
	public static final int FLAG_NEXT = 0x10;
	
	public static View create(Activity act, int layout, int txtTitle, int flags){
		LayoutInflater li = LayoutInflater.from(act);
		View parent = li.inflate(R.layout.top_bar, null);
		ViewGroup container = (ViewGroup)parent.findViewById(R.id.container);
		li.inflate(layout, container, true);

		if (txtTitle > 0) {
			TextView title = (TextView) parent.findViewById(R.id.title);
			title.setText(act.getString(txtTitle));
			title.setVisibility(View.VISIBLE);
		}
		
		if((flags & FLAG_BACK) != 0){
			parent.findViewById(R.id.back).setVisibility(View.VISIBLE);
		}
		
		if((flags & FLAG_SUBMIT) != 0){
			parent.findViewById(R.id.submit).setVisibility(View.VISIBLE);
		}
		if((flags & FLAG_CANCEL) != 0){
			parent.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
		}

		if ((flags & FLAG_NEXT) != 0) {
			parent.findViewById(R.id.next).setVisibility(View.VISIBLE);
		}
		
		return parent;
	}
}
