/*
 * Lets the user place, drag, scale and rotate text bubbles over a bitmap that is fitted to the
 * view. While editing, bubbles live in view coordinates. getTextInfos maps them through the
 * inverse bitmap matrix into bitmap coordinates, and initPosition maps saved positions back with
 * the bitmap matrix. Bubbles added before layout wait in a queue until onBitmapLayoutFinish
 * reports a draw rect large enough to place them. List order is drawing order, so the last bubble
 * is drawn on top.
 */
package com.dalladex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.telretra.util.BitmapUtil;
import com.telretra.util.DimensionUtil;
import com.telretra.util.StringUtil;
import com.telretra.view.BitmapView;
import com.dalladex.R;
import com.dalladex.service.ConvertParameters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImageTextEditor extends BitmapView
		implements TextBubbleContainer {

	private List<TextBubble> mTextBubbles = new ArrayList<TextBubble>();
	private List<TextBubble> mAutoPositionList = new ArrayList<TextBubble>();
	
	private int mMinSize;
	@Override
	protected void onBitmapLayoutFinish(boolean valid, Matrix bitmapMatrix,
			Rect bitmapVisibleRect, RectF bitmapDrawRect) {
		// The queue is kept if the rect is still too small, so the bubbles are placed on a later
		// layout pass.
		if (isFitToDrawTextBubble(bitmapDrawRect)) {
			for (TextBubble subtitle : mAutoPositionList) {
				initPosition(subtitle, bitmapDrawRect);
			}
			mAutoPositionList.clear();
		}
	}

	/**
	 * 离编辑区域太小运算坐标变换时误差太大, 不适合添加文字
	 */
	private boolean isFitToDrawTextBubble(RectF tmpRect) {
		// Both sides must strictly exceed 30dp, converted to pixels in init.
		return !tmpRect.isEmpty() && tmpRect.width() > mMinSize
				&& tmpRect.height() > mMinSize;
	}

	/**
	 * A bubble whose center and handler are both (0,0) counts as new and is placed automatically.
	 * Otherwise its points are treated as bitmap coordinates and mapped into the view. The inverse
	 * of the export matrix is the bitmap matrix itself.
	 */
	private void initPosition(TextBubble subtitle, RectF tmpRect) {
		boolean initPosition = true;
		subtitle.getCurrentCenter(mTmpPoint);
		if (mTmpPoint[0] == 0 && mTmpPoint[1] == 0) {
			subtitle.getCurrentHandler(mTmpPoint);
			initPosition = !(mTmpPoint[0] == 0 && mTmpPoint[1] == 0);
		}
		if (!initPosition) {
			// 没有保存历史位置(自动定位)
			int textWidth = subtitle.getIntrinsicWidth();
			int textHeight = subtitle.getIntrinsicHeight();
			RectF txtArea = new RectF();
			// txtArea is filled from the text's intrinsic size. The handler goes a quarter of that
			// fitted width and height right of and below the center, so a 200x80 fit puts it at
			// the center plus (50,20).
			BitmapUtil.findFitRectF(tmpRect, txtArea, textWidth, textHeight, BitmapUtil.ANCHOR_CENTER, true);
			subtitle.setCurrentCenter(tmpRect.centerX(), tmpRect.centerY());
			subtitle.setCurrentHandler(tmpRect.centerX() + txtArea.width()/4, tmpRect.centerY() + txtArea.height()/4);
		} else {
			getExportMatrix(mExportMatrix);
			mExportMatrix.invert(mTmpMatrix);
			subtitle.getCurrentCenter(mTmpPoint);
			mTmpMatrix.mapPoints(mTmpPoint);
			subtitle.setCurrentCenter(mTmpPoint[0], mTmpPoint[1]);
			subtitle.getCurrentHandler(mTmpPoint);
			mTmpMatrix.mapPoints(mTmpPoint);
			subtitle.setCurrentHandler(mTmpPoint[0], mTmpPoint[1]);
		}
	}

	public TextBubble[] getTextBubbles() {
		TextBubble[] result = new TextBubble[mTextBubbles.size()];
		return mTextBubbles.toArray(result);
	}

	@Override
	public void removeTextBubble(TextBubble subtitle) {
		if (mTextBubbles.remove(subtitle)) {
			invalidateBubble(subtitle);
			subtitle.onRemoveFromParent();
		}
	}

	@Override
	public void removeAllTextBubble() {
		// Removing through the iterator avoids a concurrent-modification error while the list is
		// walked. Each area is repainted so the bubble disappears.
		Iterator<TextBubble> iter = mTextBubbles.iterator();
		while (iter.hasNext()) {
			TextBubble subtitle = iter.next();
			iter.remove();
			invalidateBubble(subtitle);
			subtitle.onRemoveFromParent();
		}
	}
	
	@Override
	public void onTextBubbleInvalid(TextBubble subtitle) {
		invalidateBubble(subtitle);
	}
	
	private Rect mOccupyRect = new Rect();
	private void invalidateBubble(TextBubble subtitle) {
		subtitle.getOccupyRect(mOccupyRect);
		invalidate(mOccupyRect);
	}

	private int mDragThreshold;
	private int mTouchX;
	private int mTouchY;
	private int mMotionX;
	private int mMotionY;
	private boolean mDragging;
	private int mResponseType;
	private TextBubble mActiveBubble;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			mMotionX = x;
			mTouchX = x;
			mMotionY = y;
			mTouchY = y;
			// The first bubble in list order that responds becomes active and is moved to the end,
			// so it draws last, on top.
			for (TextBubble subtitle : mTextBubbles) {
				mResponseType = subtitle.responseTo(mTouchX, mTouchY);
				if (mResponseType != TextBubble.RESPONSE_TYPE_NONE) {
					mActiveBubble = subtitle;
					// 上移其z-index
					mTextBubbles.remove(subtitle);
					mTextBubbles.add(subtitle);
					break;
				}
			}
			if (mActiveBubble != null) {
				invalidateBubble(mActiveBubble);
			} else {
				// no bubble hit, let the touch pass through
				return false;
			}
			break;
		}
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			// A gesture that passed the drag threshold ends without a click; only a plain tap on
			// ACTION_UP reports one.
			if (mDragging) {
				mDragging = false;
			} else if (event.getAction() == MotionEvent.ACTION_UP && mActiveBubble != null && mOnTextBubbleClickListener != null) {
				mOnTextBubbleClickListener.onTextBubbleClicked(mActiveBubble);
			}
			mActiveBubble = null;
			break;
		}
			
		case MotionEvent.ACTION_MOVE: {
			// Repeated MOVE events at the same integer position are ignored.
			if (mTouchX == x && mTouchY == y) {
				break;
			}
			
			mTouchX = x;
			mTouchY = y;
			// Dragging starts only after the finger moves more than 8dp from the down point on
			// either axis; from then on every move is forwarded to the bubble.
			if (!mDragging 
					&& (Math.abs(mMotionX - mTouchX) > mDragThreshold 
					|| Math.abs(mMotionY - mTouchY) > mDragThreshold)) {
				mDragging = true;
			}
			if (mDragging) {
				if (mResponseType == TextBubble.RESPONSE_TYPE_TRANSLATE) {
					mActiveBubble.onTranslate(mTouchX, mTouchY);
				} else if (mResponseType == TextBubble.RESPONSE_TYPE_SCALE_AND_ROTATE) {
					mActiveBubble.onScaleAndRotate(mTouchX, mTouchY);
				}
			}
			break;
		}
		}

		return true;
	}

	private Bitmap mHandler;
	private RectF mHandlerBound;
	@Override
	protected void onDrawAfterBitmap(Canvas canvas, Paint p, Bitmap bitmap,
			Rect bitmapVisibleArea, RectF dest) {
		canvas.save();
		// Clipping to the bitmap's draw rect keeps bubbles from painting over the margins.
		// mHandler may be null if decoding failed in init.
		canvas.clipRect(dest);
		for (TextBubble subtitle : mTextBubbles) {
			subtitle.draw(canvas, p, true, mHandler, mHandlerBound);
		}
		canvas.restore();
	}

	private Matrix mExportMatrix = new Matrix();
	private Matrix mTmpMatrix = new Matrix();
	private float[] mTmpPoint = new float[2];
	protected void getExportMatrix(Matrix mat) {
		getBitmapMatrix().invert(mat);
	}

	/**
	 * Bubbles with empty text are removed and detached first, as a side effect. The result is null
	 * when the bitmap has no draw area. Otherwise each bubble's center and handler arrays are
	 * mapped in place into bitmap coordinates.
	 */
	public ConvertParameters.ImageClip.TextInfo[] getTextInfos() {
		Iterator<TextBubble> iter = mTextBubbles.iterator();
		while (iter.hasNext()) {
			TextBubble subtitle = iter.next();
			if (StringUtil.isEmpty(subtitle.getText())) {
				iter.remove();
				invalidateBubble(subtitle);
				subtitle.onRemoveFromParent();
			}
		}

		getExportMatrix(mExportMatrix);
		RectF tmpRect = getBitmapDrawRect();
		if (!tmpRect.isEmpty()) {
			ConvertParameters.ImageClip.TextInfo[] infos = new ConvertParameters.ImageClip.TextInfo[mTextBubbles.size()];
			for (int i = 0; i < infos.length; i++) {
				infos[i] = mTextBubbles.get(i).toTextInfo();
				mExportMatrix.mapPoints(infos[i].center);
				mExportMatrix.mapPoints(infos[i].handler);
			}
			return infos;
		}
		return null;
	}
	
	public ImageTextEditor(Context context) {
		super(context);
		init();
	}

	public ImageTextEditor(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ImageTextEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setScaleType(ScaleType.FIT);
		
		// Sets an 8dp drag threshold and a 30dp minimum editing size. The handler bitmap gets a
		// 20dp square bound centred on the origin; any failure while loading it leaves both
		// handler fields null.
		mDragThreshold = DimensionUtil.convertDipToPix(getContext(), 8);
		mMinSize = DimensionUtil.convertDipToPix(getContext(), 30);
		try {
			mHandler = BitmapFactory.decodeResource(getContext().getResources(), 
					R.drawable.handler);
			int handlerHalfSize = DimensionUtil.convertDipToPix(getContext(), 10);
			mHandlerBound = new RectF(-handlerHalfSize, -handlerHalfSize,
					handlerHalfSize, handlerHalfSize);
		} catch (Throwable e) {
		}
	}

	public void dispose() {
		removeAllTextBubble();
		setBitmap(null);
	}

	public static interface OnTextBubbleClickListener {
		void onTextBubbleClicked(TextBubble subtitle);
	}

	private OnTextBubbleClickListener mOnTextBubbleClickListener;
	public void setOnTextBubbleClickListener(OnTextBubbleClickListener lis) {
		mOnTextBubbleClickListener = lis;
	}

	@Override
	public void addTextBubble(TextBubble textBubble) {
		mTextBubbles.add(textBubble);
		textBubble.onAddToParent(this);
		schedulePosition(textBubble);
		invalidateBubble(textBubble);
	}

	private void schedulePosition(TextBubble subtitle) {
		// A dirty layout queues the bubble for onBitmapLayoutFinish. A clean layout that is too
		// small neither places nor queues it.
		if (isBitmapLayoutDirty()) {
			mAutoPositionList.add(subtitle);
		} else if (isFitToDrawTextBubble(getBitmapDrawRect())) {
			initPosition(subtitle, getBitmapDrawRect());
		}
	}
}
