/*
 * A horizontally scrolling container that wraps a single ClipList child, forwards list operations
 * to it, and adds drag-and-drop reception with automatic scrolling near its edges. A dragged Clip
 * travels as an Intent extra inside ClipData labelled "clip": startDragClip packs it and the drag
 * listener unpacks it on drop. During a drag, each pointer position is converted into the list's
 * coordinates and reported to the list. Positions inside an edge zone set a signed velocity, and
 * computeScroll turns that velocity into scrolling on each frame. The edge zones are computed in
 * onSizeChanged, and SavedState carries the clips and the selected index across instance-state
 * saves.
 */
package com.dalladex.view;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.dalladex.R;
import com.dalladex.service.ConvertParameters.Clip;

public class ClipListView extends HorizontalScrollView {
	/**
	 * Serves as the ClipData label both when a drag is assembled and when incoming drags and drops
	 * are filtered.
	 */
	private static final String LABEL_CLIP = "clip";
	private static final String CLIP_KEY = "clip";

	private ClipList mClipList;
	/**
	 * Holds the view returned by the last addClipAt, which has no position until the next layout;
	 * onLayout scrolls it into view once and then clears it.
	 */
	private View mScrollTargetView;
	/**
	 * Holds the last drag position in this view's coordinates; onScrollChanged reuses it so the
	 * list keeps seeing the pointer move over its content while auto-scroll moves the content.
	 */
	private float mDragX;
	private float mDragY;
	private boolean mIsAutoScroll;
	private long mLastScrollTime;
	/**
	 * Auto-scroll speed in pixels per second; a negative value scrolls left and a positive value
	 * scrolls right.
	 */
	private int mVelocity;
	private Rect mTempRect = new Rect();
	/**
	 * Set when auto-scroll hits an end, so autoScrollStart won't restart toward that end; cleared
	 * once scrolling moves the other way or computeScroll runs with auto-scroll off.
	 */
	private boolean mLeftEdgeReached;
	private boolean mRightEdgeReached;
	private int mMaxScrollVelocity = 500;
	private int mMinScrollVelocity = 100;
	/**
	 * Width in pixels of each edge zone, over which the speed ramps from the minimum to the
	 * maximum velocity.
	 */
	private int mScrollOffset = 300;
	/**
	 * Zone boundaries in this view's x coordinates, computed in onSizeChanged and zero until the
	 * first size change.
	 */
	private int mLeftScrollStartPosition;
	private int mRightScrollStartPosition;

