/*
 * Shows clips as a horizontal row of item views. Each item is inflated from mItemLayout and tagged
 * with its Clip, and items are laid out left to right with mGap between them. The item count is
 * kept between mMinimum and mMaximum, and adds, removes and drops report to the
 * ClipNumberListener. The selection is held as the selected child view, its index is found by
 * searching the children, and changes of the selected clip go to the OnClipSelectedListener. A
 * drag moves a hidden view to the slot under the pointer; the drop-target methods expect entered,
 * then location updates, then drop or exited, then onDragEnd, which settles visibility, selection
 * and the minimum and resets the drag state.
 */
package com.dalladex.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.dalladex.R;
import com.dalladex.service.ConvertParameters;

class ClipList extends ViewGroup {

    /**
     * Gap in pixels between neighbouring items only, none before the first or after the last.
     */
    private int mGap = 0;
    private int mMinimum = 0;
    /**
     * Caps adds and outside drops; MAX_VALUE leaves the count unbounded until setLimitation.
     */
    private int mMaximum = Integer.MAX_VALUE;
    private ClipListView.OnClipSelectedListener mOnClipSelectedListener;

    private View mLastSelectedItem;
    /**
     * Remembers the clip last reported to the selection listener, so the listener fires only when
     * the clip actually changes.
     */
    private ConvertParameters.Clip mSelectedClip;

    /**
     * During a drag, this is either the hidden original item for a drag started inside or a
     * freshly inflated untagged placeholder for one from outside.
     */
    private View mDraggedView;
    private boolean mHover;
    /**
     * Set by every requestLayout and cleared at the end of onLayout; layoutItems does nothing
     * while it is set, so the dragged view moves at most once per layout pass.
     */
    private boolean mLayoutDirty;
    private boolean mDragFromInside;
    private boolean mDroppedInside;
    /**
     * Original index of an item picked up from inside, -1 otherwise; onDragEnd uses it when the
     * item was dragged out.
     */
    private int mDraggedIndex = -1;
    private int mItemLayout;
    private ClipListView.ClipNumberListener mClipNumberListener;

    public ClipList(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ClipList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ClipList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        setClipChildren(false); //or things outside our area can't be seen when dragged
        setClipToPadding(false);//or things outside our area can't be scrolled in
    }

    //Properties
    void setGap(int gap) {
        if (mGap != gap) {
            mGap = gap;
            requestLayout();
        }
    }

    void setItemLayout(int res) {
        mItemLayout = res;
    }

    void setLimitation(int min, int max) {
        // Equal minimum and maximum are allowed, and existing clips are not trimmed to fit new
        // limits.
        if (min < 0 || max < min) {
            throw new IllegalArgumentException("invalid limitations: min=" + min + ", max=" + max);
        } else {
            mMinimum = min;
            mMaximum = max;
        }
    }

    //Operations for ClipListView
    ConvertParameters.Clip[] getClips() {
        int count = getChildCount();
        ConvertParameters.Clip[] results = new ConvertParameters.Clip[count];
        for (int i = 0; i < count; i++) {
            results[i] = (ConvertParameters.Clip) getChildAt(i).getTag();
        }
        return results;
    }

    int getClipCount() {
        return getChildCount();
    }

    void setClips(ConvertParameters.Clip[] clips) {
        removeAllViews();
        mSelectedClip = null;
        addClips(clips);
    }

    void addClips(ConvertParameters.Clip[] clips) {
        // Example: with max 5, 3 present and 4 given, only the first 2 are added and the rest are
        // dropped silently; when the list is full the loop does not run and no listener call is
        // made.
        int maxToAdd = Math.min(clips.length, mMaximum - getClipCount());
        for (int i = 0; i < maxToAdd; i++) {
            addView(generateClipItem(clips[i]));
        }
        if (maxToAdd > 0 && mClipNumberListener != null) {
            mClipNumberListener.onNumberChanged();
        }
    }

