/*
 * Models one text bubble: an optional bubble bitmap decoded from a resource, plus text fitted into
 * the bubble's text area, placed on a canvas through a TransformController driven by a center
 * point and a handler point. Setters change state and, when a TextBubbleContainer parent is set,
 * call onTextBubbleInvalid so the host can repaint. Attaching through onAddToContext or
 * onAddToParent decodes the bitmap and sets the controller's original center and handler from the
 * intrinsic size; detaching drops the bitmap. A touch gesture calls responseTo first, which
 * records the starting state, then onTranslate or onScaleAndRotate for each move. toTextInfo and
 * fromTextInfo convert to and from a ConvertParameters record.
 */
package com.dalladex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

import com.telretra.log.Logger;
import com.telretra.log.LoggerManager;
import com.dalladex.edit.Bubbles;
import com.dalladex.service.ConvertParameters;
import com.dalladex.util.TextMeasureTool;
import com.dalladex.util.TransformController;

import java.io.Serializable;

public class TextBubble implements Serializable {
	
	private Logger logger = LoggerManager.getLogger(TextBubble.class);
	
	/**
	 * Radius in pixels of the circle around the handler point that responseTo counts as a
	 * scale-and-rotate hit; getOccupyRect also grows the bounds by it.
	 */
	public static final int ROTATE_HANDLER_RADIUS = 30;