	public ClipListView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public ClipListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ClipListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		// The list is added with wrap-content width so it can grow wider than this view and be
		// scrolled.
		mClipList = new ClipList(context);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		this.addView(mClipList,lp);
		this.setOnDragListener(mDragListener);
		// The gap is in pixels; it defaults to 0 when the attribute is absent.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ClipListView,
                defStyle, 0);
        setGap(typedArray.getDimensionPixelSize(R.styleable.ClipListView_gap, 0));
		typedArray.recycle();
	}
	
	public void setGap(int gap){
		mClipList.setGap(gap);
	}

	public void setLimitation(int min, int max) {
		mClipList.setLimitation(min, max);
	}

	public void setSelectedIndex(int index) {
		mClipList.setSelectedIndex(index);
	}

	public void notifyClipChanged(Clip clip) {
		mClipList.notifyClipChanged(clip);
	}

	public void setItemLayout(int res) {
		mClipList.setItemLayout(res);
	}

	public Clip[] getClips() {
		return mClipList.getClips();
	}

	public int getClipCount() {
		return mClipList.getChildCount();
	}

	public void setClips(Clip[] clips) {
		mClipList.setClips(clips);
	}

	public void addClips(Clip[] clips) {
		mClipList.addClips(clips);
	}

	public void addClipAt(Clip clip, int index, boolean selected) {
		// Only the view from this call is remembered; calling it again before a layout replaces
		// the earlier target.
		mScrollTargetView = mClipList.addClipAt(clip, index, selected);
	}

	public boolean removeClipAt(int index) {
		return mClipList.removeClipAt(index);
	}

	public int getSelectedIndex() {
		return mClipList.getSelectedIndex();
	}

	public void setOnClipSelectedListener(OnClipSelectedListener listener) {
		mClipList.setOnClipSelectedListener(listener);
	}

	public void setClipNumberListener(ClipNumberListener listener) {
		mClipList.setClipNumberListener(listener);
	}

	/**
	 * A zero velocity stops scrolling; any other value is stored, so a scroll already running
	 * changes speed at once. A new run starts only when none is running and the edge in that
	 * direction has not been reached; invalidate() then leads to computeScroll.
	 */
	public void autoScrollStart(int velocity) {
		if (velocity == 0)
			autoScrollStop();
		else
			mVelocity = velocity;
		if (!mIsAutoScroll) {
			if ((!mLeftEdgeReached && velocity < 0)
					|| (!mRightEdgeReached && velocity > 0)) {
				mIsAutoScroll = true;
				mLastScrollTime = AnimationUtils.currentAnimationTimeMillis();
				invalidate();
			}
		}
	}

	public void autoScrollStop() {
		mIsAutoScroll = false;
	}

	@Override
	public void computeScroll() {
		if (mIsAutoScroll) {
			long time = AnimationUtils.currentAnimationTimeMillis();
			// Distance comes from the time elapsed since the previous frame. For example, 300 px/s
			// over 16 ms gives 300*16/1000 = 4 px, and -300 px/s gives -4, because the long
			// division truncates toward zero.
			long deltaTime = time - mLastScrollTime;
			mLastScrollTime = time;
			int distanceToScroll = (int) (mVelocity * deltaTime / 1000);
			int range = getScrollRange();
			int next = distanceToScroll + getScrollX();
			// Overshooting either end pins the scroll to that end, marks the edge and ends the
			// run, so no further frame is requested.
			if (next < 0) {
				scrollTo(0, getScrollY());
				mLeftEdgeReached = true;
				mIsAutoScroll = false;
				return;
			} else if (next > range) {
				scrollTo(range, getScrollY());
				mRightEdgeReached = true;
				mIsAutoScroll = false;
				return;
			} else {
				scrollTo(next, getScrollY());
				// Moving away from one edge clears the flag of the opposite edge, so a later start
				// toward it is allowed.
				if (mVelocity < 0)
					mRightEdgeReached = false;
				else
					mLeftEdgeReached = false;
			}
			// Requests another frame, which keeps the auto-scroll loop going until it is stopped
			// or reaches an edge.
			postInvalidate();
		} else {
			// With auto-scroll off, both edge flags are reset here, so after a stop the next start
			// may go in either direction.
			mRightEdgeReached = false;
			mLeftEdgeReached = false;
			super.computeScroll();
		}
	}

	private int getScrollRange() {
		return mClipList.getWidth() - getWidth();
	}

	/**
	 * Speed grows linearly with how far x lies inside a zone. With offset 300, minimum 100 and
	 * maximum 500, x=150 gives -150/300*400 - 100 = -300, and x=0 gives -500; the right zone
	 * mirrors this with positive values.
	 */
	private void adjustScrollState(float x, float y) {
		int velocity;
		if (x < mLeftScrollStartPosition) {
			float distance = x - mLeftScrollStartPosition;
			velocity = (int) (distance / mScrollOffset * (mMaxScrollVelocity - mMinScrollVelocity));
			velocity -= mMinScrollVelocity;
			autoScrollStart(velocity);
		} else if (x > mRightScrollStartPosition) {
			float distance = x - mRightScrollStartPosition;
			velocity = (int) (distance / mScrollOffset * (mMaxScrollVelocity - mMinScrollVelocity));
			velocity += mMinScrollVelocity;
			autoScrollStart(velocity);
		} else 
			this.autoScrollStop();
	}

	private View.OnDragListener mDragListener = new View.OnDragListener() {

		@Override
		public boolean onDrag(View v, DragEvent event) {
			// Returning false for ACTION_DRAG_STARTED declines the rest of that drag; every other
			// action returns true.
			boolean accepted = true;
			int action = event.getAction();
			switch (action) {
			case DragEvent.ACTION_DRAG_STARTED:
				accepted = false;
				if (mClipList.acceptDrag()) {
					ClipDescription description = event.getClipDescription();
					if (LABEL_CLIP.equals(description.getLabel()))
						accepted = true;
				}
				break;
			case DragEvent.ACTION_DROP:
				mDragX = event.getX();
				mDragY = event.getY();
				Clip clip = extractFromClipData(event.getClipData());
				// List coordinates are the drag point plus this view's scroll, minus the list's
				// offset; for example, x=100 with scrollX=250 and list left 0 gives 350. The clip
				// passed here may be null when it could not be extracted.
				mClipList.onDragDrop(clip,
						ClipListView.this.mDragX + ClipListView.this.getScrollX() - mClipList.getLeft(),
						ClipListView.this.mDragY + ClipListView.this.getScrollY() - mClipList.getTop());
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				mClipList.onDragEntered();
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				mClipList.onDragExited();
				autoScrollStop();
				break;
			case DragEvent.ACTION_DRAG_LOCATION:
				mDragX = event.getX();
				mDragY = event.getY();
				mClipList.onDragLocation(
						ClipListView.this.mDragX + ClipListView.this.getScrollX() - mClipList.getLeft(),
						ClipListView.this.mDragY + ClipListView.this.getScrollY() - mClipList.getTop());
				// The list is told of the move before the scroll state changes, so each position
				// is reported even when it also starts or adjusts auto-scroll.
				adjustScrollState(mDragX, mDragY);
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				mClipList.onDragEnd();
				autoScrollStop();
				break;
			}
			return accepted;
		}

	};

	public interface OnClipSelectedListener {
		void onClipSelected(Clip clip);
	}

	public interface ClipNumberListener {
		void onNumberChanged();

		void onMinimumReached(int minNumberOfClips);

		void onMaximumReached(int maxNumberOfClips);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Scrolling moves the content under a pointer that is not moving, so the last drag
		// position is re-reported in list coordinates.
		mClipList.onDragLocation(mDragX + getScrollX() - mClipList.getLeft(),
				mDragY + getScrollY() - mClipList.getTop());
	}

	public static void startDragClip(Clip clip, View view) {
		ClipData data = assembleClipData(clip);
		// The dragged view itself serves as the drag shadow; no local state is attached.
		view.startDrag(data, new View.DragShadowBuilder(view), null, 0);
	}

	public static ClipData assembleClipData(Clip clip) {
		Intent intent = new Intent();
		// The clip goes into the intent as a Serializable extra, which is how extractFromClipData
		// reads it back.
		intent.putExtra(CLIP_KEY, clip);
		return ClipData.newIntent(LABEL_CLIP, intent);
	}

	/**
	 * Only the first item is read; the method returns null when the label differs or the item or
	 * its intent is missing.
	 */
	public static Clip extractFromClipData(ClipData data) {
		if (LABEL_CLIP.equals(data.getDescription().getLabel())) {
			ClipData.Item item = data.getItemAt(0);
			if (item != null) {
				Intent intent = item.getIntent();
				if (intent != null) {
					return (Clip) intent.getSerializableExtra(CLIP_KEY);
				}
			}
		}
		return null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// When the two zones would overlap, they meet in the middle instead. For example, with
		// offset 300, w=500 gives boundaries 250 and 251, while w=1080 gives 300 and 780.
		if (mScrollOffset * 2 > w) {
			mLeftScrollStartPosition = w / 2;
			mRightScrollStartPosition = mLeftScrollStartPosition + 1;
		} else {
			mLeftScrollStartPosition = mScrollOffset;
			mRightScrollStartPosition = w - mScrollOffset;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs after super.onLayout so the new child already has coordinates; clearing the target
		// keeps the scroll to one time.
		if (mScrollTargetView != null) {
			scrollToChild(mScrollTargetView);
			mScrollTargetView = null;
		}
	}

	private void scrollToChild(View view) {
		// The child's drawing rect is mapped into this view's coordinates, and
		// HorizontalScrollView computes the shift needed to bring it fully on screen.
		view.getDrawingRect(mTempRect);
		this.offsetDescendantRectToMyCoords(view, mTempRect);
		int scrollDelta = computeScrollDeltaToGetChildRectOnScreen(mTempRect);
		if (scrollDelta != 0) {
			smoothScrollBy(scrollDelta, 0);
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.clips = getClips();
		if(ss.clips==null)
			ss.clips = new Clip[0];
		ss.selectedIndex = getSelectedIndex();
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// Clips are restored before the selection so that the index refers to the restored list.
		setClips(ss.clips);
		setSelectedIndex(ss.selectedIndex);
	}

	static class SavedState extends BaseSavedState {
		Clip[] clips;
		int selectedIndex;

		SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Fields are read back in the order writeToParcel writes them: parent state, clips array,
		 * then index. The array comes back as Object[] and is copied element by element into a
		 * Clip[].
		 */
		private SavedState(Parcel in) {
			super(in);
			Object[] objs = (Object[]) in.readSerializable();
			clips = new Clip[objs.length];
			for (int i = 0; i < clips.length; i++) {
				clips[i] = (Clip) objs[i];
			}
			selectedIndex = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeSerializable(clips);
			out.writeInt(selectedIndex);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
