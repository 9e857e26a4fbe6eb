/*
 * Lets a user move, rotate and scale a width-by-height rectangle by touch, and keeps its placement
 * as a matrix from the rectangle's local space to view coordinates. Touch events go through
 * addTouchEvent, which picks a mode on the first finger down and changes it as fingers are added
 * or lifted. On each move, it rebuilds the matrix from the matrix and finger positions captured
 * when the mode began. Every change to the matrix passes through changeTransformation or
 * resetTransformation, so a listener is told before and after. Hit tests map touch points back
 * through the inverse matrix into local space, using the size set by initialize.
 */
package com.telretra.util.graphics;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.telretra.util.LinearMath;

public class RectTransformer {

	/**
	 * Half-width, in local units, of the square hit zone around each corner; the tests are strict,
	 * so with 30 an integer point hits only from -29 to 29 around a corner.
	 */
	private int mHandlerTouchOffset = 30;
	private int mWidth, mHeight;
	private boolean mActive;
	private Matrix mMatrix = new Matrix();
	/**
	 * One bit per handler index, set when that handler is disabled, so zero leaves every handler
	 * enabled.
	 */
	private int mHandlerFlag = 0x00000000;
	private Matrix mTmpMatrix = new Matrix();
	private float[] mTmpPoint = new float[2];
	private float[] mTmpSrcPoints = new float[4], mTmpDstPoints = new float[4];
	/**
	 * Distance a finger must move on either axis before a gesture counts as a drag rather than a
	 * click.
	 */
	private int mActiveThreshold;
	private TransformListener mTransformListener;
	private OnRectClickListener mOnRectClickListener;

	private static final int TRANSFORM_TYPE_NONE = 0;
	private static final int TRANSFORM_TYPE_TRANSLATE = 1;
	private static final int TRANSFORM_TYPE_ROTATE_SCALE = 2;
	private static final int TRANSFORM_TYPE_FREE = 3;

	private int mTransformType = TRANSFORM_TYPE_NONE;
	/**
	 * Matrix captured when the current mode began; each move rebuilds the transformation from it
	 * rather than adding onto the previous move's result.
	 */
	private Matrix mMotionMatrix = new Matrix();
	/**
	 * Positions where the current mode began, in view coordinates, while the mLastTouch arrays
	 * below hold the latest positions seen.
	 */
	private float[] mMotionCenter = new float[2], mMotionPrimary = new float[2], mMotionSecondary = new float[2];
	/**
	 * Pointer ids, not indices, with -1 meaning no finger is tracked.
	 */
	private int mPrimaryPointer = -1, mSecondaryPointer = -1;
	private int[] mLastTouchPrimary = new int[2], mLastTouchSecondary = new int[2];
	
	
	/**
	 * A non-null om is copied into the held matrix, and null resets it to identity; both paths
	 * notify the listener.
	 */
	public void initialize(int width, int height, Matrix om) {
		mWidth = width;
		mHeight = height;
		if (null != om) {
			changeTransformation(om);
		} else {
			resetTransformation();
		}
	}
	
	public void reset() {
		resetTransformation();
	}
	
	public void getTransformation(Matrix matrix) {
		matrix.set(mMatrix);
	}
	
	/**
	 * Handler indices are corners: 0 top-left, 2 top-right, 4 bottom-right, 6 bottom-left, as
	 * tested in getActivatedHandler.
	 */
	public boolean isHandlerEnabled(int flag) {
		// a cleared bit means the handler is enabled
		return 0 == (mHandlerFlag & (1 << flag));
	}
	
	public void setHandlerEnabled(int flag, boolean enabled) {
		int bit = 1 << flag;
		if (enabled) mHandlerFlag &= ~bit;
		else mHandlerFlag |= bit;
	}
	
