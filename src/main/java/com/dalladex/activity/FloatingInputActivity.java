/*
 * Hosts a subclass's content in a wrapper frame and layers a translucent, initially invisible
 * overlay above it; showFloatingInput docks an inflated input panel at the bottom of that overlay.
 * A global layout listener infers the soft keyboard's state from how much shorter the overlay is
 * than the root view. When the keyboard closes, the input session ends: the panel is removed and
 * onEditTextCanceled is reported unless a confirm came first. While a session is open the wrapper
 * keeps its last measured size, so the content behind the overlay does not reflow as the window
 * shrinks. The panel layout must contain an EditText with id input; views with ids confirm and
 * clear are optional.
 */
package com.dalladex.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalladex.R;

public abstract class FloatingInputActivity extends BaseActivity {

	private MatchRootFrameLayout mContentWrapper;
	private FrameLayout mOverlay;

	private View mInputPanel;
	private EditText mInputView;
	private View mConfirmView;
	
	private int mInputLayout;

	/**
	 * mSoftKeyboardOn mirrors what the layout listener last detected, mShowInputRequested is true
	 * from showFloatingInput until onSoftKeyboardOff, and mConfirmed tells onSoftKeyboardOff not
	 * to report a cancel.
	 */
	private boolean mSoftKeyboardOn, mShowInputRequested, mConfirmed;

	private View.OnClickListener mOnConfirmClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Set before hiding because onSoftKeyboardOff can run inside hideFloatingInput when no
			// keyboard is open, and it must not report a cancel.
			mConfirmed = true;
			hideFloatingInput();
			