	/**
	 * Result codes of responseTo; they tell the caller whether to call onTranslate,
	 * onScaleAndRotate or neither.
	 */
	public static final int RESPONSE_TYPE_NONE = 0;
	public static final int RESPONSE_TYPE_TRANSLATE = 1;
	public static final int RESPONSE_TYPE_SCALE_AND_ROTATE = 2;
	/**
	 * Shared by every instance; renderText sets its size, colour, typeface and shadow on each call
	 * and restores only the text size, so each draw must set all of them again.
	 */
	private static final TextPaint sTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private static final TextPaint sPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG|TextPaint.DITHER_FLAG);
	
	private transient TextBubbleContainer mParent;
	private Context mContext;
	private transient boolean mAttached;

	private Bubbles mBubble;
	private transient int mBubbleResource;
	private transient Bitmap mBubbleBitmap;
	private String mText;
	private int mColor = Color.BLACK;
	private float mLinePaddingPercent;
	private boolean mBold;
	private boolean mShadow;
	
	
	/**
	 * Character counts per line from the last measurement, with trailing empty lines trimmed; only
	 * setBubble, setEditMode and setText set mNeedMeasureLines, so only those cause a new
	 * measurement.
	 */
	private transient int[] mMeasuredLines;
	private transient float mMeasuredTextSize;
	private transient boolean mNeedMeasureLines = true;
	
	/**
	 * Text area in the bubble's own unscaled coordinates, filled from the Bubbles value in
	 * updateBubbleState.
	 */
	private transient Rect mBubbleTextArea = new Rect();
	
	private transient TransformController mTransformController = new TransformController();
	
	/**
	 * 编辑模式下，文字为空时在文本框中央显示提示语
	 */
	private transient boolean mEditMode;

	private transient Matrix mMatrix = new Matrix();
	private transient Rect mTempRect = new Rect();
	private transient RectF mTempRectF = new RectF();
	/**
	 * Sixteen floats hold four line segments, the input format of Canvas.drawLines used for the
	 * outline.
	 */
	private transient float[] mTempPoints = new float[16];
	private transient float[] mTouchPointInBubble = new float[2];
	/**
	 * mTouchPoint keeps the touch from the last responseTo, and mTouchCenter and mTouchHandler
	 * keep the transform at that moment; onTranslate measures each move from these values.
	 */
	private transient float[] mTouchPoint = new float[2];
	private transient float[] mTouchCenter = new float[2];
	private transient float[] mTouchHandler = new float[2];
	
	public TextBubble(Bubbles bubble, boolean editMode) {
		super();
		
		setBubble(bubble);
		setEditMode(editMode);
	}
	
	public TextBubble(Bubbles bubble, String text, boolean editMode) {
		this(bubble, editMode);
		
		setText(text);
	}
	
	public void setBubble(Bubbles bubble) {
		// Identity comparison, so setting the same bubble does nothing; the old area is
		// invalidated before the swap and the new one after, because the bitmap size can change.
		if (mBubble != bubble) {
			if (mParent != null) {
				mParent.onTextBubbleInvalid(this);
			}
			mBubble = bubble;
			updateBubbleState();
			mNeedMeasureLines = true;
			if (mParent != null) {
				mParent.onTextBubbleInvalid(this);
			}
		}
		
		
	}
	
	public Bubbles getBubble() {
		return mBubble;
	}
	
	public void setTransform(TransformController transform) {
		mTransformController.set(transform);
	}
	
	public void setEditMode(boolean editMode) {
		if (mEditMode != editMode) {
			mEditMode = editMode;
			mNeedMeasureLines = true;
			if (mParent != null) {
				mParent.onTextBubbleInvalid(this);
			}
		}
	}
	
	public void setText(String text) {
		// Change test that accepts null: a switch from text to null also counts as a change.
		if ((text != null && !text.equals(mText)) 
				|| (text == null && mText != null)) {
			mText = text;
			mNeedMeasureLines = true;
			if (mParent != null) {
				mParent.onTextBubbleInvalid(this);
			}
		}
	}
	
	public String getText() {
		return mText;
	}

	public void setColor(int color) {
		if (mColor != color) {
			mColor = color;
			if (mParent != null) {
				mParent.onTextBubbleInvalid(this);
			}
		}
	}
	
	public int getColor() {
		return mColor;
	}
	
	public void setBold(boolean bold) {
		if (mBold != bold) {
			mBold = bold;
			if (mParent != null) {
				mParent.onTextBubbleInvalid(this);
			}
		}
	}
	
	public boolean isBold() {
		return mBold;
	}
	
	public void setShadow(boolean shadow) {
		if (mShadow != shadow) {
			mShadow = shadow;
			if (mParent != null) {
				mParent.onTextBubbleInvalid(this);
			}
		}
	}
	
	public boolean isShadow() {
		return mShadow;
	}
	
	/**
	 * Invalidates before and after the move so both the old and the new positions are repainted.
	 */
	public void setCurrentCenter(float x, float y) {
		if (mParent != null) {
			mParent.onTextBubbleInvalid(this);
		}
		mTransformController.setCurrentCenter(x, y);
		if (mParent != null) {
			mParent.onTextBubbleInvalid(this);
		}
	}
	
	public void getCurrentCenter(float[] center) {
		mTransformController.getCurrentCenter(center);
	}
	
	public void setCurrentHandler(float x, float y) {
		if (mParent != null) {
			mParent.onTextBubbleInvalid(this);
		}
		mTransformController.setCurrentHandler(x, y);
		if (mParent != null) {
			mParent.onTextBubbleInvalid(this);
		}
	}
	
	public void getCurrentHandler(float[] handler) {
		mTransformController.getCurrentHandler(handler);
	}
	
	public int getIntrinsicWidth() {
		int width = 0;
		// Bubbles.NONE has no bitmap, so its size is the text area; any other bubble reports 0
		// until its bitmap is decoded, which makes hit testing and getOccupyRect treat it as
		// empty.
		if (mBubble == Bubbles.NONE) {
			mBubble.getTextArea(mTempRect);
			width = mTempRect.width();
		} else if (mBubbleBitmap != null) {
			width = mBubbleBitmap.getWidth();
		}
		return width;
	}
	
	public int getIntrinsicHeight() {
		int height = 0;
		if (mBubble == Bubbles.NONE) {
			mBubble.getTextArea(mTempRect);
			height = mTempRect.height();
		} else if (mBubbleBitmap != null) {
			height = mBubbleBitmap.getHeight();
		}
		return height;
	}
	
	/**
	 * Writes the four edges as segments in drawLines order: top, right, bottom, left. For a
	 * 200x100 bitmap this gives (0,0)-(200,0), (200,0)-(200,100), (200,100)-(0,100),
	 * (0,100)-(0,0). If a non-NONE bubble has no bitmap, the array is left as it was.
	 */
	private void getIntrinsicBounds(float[] bounds) {
		if (mBubble == Bubbles.NONE) {
			mBubble.getTextArea(mTempRect);
			
			bounds[0] = 0;
			bounds[1] = 0;
			bounds[2] = mTempRect.width();
			bounds[3] = 0;
			
			bounds[4] = bounds[2];
			bounds[5] = bounds[3];
			bounds[6] = mTempRect.width();
			bounds[7] = mTempRect.height();
			
			bounds[8] = bounds[6];
			bounds[9] = bounds[7];
			bounds[10] = 0;
			bounds[11] = mTempRect.height();
			
			bounds[12] = bounds[10];
			bounds[13] = bounds[11];
			bounds[14] = bounds[0];
			bounds[15] = bounds[1];
			
		} else if (mBubbleBitmap != null) {
			bounds[0] = 0;
			bounds[1] = 0;
			bounds[2] = mBubbleBitmap.getWidth();
			bounds[3] = 0;
			
			bounds[4] = bounds[2];
			bounds[5] = bounds[3];
			bounds[6] = mBubbleBitmap.getWidth();
			bounds[7] = mBubbleBitmap.getHeight();
			
			bounds[8] = bounds[6];
			bounds[9] = bounds[7];
			bounds[10] = 0;
			bounds[11] = mBubbleBitmap.getHeight();
			
			bounds[12] = bounds[10];
			bounds[13] = bounds[11];
			bounds[14] = bounds[0];
			bounds[15] = bounds[1];
		}
	}
	
	/**
	 * Line padding and edit mode are not part of the record, so they are lost when it is converted
	 * back.
	 */
	public ConvertParameters.ImageClip.TextInfo toTextInfo() {
		ConvertParameters.ImageClip.TextInfo ti = new ConvertParameters.ImageClip.TextInfo();
		
		ti.bubble = mBubble;
		ti.text = mText;
		mTransformController.getCurrentCenter(ti.center);
		mTransformController.getCurrentHandler(ti.handler);
		ti.color = mColor;
		ti.bold = mBold;
		ti.shadow = mShadow;
		
		return ti;
	}
	
	/**
	 * Rebuilds the bubble in non-edit mode and sets the controller directly; no parent exists yet,
	 * so nothing is invalidated, and the bitmap and original points wait for attachment.
	 */
	public static TextBubble fromTextInfo(ConvertParameters.ImageClip.TextInfo ti) {
		TextBubble tb = new TextBubble(ti.bubble, ti.text, false);
		
		tb.mTransformController.setCurrentCenter(ti.center[0], ti.center[1]);
		tb.mTransformController.setCurrentHandler(ti.handler[0], ti.handler[1]);
		tb.setColor(ti.color);
		tb.setBold(ti.bold);
		tb.setShadow(ti.shadow);
		
		return tb;
	}
	
	private void measureLines(Paint paint) {
		if (mNeedMeasureLines) {
			int maxLine = 10;
			int[] layout = new int[maxLine];
			// Asks for a text size that fits the text area in at most ten lines; layout receives
			// the character count of each line.
			mMeasuredTextSize = TextMeasureTool.getMostFitTextLayout(getTextToRender(), 
					new Point(mBubbleTextArea.width(), mBubbleTextArea.height()), sTextPaint, 0, maxLine, layout);

			mMeasuredLines = null;
			// Scans from the end for the last non-zero count. For example {5,7,0,...} becomes
			// {5,7}; all zeros give an empty array.
			for (int i = layout.length - 1; i >= 0; --i) {
				if (layout[i] > 0) {
					mMeasuredLines = new int[i + 1];
					System.arraycopy(layout, 0, mMeasuredLines, 0, mMeasuredLines.length);
					break;
				}
			}

			if (mMeasuredLines == null) {
				mMeasuredLines = new int[0];
			}

			mNeedMeasureLines = false;
		}
	}
	
	private String getTextToRender() {
		return useTextHint() ? "点击此处输入文字" : mText;
	}
	
	private boolean useTextHint() {
		return mEditMode && (mText == null || mText.length() == 0);
	}
	
	private void renderText(Canvas canvas, boolean editMode) {
		measureLines(sTextPaint);
		
		// A size of zero means nothing was fitted, so nothing is drawn.
		if (mMeasuredTextSize != 0) {
			final int restoreCount = canvas.save();
			final float originalTextSize = sTextPaint.getTextSize();
			sTextPaint.setTextSize(mMeasuredTextSize);
			sTextPaint.setColor(mColor);
			sTextPaint.setStyle(Paint.Style.FILL);
			sTextPaint.setTypeface(mBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			if (mShadow) {
				sTextPaint.setShadowLayer(5, 1, 1, mColor);
			} else {
				sTextPaint.clearShadowLayer();
			}
			// Read after setColor(mColor), so the hint branch below restores the colour to mColor.
			int originalTextColor = sTextPaint.getColor();
			
			if (useTextHint()  ) {
				sTextPaint.setColor(Color.WHITE);
				sTextPaint.setShadowLayer(5, 2, 2, Color.BLACK);
			}
			
			Paint.FontMetrics fm = sTextPaint.getFontMetrics();
			float[] measuredWidth = new float[1];

			// Centres the lines vertically. Each line steps by text size plus areaHeight times the
			// padding fraction. For example, top 10, height 100, two lines, size 20 and padding
			// 0.1 give a step of 30, a block of 60 and offY = 10 + 20 = 30.
			float offY = mBubbleTextArea.top + (mBubbleTextArea.height() - mMeasuredLines.length * (mMeasuredTextSize + mBubbleTextArea.height() * mLinePaddingPercent)) / 2.0f;
			int line = 0;
			String textToRender = getTextToRender();
			// Lines are broken again with breakText at draw time; the stored counts only limit how
			// many lines are drawn, so text left after the last measured line is not drawn.
			for (int i = 0, start = 0; i < mMeasuredLines.length && start < textToRender.length(); ++i) {
				line = sTextPaint.breakText(textToRender, start, textToRender.length(), true, 
						mBubbleTextArea.width(), measuredWidth);
				float offX = mBubbleTextArea.left + (mBubbleTextArea.width() - measuredWidth[0]) / 2.0f;
				
				// The baseline is the line's top minus the font ascent; the ascent is negative, so
				// the baseline sits below the top.
				canvas.drawText(textToRender, start, 
						start + line, 
						offX , i * (mMeasuredTextSize + mBubbleTextArea.height() * mLinePaddingPercent) + offY - fm.ascent, 
						sTextPaint);
				
				start += line;
			}
			
			if (useTextHint() ) {
				sTextPaint.setColor(originalTextColor);
			}
			
			sTextPaint.setTextSize(originalTextSize);
			canvas.restoreToCount(restoreCount);
		}
	}
	
	/**
	 * Draws nothing when a non-NONE bubble has no decoded bitmap. Otherwise it draws the bitmap
	 * (or, for NONE in edit mode, an outline), then the handler bitmap at the handler point,
	 * rotated but not scaled, and the text last, on top.
	 */
	public void draw(Canvas canvas, Paint paint, boolean editMode, Bitmap handler, RectF handlerRect) {
		if ((mBubbleBitmap != null) || (mBubble == Bubbles.NONE)) {
			if (paint == null) {
				paint = sPaint;
			}
			
			mTransformController.getTransformMatrix(mMatrix);
			
			canvas.save();
			if (mBubbleBitmap != null) {
				canvas.concat(mMatrix);
				
				mTempRect.set(0, 0, mBubbleBitmap.getWidth(), mBubbleBitmap.getHeight());
				
				canvas.drawBitmap(mBubbleBitmap, null, mTempRect, paint);
			} else if (editMode) {
				// The corners are mapped by hand instead of concatenating the matrix, so the
				// 3-pixel stroke keeps its screen width at any scale; the passed paint keeps this
				// style and colour afterwards.
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(3);
				paint.setColor(0xff87b30e);
				paint.setAntiAlias(true);
				getIntrinsicBounds(mTempPoints);
				mMatrix.mapPoints(mTempPoints);
				canvas.drawLines(mTempPoints, paint);
			}
			canvas.restore();
			
			if ((handler != null) && (handlerRect != null) && (!handlerRect.isEmpty())) {
				canvas.save();
				canvas.translate(mTransformController.getCurrentHandlerX(), mTransformController.getCurrentHandlerY());
				canvas.rotate(mTransformController.getRotate());
				canvas.drawBitmap(handler, null, handlerRect, paint);
				canvas.restore();
			}
			
			
			canvas.save();
			canvas.concat(mMatrix);
			renderText(canvas, editMode);
			canvas.restore();
		}
	}
	
	/**
	 * The handler circle is tested first, in screen coordinates, so a touch where it overlaps the
	 * body counts as scale-and-rotate. The body test maps the touch back through the inverse
	 * matrix and uses strict bounds, so touches on the edges miss. A bubble of zero size never
	 * responds.
	 */
	public int responseTo(int x, int y) {
		int width = getIntrinsicWidth();
		int height = getIntrinsicHeight();
		int responseType = RESPONSE_TYPE_NONE;
		if ((width != 0) && (height != 0)) {
			mTransformController.getTransformMatrix(mMatrix);
			Matrix inverse = new Matrix();
			mMatrix.invert(inverse);
			
			mTouchPoint[0] = x;
			mTouchPoint[1] = y;
			inverse.mapPoints(mTouchPointInBubble, mTouchPoint);

			{
				float dx = x - mTransformController.getCurrentHandlerX();
				float dy = y - mTransformController.getCurrentHandlerY();
				
				if (dx * dx + dy * dy < ROTATE_HANDLER_RADIUS * ROTATE_HANDLER_RADIUS) {
					responseType = RESPONSE_TYPE_SCALE_AND_ROTATE;
				} else if ((mTouchPointInBubble[0] > 0) && (mTouchPointInBubble[1] > 0)
						&& (mTouchPointInBubble[0] < width) && (mTouchPointInBubble[1] < height)) {
					responseType = RESPONSE_TYPE_TRANSLATE;
					mTransformController.getCurrentCenter(mTouchCenter);
					mTransformController.getCurrentHandler(mTouchHandler);
				}
			}
		}
		
		return responseType	;
	}
	
	/**
	 * Returns the axis-aligned box of the transformed bubble, truncated to ints and widened by the
	 * handler radius plus one on each side; an empty size gives an empty rect, and a null argument
	 * returns null.
	 */
	public Rect getOccupyRect(Rect rect) {
		if (rect != null) {
			int width = getIntrinsicWidth();
			int height = getIntrinsicHeight();
			
			if ((width != 0) && (height != 0)) {
				mTempRectF.set(0, 0, width, height);
				mTransformController.getTransformMatrix(mMatrix);
				mMatrix.mapRect(mTempRectF);
				rect.set((int) mTempRectF.left, (int) mTempRectF.top, (int) mTempRectF.right, (int) mTempRectF.bottom);
				rect.inset(-(TextBubble.ROTATE_HANDLER_RADIUS + 1), -(TextBubble.ROTATE_HANDLER_RADIUS + 1));
			} else {
				rect.setEmpty();
			}
		}
		return rect;
	}
	
	/**
	 * Needs an earlier responseTo that returned translate. The offset from the first touch is
	 * added to the saved center and handler, so moves do not build up over a gesture: with a start
	 * at (100,100), a center at (150,120) and a touch now at (110,95), the center becomes
	 * (160,115).
	 */
	public void onTranslate(int x, int y) {
		if (mParent != null) {
			mParent.onTextBubbleInvalid(this);
		}
		float transX = x - mTouchPoint[0];
		float transY = y - mTouchPoint[1];
		
		mTransformController.setCurrentCenter(mTouchCenter[0] + transX, mTouchCenter[1] + transY);
		mTransformController.setCurrentHandler(mTouchHandler[0] + transX, mTouchHandler[1] + transY);
		
		if (mParent != null) {
			mParent.onTextBubbleInvalid(this);
		}
	}
	
	/**
	 * Only the handler point moves; TransformController works out the new transform from it.
	 */
	public void onScaleAndRotate(int x, int y) {
		if (mParent != null) {
			mParent.onTextBubbleInvalid(this);
		}
		
		mTransformController.setCurrentHandler(x, y);
		
		if (mParent != null) {
			mParent.onTextBubbleInvalid(this);
		}
	}
	
	/**
	 * The transform is copied through setTransform, which does not invalidate; line padding and
	 * edit mode are not copied.
	 */
	public void copyTo(TextBubble textBubble) {
		textBubble.setBubble(mBubble);
		textBubble.setTransform(mTransformController);
		textBubble.setText(mText);
		textBubble.setColor(mColor);
		textBubble.setBold(mBold);
		textBubble.setShadow(mShadow);
	}
	
	public void onAddToContext(Context context) {
		mContext = context;
		mAttached = true;
		
		updateBubbleState();
	}
	
	/**
	 * mAttached is shared by context and parent attachment, so either removal drops the bitmap
	 * even if the other is still set.
	 */
	public void onRemoveFromContext() {
		mContext = null;
		mAttached = false;
		
		updateBubbleState();
	}
	
	
	public void onAddToParent(TextBubbleContainer parent) {
		mParent = parent;
		mAttached = true;
		
		updateBubbleState();
	}
	
	public void onRemoveFromParent() {
		mParent = null;
		mAttached = false;
		
		updateBubbleState();
	}
	
	/**
	 * Decodes the bitmap only when there is none or the resource id changed; an id of zero or less
	 * means no bitmap. On a decode failure the error is logged and the previous bitmap stays. Then
	 * the original center is set to the middle and the handler to the bottom-right corner: for
	 * 200x100 that is (100,50) and (200,100).
	 */
	private void updateBubbleState() {
		if (mAttached) {
			final int bubbleResource = mBubble.getResourceId();
			mBubble.getTextArea(mBubbleTextArea);
			
			{
			
				Context context = null;
				if (mContext != null) {
					context = mContext;
				} else if (mParent != null) {
					// With no explicit context, the parent is cast to View to get one, so the
					// parent must be a View.
					context = ((View) mParent).getContext();
				}
				
				if ((mBubbleBitmap == null) || mBubbleResource != bubbleResource) {
					if (bubbleResource > 0) {
						try {
							mBubbleBitmap = BitmapFactory.decodeResource(context.getResources(),
									bubbleResource);
						} catch (Throwable t) {
							logger.error("decode bubble bitmap failed: " + t.getMessage());
						}
					} else {
						mBubbleBitmap = null;
					}
					
					mBubbleResource = bubbleResource;
				}
			}
		} else {
			mBubbleBitmap = null;
		}
		
		if ((mBubbleBitmap != null) || (mBubble == Bubbles.NONE))  {
			int w = getIntrinsicWidth();
			int h = getIntrinsicHeight();
			mTransformController.setOriginalCenter(w / 2.0f, h / 2.0f);
			mTransformController.setOriginalHandler(w, h);
		} else {
			mTransformController.setOriginalCenter(0, 0);
			mTransformController.setOriginalHandler(0, 0);
		}
	}
}