	/**
	 * Example: with width 200, a touch mapping to local (195, 10) gives x - 200 = -5 and y = 10,
	 * inside the top-right zone, so 2 is returned if enabled. If the rectangle is narrower than
	 * twice the offset, the left zones win because they are tested first.
	 */
	public int getActivatedHandler(int evtX, int evtY) {
		int handler = -1;

		mTmpPoint[0] = evtX;
		mTmpPoint[1] = evtY;
		// Mapping into local space puts the corners at 0 and width or height whatever the rotation
		// or scale.
		mMatrix.invert(mTmpMatrix);
		mTmpMatrix.mapPoints(mTmpPoint);
		int x = (int) mTmpPoint[0], y = (int) mTmpPoint[1];

		if (x > -mHandlerTouchOffset && x < mHandlerTouchOffset) {
			// left
			if (y > -mHandlerTouchOffset && y < mHandlerTouchOffset) {
				// top
				if (isHandlerEnabled(0)) {
					handler = 0;
				}
			} else if (y - mHeight > -mHandlerTouchOffset && y - mHeight < mHandlerTouchOffset) {
				// bottom
				if (isHandlerEnabled(6)) {
					handler = 6;
				}
			}
		} else if (x - mWidth > -mHandlerTouchOffset && x - mWidth < mHandlerTouchOffset) {
			// right
			if (y > -mHandlerTouchOffset && y < mHandlerTouchOffset) {
				// top
				if (isHandlerEnabled(2)) {
					handler = 2;
				}
			} else if (y - mHeight > -mHandlerTouchOffset && y - mHeight < mHandlerTouchOffset) {
				// bottom
				if (isHandlerEnabled(4)) {
					handler = 4;
				}
			}
		}

		return handler;
	}

	public boolean isPositionInRect(int evtX, int evtY) {
		
		mTmpPoint[0] = evtX;
		mTmpPoint[1] = evtY;
		mMatrix.invert(mTmpMatrix);
		mTmpMatrix.mapPoints(mTmpPoint);
		
		// Strict comparisons leave points on the border outside.
		return (mTmpPoint[0] > 0 && mTmpPoint[1] > 0 && mTmpPoint[0] < mWidth && mTmpPoint[1] < mHeight);
	}
	