			onEditTextConfirmed(mInputView.getText().toString());
		}
	};

	private View.OnClickListener mOnOverlayClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hideFloatingInput();
		}
	};

	private View.OnClickListener mOnClearClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mInputView != null) {
				mInputView.setText("");
			}
		}
	};

	private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Returning false leaves the TextView's default DONE handling in place, which hides
			// the keyboard; the layout listener then closes the panel, and since mConfirmed is
			// already set no cancel is reported.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				mConfirmed = true;
				onEditTextConfirmed(mInputView.getText().toString());
			}
			return false;
		}
	};

	/**
	 * 当屏幕大小变化时判断键盘的状态
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			
			View rootView = mOverlay == null ? null : mOverlay.getRootView();

			if (rootView != null) {
				int rootHeight = rootView.getHeight();
				// overlayHeight is really how much shorter the overlay is than the root view; with
				// a root of 1920 px and an overlay of 1100 px it is 820, over the 480 threshold,
				// so the keyboard counts as on, while a gap of exactly 480 changes neither state.
				int overlayHeight = rootHeight - mOverlay.getHeight();

				if (!mSoftKeyboardOn && overlayHeight > rootHeight / 4) {
					mSoftKeyboardOn = true;
					onSoftKeyboardOn();
				} else if (mSoftKeyboardOn && overlayHeight < rootHeight / 4) {
					mSoftKeyboardOn = false;
					onSoftKeyboardOff();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Both views exist before super.onCreate so that any setContentView made from then on goes
		// into the wrapper rather than replacing the overlay.
		createContentWrapper();
		createOverlay();

		super.onCreate(savedInstanceState);

		/* 监听软键盘是否打开 */
		getWindow().getDecorView().getViewTreeObserver()
				.addOnGlobalLayoutListener(mOnGlobalLayoutListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		/* 移除监听软键盘是否打开 */
		getWindow().getDecorView().getViewTreeObserver()
				.removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
	}

	private void createContentWrapper() {// 创建用于实现全屏的FrameLayout
		mContentWrapper = new MatchRootFrameLayout(this);
		super.setContentView(mContentWrapper,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void createOverlay() {// 创建用户点击屏幕时覆盖在原来内容之上层的区域，同时用于盛装输入面板
		mOverlay = new FrameLayout(this);
		mOverlay.setVisibility(View.INVISIBLE);
		mOverlay.setBackgroundColor(0x88000000);
		mOverlay.setOnClickListener(mOnOverlayClickListener);
		// Added to the window content after the wrapper, so it draws above the subclass content
		// and covers the whole screen.
		super.addContentView(mOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void checkContentWrapperCreated() {
		if(mContentWrapper == null){
			throw new IllegalStateException("call this after super.onCreate()");
		}
	}
	
	@Override
	public void setContentView(View view) {// 将原来的添加到auto-sized的容器mContentWrapper中
		checkContentWrapperCreated();
		// getLayoutParams returns null for a view that has no parent yet; the two-argument
		// overload then substitutes MATCH_PARENT on both axes.
		setContentView(view, view.getLayoutParams());
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {// 将原来的添加到auto-sized的容器mContentWrapper中
		checkContentWrapperCreated();
		mContentWrapper.removeAllViews();

		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		mContentWrapper.addView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {// 将原来的添加到auto-sized的容器mContentWrapper中
		checkContentWrapperCreated();
		mContentWrapper.addView(view, params);
	}

	private void updateInputPanel(int inputLayout) {
		// A new panel is inflated only when a different layout is asked for or no panel or input
		// field exists; otherwise the old panel is reused and keeps its text.
		if (mInputLayout != inputLayout || mInputPanel == null || mInputView == null) {
			/* 清除旧面板上的监听器 */
			if (mInputView != null) {
				mInputView.setOnEditorActionListener(null);
			}

			if (mConfirmView != null) {
				mConfirmView.setOnClickListener(null);
			}

			LayoutInflater inflater = LayoutInflater.from(this);
			// The wrapper is passed only to produce layout params; showFloatingInput attaches the
			// panel to the overlay later.
			mInputPanel = inflater.inflate(inputLayout, mContentWrapper, false);
			mInputPanel.setClickable(true);// 防止点击输入面板时触发遮罩层的点击事件
			mInputLayout = inputLayout;

			mInputView = (EditText) mInputPanel.findViewById(R.id.input);

			if (mInputView != null) {
				mInputView.setImeOptions(EditorInfo.IME_ACTION_DONE);
				mInputView.setOnEditorActionListener(mOnEditorActionListener);
			}

			mConfirmView = mInputPanel.findViewById(R.id.confirm);

			if (mConfirmView != null) {
				mConfirmView.setOnClickListener(mOnConfirmClickListener);
			}

			View clearView = mInputPanel.findViewById(R.id.clear);

			if (clearView != null) {
				clearView.setOnClickListener(mOnClearClickListener);
			}
		} else if (mInputView != null) {// 清除掉原有输入法的高亮文本部分
			mInputView.clearComposingText();
		}
	}

	protected final void showFloatingInput(int inputLayout) {
		// The guard keeps the panel from being added to the overlay a second time while a session
		// is open, since a view that already has a parent cannot be added again.
		if (!mShowInputRequested) {
			updateInputPanel(inputLayout);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM;
			mOverlay.addView(mInputPanel, params);
			/* 显现出输入法 */
			showSoftKeyboard(mInputView);
			// Shown now too, for input that opens no soft keyboard (e.g. a hardware keyboard).
			mOverlay.setVisibility(View.VISIBLE);

			mShowInputRequested = true;
			// Reset for each session so a confirm from an earlier session does not suppress this
			// session's cancel.
			mConfirmed = false;
		}
	}

	protected final void hideFloatingInput() {
		// With the keyboard seen open, hiding it closes the panel through the layout listener.
		// Without one no layout change follows, so the panel is closed here.
		if (mShowInputRequested && mSoftKeyboardOn) {
			hideSoftKeyboard(mInputView);
		} else if (mShowInputRequested) {
			onSoftKeyboardOff();
		}
	}

	private void onSoftKeyboardOn() {
		mOverlay.setVisibility(View.VISIBLE);
	}

	private void onSoftKeyboardOff() {
		// Cleared first so the posted relayout measures the wrapper with fresh specs instead of
		// the frozen ones.
		mShowInputRequested = false;

		if (!mConfirmed) {
			onEditTextCanceled();
		}

		mOverlay.setVisibility(View.INVISIBLE);
		mOverlay.removeView(mInputPanel);
		// Posted so the remeasure runs on a later message-loop turn, after the current callback
		// returns, and the wrapper takes the window's present size again.
		mContentWrapper.getHandler().post(new Runnable() {

			@Override
			public void run() {
				mContentWrapper.requestLayout();
			}
		});
	}

	/**
	 * 打开软键盘
	 * 
	 * @param view
	 *            输入框
	 */
	private void showSoftKeyboard(View view) {
		if (view.requestFocus()) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}

	/**
	 * 关闭软键盘
	 * 
	 * @param view
	 *            输入框
	 */
	private void hideSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null && imm.isActive(view)) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	protected abstract void onEditTextCanceled();
	protected abstract void onEditTextConfirmed(String text);

	private class MatchRootFrameLayout extends FrameLayout {// "auto-sized"
															// FrameLayout

		private int oldWidthMeasureSpec, oldHeightMeasureSpec;

		public MatchRootFrameLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if (mShowInputRequested) {
				// While a session is open, the specs saved from the last normal measure are reused
				// so the content keeps its pre-keyboard size; before any normal measure both saved
				// specs are zero.
				super.onMeasure(oldWidthMeasureSpec, oldHeightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				oldWidthMeasureSpec = widthMeasureSpec;
				oldHeightMeasureSpec = heightMeasureSpec;
			}
		}
	}
}