    View addClipAt(ConvertParameters.Clip clip, int where, boolean setSelect) {
        View v = null;
        // A full list adds nothing and returns null.
        if (mMaximum <= getClipCount()) {
            return v;
        }

        int count = getChildCount();
        int index = where;
        // A negative index counts from the end: with 4 children, -1 becomes 4 (append) and -5
        // becomes 0; anything still out of range is rejected and null is returned.
        if (index < 0) {
            index += count + 1;
        }
        if (index >= 0 && index <= count) {
            v = generateClipItem(clip);
            addView(v, index);
            if (setSelect) {
                setSelectedIndex(index);
            }
            if (mClipNumberListener != null) {
                mClipNumberListener.onNumberChanged();
            }
        }
        return v;
    }

    boolean removeClipAt(int index) {
        boolean succeed = false;
        int count = getChildCount();
        // Removal is refused at or below the minimum; e.g. with min 1 and one child it returns
        // false.
        if (index >= 0 && index < count && count > mMinimum) {
            // This has to be read before removal, since later indices shift down.
            boolean selected = (getSelectedIndex() == index);
            removeViewAt(index);

            if (selected) {
                updateSelectionIfNeeded(index);
            }

            if (mClipNumberListener != null) {
                mClipNumberListener.onNumberChanged();
            }
            succeed = true;
        }
        return succeed;
    }

    private void updateSelectionIfNeeded(int removedIndex) {
        // Acts whenever no current child is the selected view; it picks the item that slid into
        // removedIndex, or the new last one if the removed item was last (3 left after removing
        // index 3 selects 2), and with no children it reports a null clip.
        if (getSelectedIndex() < 0) {
            int count = getChildCount();
            if (count == 0) {
                setSelectedIndex(-1);
            } else if (removedIndex == count) {
                setSelectedIndex(count - 1);
            } else {
                setSelectedIndex(removedIndex);
            }
        }
    }

    private View generateClipItem(ConvertParameters.Clip clip) {
        View v = null;
        // Only ImageClip produces an item view; any other clip gives null.
        if (clip instanceof ConvertParameters.ImageClip) {
            v = generateEmptyClipView();
            v = fillEmptyClipView(v, clip);
        }
        return v;
    }

