package com.telretra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places up to mRow × mColumn children in a grid of equal cells, filled row by row from the
 * top-left corner. onMeasure derives one cell size from the space the grid wants, after
 * subtracting padding and the gaps between cells. Every placed child is then forced to exactly
 * that size, and onLayout positions each child from its index. Children beyond the cell count are
 * neither measured nor laid out.
 */
public class SimpleGridView extends ViewGroup {
	
	private int mRow = 1;
	private int mColumn = 1;
	private int mGap;
	
	public SimpleGridView(Context context) {
        super(context);
    }

    public SimpleGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setGap(int gap) {
        // Negative gaps, zero or negative row and column counts, and unchanged values are ignored.
        // Any accepted change triggers a new layout.
        if (gap >= 0 && gap != mGap) {
            mGap = gap;
            requestLayout();
        }
    }

    public void setRow(int row) {
        if (row > 0 && mRow != row) {
            mRow = row;
            requestLayout();
        }
    }

    public void setColumn(int col) {
        if (col > 0 && mColumn != col) {
            mColumn = col;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wantW = determineDimension(widthMeasureSpec, 100);
        int wantH = determineDimension(heightMeasureSpec, 100);
        int maxChildren = mRow * mColumn;
        
        final int childCount = getChildCount();
        // With width 320, padding 10 on each side, 3 columns and a gap of 5, a cell is
        // (320-20-10)/3 = 96.67, truncated to 96.
        int w = (int) ((wantW - getPaddingLeft() - getPaddingRight()
                - (mColumn - 1) * mGap) / (float) mColumn);
        int h = (int) ((wantH - getPaddingTop() - getPaddingBottom()
                - (mRow - 1) * mGap) / (float) mRow);

        for (int i = 0;  i < childCount && i < maxChildren; i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(resolveSize(wantW, widthMeasureSpec),
                resolveSize(wantH, heightMeasureSpec));
    }
    
    /**
     * With no size limit the view falls back to defaultSize pixels.
     */
    private int determineDimension(int measureSpec, int defaultSize) {
        switch (MeasureSpec.getMode(measureSpec)) {
        // Under AT_MOST the full limit is taken, so the grid grows to fill whatever space it is
        // offered.
        case MeasureSpec.AT_MOST:
        case MeasureSpec.EXACTLY:
            return MeasureSpec.getSize(measureSpec);
        case MeasureSpec.UNSPECIFIED:
        default:
            return defaultSize;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxChildren = mRow * mColumn;
        
        final int childCount = getChildCount();
        final int pl = getPaddingLeft();
        final int pt = getPaddingTop();

        for (int i = 0;  i < childCount && i < maxChildren; i++) {
            View child = getChildAt(i);
            int row = i / mColumn;
            int col = i % mColumn;
            // The incoming l and t are reused as scratch, so positions are relative to this view.
            // For index 4 in 3 columns: row 1, col 1, l = 10 + (96+5)·1 = 111.
            l = pl + (child.getMeasuredWidth() + mGap) * col;
            t = pt + (child.getMeasuredHeight() + mGap) * row;
            child.layout(l, t, l + child.getMeasuredWidth(),
                    t + child.getMeasuredHeight());
        }
    }
}
