package com.dalladex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.dalladex.R;
import com.telretra.view.SimpleGridView;

/**
 * One row of the photo picker: its children are equal cells side by side, with the gap attribute
 * between them.
 */
public class ImageRow extends SimpleGridView {

	public ImageRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageRow);
		setGap(a.getDimensionPixelSize(R.styleable.ImageRow_gap, 0));
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// One column per child inflated from XML, so all cells share one row; children added later
		// do not change the column count.
		setColumn(getChildCount());
	}
}