    private View generateEmptyClipView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The parent is passed only for layout params; the view is not attached here.
        return inflater.inflate(mItemLayout, this, false);
    }

    private View fillEmptyClipView(View clipView, ConvertParameters.Clip clip) {
        clipView.setOnLongClickListener(mItemLongClickListener);
        // The tag is how getClips, findItemByClip, selection and the long-click drag read back an
        // item's clip.
        clipView.setTag(clip);
        clipView.setOnClickListener(mItemClickListener);

        // The item layout must contain an ImageClipView with id thumbnail and a view with id
        // delete.
        ImageClipView civ = (ImageClipView) clipView.findViewById(R.id.thumbnail);
        civ.setImageClip((ConvertParameters.ImageClip) clip);

        View delete = clipView.findViewById(R.id.delete);
        delete.setOnClickListener(mItemDeleteListener);
        return clipView;
    }

    void notifyClipChanged(ConvertParameters.Clip clip) {
        View item = findItemByClip(clip);
        if (item != null) {
            ImageClipView v = (ImageClipView) item.findViewById(R.id.thumbnail);
            //reset first so the key is changed and the image in
            //view is refreshed
            v.setImageClip(null);
            v.setImageClip((ConvertParameters.ImageClip) clip);
        }
    }

    private View findItemByClip(ConvertParameters.Clip clip) {
        if (clip != null) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                // Matching uses equals, and the first matching child wins.
                if (clip.equals(child.getTag())) {
                    return child;
                }
            }
        }
        return null;
    }

    int getSelectedIndex() {
        // The index is found by identity, so it follows reorders; it is -1 when nothing is
        // selected or the selected view has been removed.
        if (mLastSelectedItem != null) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (mLastSelectedItem == child) {
                    return i;
                }
            }
        }
        return -1;
    }

    void setSelectedIndex(int where) {
        // An out-of-range index clears the selection instead of failing.
        if (where >= 0 && where < getChildCount()) {
            selectItem(getChildAt(where));
        } else {
            selectItem(null);
        }

    }

    private void selectItem(View item) {
        if (mLastSelectedItem != item) {
            if (mLastSelectedItem != null) {
                mLastSelectedItem.setSelected(false);
            }
            mLastSelectedItem = item;
            if (mLastSelectedItem != null) {
                mLastSelectedItem.setSelected(true);
            }

            ConvertParameters.Clip clip = item == null ? null : (ConvertParameters.Clip) item.getTag();
            // Compared by identity, so selecting another view tagged with the same clip object
            // stays silent.
            if (mSelectedClip != clip) {
                mSelectedClip = clip;
                if (mOnClipSelectedListener != null) {
                    mOnClipSelectedListener.onClipSelected(clip);
                }
            }
        }
    }

    private OnClickListener mItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            selectItem(v);
        }
    };

    private OnClickListener mItemDeleteListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // At the minimum the delete is refused and the listener is told through
            // onMinimumReached instead.
            if (getClipCount() <= mMinimum) {
                if (mClipNumberListener != null) {
                    mClipNumberListener.onMinimumReached(mMinimum);
                }
            } else {
                View child = v;
                ViewParent parent = child.getParent();
                // The delete button may sit deep inside the item, so parents are climbed until
                // reaching a direct child of this list.
                while (parent instanceof ViewGroup && parent != ClipList.this) {
                    child = (View) parent;
                    parent = child.getParent();
                }
                int index = ClipList.this.indexOfChild(child);
                removeViewAt(index);

                // If no remaining child is the selected view, because the deleted item was
                // selected or nothing was, the item now at the same index is selected.
                updateSelectionIfNeeded(index);

                if (mClipNumberListener != null) {
                    mClipNumberListener.onNumberChanged();
                }
            }
        }
    };

    private OnLongClickListener mItemLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof ConvertParameters.Clip) {
                selectItem(v);
                mDraggedView = v;
                mDraggedIndex = indexOfChild(v);
                // The item stays in its slot but invisible and serves as the drag placeholder; its
                // starting index is kept for onDragEnd.
                mDraggedView.setVisibility(View.INVISIBLE);
                mDragFromInside = true;
                ClipListView.startDragClip((ConvertParameters.Clip) tag, v);
            }

            return false;
        }
    };


    //Drawing and Layout
    private Rect mTmpRect = new Rect();

    private void layoutItems(View dragged, float x, float y) {
        //lock to avoid reentrance when "view added" in this method produces new requestLayout
        if (mLayoutDirty) return;

        int idx = indexOfChild(dragged);
        // The pointer is in this view's coordinates; e.g. with the dragged view at 0 and the
        // pointer over child 2, it is moved to index 2 and the others shift left.
        int newIdx = pointToChildIndex((int) x, (int) y);
        if (newIdx >= 0 && newIdx != idx) {
            if (idx >= 0) {
                // Detaching and reattaching moves the child without a full remove and add;
                // requestLayout then sets mLayoutDirty until onLayout repositions everything.
                detachViewFromParent(idx);
                attachViewToParent(dragged, newIdx, dragged.getLayoutParams());
                requestLayout();
            } else {
                // An outside placeholder that is not yet a child is inserted at the hovered slot.
                addView(dragged, newIdx);
            }
        } else if (idx < 0 && newIdx < 0) {
            // Not over any child, e.g. on an empty strip: the outside drag's view is appended.
            addView(dragged);
        }
    }

    private int pointToChildIndex(int x, int y) {
        int result = -1;
        int count = getChildCount();
        // Searching from the end gives later children priority where rects overlap.
        for (int i = count - 1; i >= 0; i--) {
            View child = getChildAt(i);
            child.getDrawingRect(mTmpRect);
            // The drawing rect is in the child's own coordinates, so it is offset into this
            // group's coordinates before testing the point.
            offsetDescendantRectToMyCoords(child, mTmpRect);
            if (mTmpRect.contains(x, y)) {
                result = i;
                break;
            }
        }
        return result;
    }

    @Override
    public void requestLayout() {
        mLayoutDirty = true;
        super.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int count = getChildCount();
        int wantedWidth = 0;
        int wantedHeight = 0;

        final int vPadding = getPaddingTop() + getPaddingBottom();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            final LayoutParams lp = child.getLayoutParams();
            // let children decide their width as required,
            // height as limited by our parent here
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    getChildMeasureSpec(heightMeasureSpec, vPadding, lp.height));
            // Example: three 100px items with gap 8 and 10px padding on each side want 300 + 16 +
            // 20 = 336px.
            wantedWidth += child.getMeasuredWidth();
            wantedHeight = Math.max(wantedHeight, child.getMeasuredHeight());
        }

        // Gaps appear only between items.
        wantedWidth += getPaddingLeft() + getPaddingRight() + Math.max(0, count - 1) * mGap;
        wantedHeight += vPadding;

        // resolveSize clamps to the spec, e.g. AT_MOST 300 turns a wanted 336 into 300.
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        int posLeft = getPaddingLeft();
        int posTop = getPaddingTop();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            int childHeight = child.getMeasuredHeight();
            int childWidth = child.getMeasuredWidth();

            // Every child is top-aligned at the top padding; positions depend only on measured
            // widths and the gap.
            child.layout(posLeft, posTop, posLeft + childWidth, posTop + childHeight);
            posLeft += mGap + childWidth;
        }

        // Clearing the flag here lets layoutItems move the dragged view again.
        mLayoutDirty = false;
    }

    void setOnClipSelectedListener(ClipListView.OnClipSelectedListener listener) {
        mOnClipSelectedListener = listener;
    }

    void setClipNumberListener(ClipListView.ClipNumberListener listener) {
        mClipNumberListener = listener;
    }

    //Drop Target functions
    boolean acceptDrag() {
        // A drag from inside never adds a clip, so it is always accepted; one from outside needs
        // room below the maximum.
        return mDragFromInside || getClipCount() < mMaximum;
    }

    void onDragEntered() {
        if (!mDragFromInside) {
            // The null tag on this placeholder marks it for removal in onDragEnd if no drop fills
            // it.
            mDraggedView = generateEmptyClipView();
            mDraggedView.setVisibility(View.INVISIBLE);
        }
        mHover = true;
    }

    void onDragLocation(float x, float y) {
        // Nothing moves unless onDragEntered ran first.
        if (mDraggedView == null || !mHover) {
            return;
        }

        layoutItems(mDraggedView, x, y);
    }

    void onDragExited() {
        // Exiting takes the dragged view out of the list; for an inside drag, onDragEnd then
        // treats the clip as removed unless the view was put back.
        removeViewFromParentIfNeeded(mDraggedView);
        mHover = false;
    }

    void onDragDrop(ConvertParameters.Clip clip, float x, float y) {
        // The view goes to the final pointer slot; for outside drags the placeholder then gets the
        // clip tag and listeners and becomes a real item, which onDragEnd makes visible.
        layoutItems(mDraggedView, x, y);
        if (!mDragFromInside) {
            fillEmptyClipView(mDraggedView, clip);
            if (mClipNumberListener != null) {
                mClipNumberListener.onNumberChanged();
            }
        }
        mHover = false;
        mDroppedInside = true;
    }

    void onDragEnd() {
        if (mDraggedView != null) {
            ViewParent vp = mDraggedView.getParent();
            if (vp != null) {
                // A null tag means no drop filled the placeholder.
                if (mDraggedView.getTag() == null) {
                    //view created for drop, remove as scheduled
                    ((ViewGroup) vp).removeView(mDraggedView);
                } else {
                    mDraggedView.setVisibility(View.VISIBLE);
                }
            } else if (mDraggedIndex >= 0) {
                Object tag = mDraggedView.getTag();
                if (tag instanceof ConvertParameters.Clip) {
                    // Below the minimum, the clip is put back at its old index and selected; e.g.
                    // with min 1, dragging out the only item leaves 0 and it is re-added at 0.
                    if (getClipCount() >= mMinimum) {
                        updateSelectionIfNeeded(mDraggedIndex);

                        if (mClipNumberListener != null) {
                            mClipNumberListener.onNumberChanged();
                        }
                    } else {
                        addClipAt((ConvertParameters.Clip) tag, mDraggedIndex, true);
                        if (mClipNumberListener != null) {
                            mClipNumberListener.onMinimumReached(mMinimum);
                        }
                    }
                }

            }
        }
        // All drag state is reset so the next drag starts clean.
        mDraggedView = null;
        mDraggedIndex = -1;
        mDragFromInside = false;
        mDroppedInside = false;
    }

    private void removeViewFromParentIfNeeded(View view) {
        // The parent is null if the view was never added or was already removed.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }
}