	public boolean addTouchEvent(MotionEvent evt) {

		// Masking strips the pointer index bits so secondary-finger actions match their constants.
		switch(evt.getAction() & MotionEvent.ACTION_MASK) {
		
		case MotionEvent.ACTION_DOWN:
			
			mMotionPrimary[0] = evt.getX();
			mMotionPrimary[1] = evt.getY();
			mLastTouchPrimary[0] = (int) mMotionPrimary[0];
			mLastTouchPrimary[1] = (int) mMotionPrimary[1];
			
			// bottom right handler rotates and scales around the center
			if (getActivatedHandler(mLastTouchPrimary[0], mLastTouchPrimary[1]) == 4) {
				mTransformType = TRANSFORM_TYPE_ROTATE_SCALE;
				mPrimaryPointer = evt.getPointerId(0);
				mMotionMatrix.set(mMatrix);
				// The center is mapped to view coordinates once, so rotation and scale pivot on a
				// fixed point for the whole drag.
				mTmpPoint[0] = mWidth / 2.0F;
				mTmpPoint[1] = mHeight / 2.0F;
				mMatrix.mapPoints(mMotionCenter, mTmpPoint);
			} else if (isPositionInRect(mLastTouchPrimary[0], mLastTouchPrimary[1])) {
				mTransformType = TRANSFORM_TYPE_TRANSLATE;
				mPrimaryPointer = evt.getPointerId(0);
				mMotionMatrix.set(mMatrix);
			} else {
				// Returning false tells the caller the touch is not for the rectangle.
				return false;
			}
			
			return true;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		
			if (mTransformType != TRANSFORM_TYPE_NONE) {
				// A plain drag that never passed the threshold counts as a click.
				if (!mActive && mTransformType == TRANSFORM_TYPE_TRANSLATE  && null != mOnRectClickListener) {
					mOnRectClickListener.onClick();
				}
				mActive = false;
				mPrimaryPointer = -1;
				mSecondaryPointer = -1;
				mTransformType = TRANSFORM_TYPE_NONE;
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			
			if (mTransformType == TRANSFORM_TYPE_TRANSLATE || mTransformType == TRANSFORM_TYPE_ROTATE_SCALE) {
				// filterEvent copies the finger's current position into mLastTouchPrimary and is
				// true only when an integer coordinate changed.
				if (filterEvent(evt, mPrimaryPointer, -1)) {
					if (!mActive) {
						if (Math.abs(mMotionPrimary[0] - mLastTouchPrimary[0]) > mActiveThreshold ||
								Math.abs(mMotionPrimary[1] - mLastTouchPrimary[1]) > mActiveThreshold) {
							mActive = true;
						}
					}
					if (mActive) {
						if (mTransformType == TRANSFORM_TYPE_TRANSLATE) {
							mTmpMatrix.set(mMotionMatrix);
							// Offset is current minus start: a finger that went down at (100, 50)
							// and is now at (130, 40) shifts the captured matrix by (30, -10).
							mTmpMatrix.postTranslate(mLastTouchPrimary[0] - mMotionPrimary[0], mLastTouchPrimary[1] - mMotionPrimary[1]);
							changeTransformation(mTmpMatrix);
						} else if (mTransformType == TRANSFORM_TYPE_ROTATE_SCALE) {
							mTmpMatrix.set(mMotionMatrix);
							float motionRotX = mMotionPrimary[0] - mMotionCenter[0], motionRotY = mMotionPrimary[1] - mMotionCenter[1];
							float rotX = mLastTouchPrimary[0] - mMotionCenter[0], rotY = mLastTouchPrimary[1] - mMotionCenter[1];
							// The angle from the start vector to the current one, both measured
							// from the center, is treated as radians and turned into degrees
							// below.
							double rotAngle = LinearMath.Vector.getAngleRotated(motionRotX, motionRotY, rotX, rotY);
							// Ratio of distances from the center: a start vector (30, 40) of
							// length 50 and a current vector (60, 80) of length 100 give scale 2.
							float scale = (float) Math.sqrt((rotX * rotX + rotY * rotY) / (motionRotX * motionRotX + motionRotY * motionRotY));
							mTmpMatrix.postRotate((float) (rotAngle / Math.PI * 180), mMotionCenter[0], mMotionCenter[1]);
							mTmpMatrix.postScale(scale, scale, mMotionCenter[0], mMotionCenter[1]);
							changeTransformation(mTmpMatrix);
						}
						return true;
					}
				}
			} else if (mTransformType == TRANSFORM_TYPE_FREE) {
				if (filterEvent(evt, mPrimaryPointer, mSecondaryPointer)) {
					if (!mActive) {
						if (Math.abs(mMotionPrimary[0] - mLastTouchPrimary[0]) > mActiveThreshold ||
								Math.abs(mMotionPrimary[1] - mLastTouchPrimary[1]) > mActiveThreshold ||
								Math.abs(mMotionSecondary[0] - mLastTouchSecondary[0]) > mActiveThreshold ||
								Math.abs(mMotionSecondary[1] - mLastTouchSecondary[1]) > mActiveThreshold) {
							mActive = true;
						}
					}
					if (mActive) {
						mTmpSrcPoints[0] = mMotionPrimary[0];
						mTmpSrcPoints[1] = mMotionPrimary[1];
						mTmpSrcPoints[2] = mMotionSecondary[0];
						mTmpSrcPoints[3] = mMotionSecondary[1];
						mTmpDstPoints[0] = mLastTouchPrimary[0];
						mTmpDstPoints[1] = mLastTouchPrimary[1];
						mTmpDstPoints[2] = mLastTouchSecondary[0];
						mTmpDstPoints[3] = mLastTouchSecondary[1];
						// Two point pairs give a matrix of translation, rotation and uniform scale
						// that carries both fingers' start points to their current points;
						// preConcat applies the captured matrix first, then that finger motion.
						mTmpMatrix.setPolyToPoly(mTmpSrcPoints, 0, mTmpDstPoints, 0, 2);
						mTmpMatrix.preConcat(mMotionMatrix);
						changeTransformation(mTmpMatrix);
					}
				}
			}
			
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			
			int downIdx = evt.getActionIndex();
			int downPtr = evt.getPointerId(downIdx);
			mMotionSecondary[0] = evt.getX(downIdx);
			mMotionSecondary[1] = evt.getY(downIdx);
			mLastTouchSecondary[0] = (int) mMotionSecondary[0];
			mLastTouchSecondary[1] = (int) mMotionSecondary[1];
			
			// Only a second finger inside the rectangle during a plain drag starts a two-finger
			// gesture, although the secondary positions above are overwritten either way.
			if (mTransformType == TRANSFORM_TYPE_TRANSLATE && 
					isPositionInRect(mLastTouchSecondary[0], mLastTouchSecondary[1])) {
				
				mTransformType = TRANSFORM_TYPE_FREE;
				mSecondaryPointer = downPtr;
				// Re-anchoring at the current matrix and the first finger's latest position keeps
				// the rectangle from jumping when the mode switches.
				mMotionMatrix.set(mMatrix);
				mMotionPrimary[0] = mLastTouchPrimary[0];
				mMotionPrimary[1] = mLastTouchPrimary[1];
				
			} else {
				return false;
			}
			
			return true;
		
		case MotionEvent.ACTION_POINTER_UP:
			
			int upIdx = evt.getActionIndex();
			int upPtr = evt.getPointerId(upIdx);
			
			if (upPtr == mPrimaryPointer) {
				if (mTransformType == TRANSFORM_TYPE_TRANSLATE) {
					mPrimaryPointer = -1;
					mTransformType = TRANSFORM_TYPE_NONE;
				} else if (mTransformType == TRANSFORM_TYPE_FREE) {
					// Lifting the first of two fingers hands the drag to the remaining finger,
					// restarted from the current matrix and that finger's last position.
					mPrimaryPointer = mSecondaryPointer;
					mSecondaryPointer = -1;
					mTransformType = TRANSFORM_TYPE_TRANSLATE;
					mMotionMatrix.set(mMatrix);
					mMotionPrimary[0] = mLastTouchSecondary[0];
					mMotionPrimary[1] = mLastTouchSecondary[1];
				}
				return true;
			} else if (upPtr == mSecondaryPointer) {
				if (mTransformType == TRANSFORM_TYPE_FREE) {
					if (mPrimaryPointer >= 0) {
						mSecondaryPointer = -1;
						mTransformType = TRANSFORM_TYPE_TRANSLATE;
						// The drag restarts from the current matrix and the primary finger's last
						// position.
						mMotionMatrix.set(mMatrix);
						mMotionPrimary[0] = mLastTouchPrimary[0];
						mMotionPrimary[1] = mLastTouchPrimary[1];
					}
				}
				return true;
			}
			
			break;
		}
		
		return false;
	}
	
	/**
	 * Fingers are found by pointer id because their indices shift as other fingers go down and up;
	 * a negative primary id returns false and reads nothing.
	 */
	private boolean filterEvent(MotionEvent evt, int primaryPtr, int secondaryPtr) {

		boolean posChanged = false;
		
		if (primaryPtr >= 0) {
			if (secondaryPtr < 0) {
				int evtIdx = evt.findPointerIndex(primaryPtr);
				int px = (int) evt.getX(evtIdx);
				int py = (int) evt.getY(evtIdx);
				if (mLastTouchPrimary[0] != px || mLastTouchPrimary[1] != py) {
					mLastTouchPrimary[0] = px;
					mLastTouchPrimary[1] = py;
					posChanged = true;
				}
			} else {
				int evtIdx = evt.findPointerIndex(primaryPtr);
				int px = (int) evt.getX(evtIdx);
				int py = (int) evt.getY(evtIdx);
				evtIdx = evt.findPointerIndex(secondaryPtr);
				int sx = (int) evt.getX(evtIdx);
				int sy = (int) evt.getY(evtIdx);
				if (mLastTouchPrimary[0] != px || mLastTouchPrimary[1] != py ||
						mLastTouchSecondary[0] != sx || mLastTouchSecondary[1] != sy) {
					mLastTouchPrimary[0] = px;
					mLastTouchPrimary[1] = py;
					mLastTouchSecondary[0] = sx;
					mLastTouchSecondary[1] = sy;
					posChanged = true;
				}
			}
		}
		
		return posChanged;
	}
	
	/**
	 * The values of mat are copied into the held matrix, so callers may reuse mTmpMatrix
	 * afterwards; the listener gets the old matrix first and the new one after.
	 */
	private void changeTransformation(Matrix mat) {
		if (null != mTransformListener) mTransformListener.preTransform(mMatrix);
		mMatrix.set(mat);
		if (null != mTransformListener) mTransformListener.postTransform(mMatrix);
	}
	
	/**
	 * Same notification order as changeTransformation, but sets the identity matrix.
	 */
	private void resetTransformation() {
		if (null != mTransformListener) mTransformListener.preTransform(mMatrix);
		mMatrix.reset();
		if (null != mTransformListener) mTransformListener.postTransform(mMatrix);
	}

	public void setTransformListener(TransformListener l) {
		mTransformListener = l;
	}
	
	/**
	 * Both calls receive the held matrix object itself, so a listener that changes it changes the
	 * rectangle's placement.
	 */
	public interface TransformListener {
		public void preTransform(Matrix mat);
		public void postTransform(Matrix mat);
	}

	public interface OnRectClickListener {
		public void onClick();
	}
}
