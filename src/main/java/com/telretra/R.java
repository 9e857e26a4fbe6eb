package com.telretra;

public final class R {
	public static final class array {
		public static final int colors = 0x7f060000;
	}

	public static final class attr {
		public static final int ratioX = 0x7f010000;

		public static final int ratioY = 0x7f010001;

		public static final int visibleAnimationStyle = 0x7f010002;

		public static final int defaultDrawable = 0x7f010003;

		public static final int thumb = 0x7f010004;

		public static final int thumbWidth = 0x7f010005;

		public static final int thumbHeight = 0x7f010006;

		public static final int colors = 0x7f010007;

		public static final int tipBackground = 0x7f010008;

		public static final int tipOffset = 0x7f010009;

		public static final int tipWidth = 0x7f01000a;

		public static final int tipHeight = 0x7f01000b;

		public static final int tipPadding = 0x7f01000c;

		public static final int tipPaddingLeft = 0x7f01000d;

		public static final int tipPaddingRight = 0x7f01000e;

		public static final int tipPaddingTop = 0x7f01000f;

		public static final int tipPaddingBottom = 0x7f010010;

		public static final int scaleType = 0x7f010011;
	}

	public static final class drawable {
		public static final int chrysanthemum = 0x7f02003a;
		public static final int color_tip = 0x7f02003b;
		public static final int ic_launcher = 0x7f020057;
	}

	public static final class id {
		public static final int on = 0x7f050000;

		public static final int onIfUncached = 0x7f050001;

		public static final int off = 0x7f050002;

		public static final int fit = 0x7f050003;

		public static final int start = 0x7f050004;

		public static final int end = 0x7f050005;

		public static final int crop = 0x7f050006;

		public static final int fill = 0x7f050007;
	}

	public static final class layout {
		public static final int activity_test = 0x7f030009;
	}

	public static final class string {
		public static final int app_name = 0x7f070000;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f080000;

		public static final int AppTheme = 0x7f080001;
	}

	public static final class styleable {
		/** Attributes that can be used with a BitmapView.
			       @see #BitmapView_scaleType
			     */
		public static final int[] BitmapView = {
			0x7f010011
		};

		/**
		  <p>This symbol is the offset where the {@link com.telretra.R.attr#scaleType}
		  attribute's value can be found in the {@link #BitmapView} array.
	*/
		public static final int BitmapView_scaleType = 0;

		/** Attributes that can be used with a CacheImageView.
			       @see #CacheImageView_defaultDrawable
			       @see #CacheImageView_visibleAnimationStyle
			     */
		public static final int[] CacheImageView = {
			0x7f010002, 0x7f010003
		};

		/**
		  <p>This symbol is the offset where the {@link com.telretra.R.attr#defaultDrawable}
		  attribute's value can be found in the {@link #CacheImageView} array.
	*/
		public static final int CacheImageView_defaultDrawable = 1;

		/**
		  <p>This symbol is the offset where the {@link com.telretra.R.attr#visibleAnimationStyle}
		  attribute's value can be found in the {@link #CacheImageView} array.
	*/
		public static final int CacheImageView_visibleAnimationStyle = 0;

		/** Attributes that can be used with a FixedAspectLayout.
			       @see #FixedAspectLayout_ratioX
			       @see #FixedAspectLayout_ratioY
			     */
		public static final int[] FixedAspectLayout = {
			0x7f010000, 0x7f010001
		};

		/**
		  <p>This symbol is the offset where the {@link com.telretra.R.attr#ratioX}
		  attribute's value can be found in the {@link #FixedAspectLayout} array.
	*/
		public static final int FixedAspectLayout_ratioX = 0;

		/**
		  <p>This symbol is the offset where the {@link com.telretra.R.attr#ratioY}
		  attribute's value can be found in the {@link #FixedAspectLayout} array.
	*/
		public static final int FixedAspectLayout_ratioY = 1;

		/** Attributes that can be used with a Palette.
			       @see #Palette_colors
			       @see #Palette_tipBackground
			       @see #Palette_tipHeight
			       @see #Palette_tipOffset
			       @see #Palette_tipPadding
			       @see #Palette_tipPaddingBottom
			       @see #Palette_tipPaddingLeft
			       @see #Palette_tipPaddingRight
			       @see #Palette_tipPaddingTop
			       @see #Palette_tipWidth
			     */
		public static final int[] Palette = {
			0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a,
			0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e,
			0x7f01000f, 0x7f010010
		};

		/**
		  <p>This symbol is the offset where the {@link com.telretra.R.attr#colors}
		  attribute's value can be found in the {@link #Palette} array.
	*/
		public static final int Palette_colors = 0;

		/**
		  <p>This symbol is the offset where the {@link com.telretra.R.attr#tipBackground}
		  attribute's value can be found in the {@link #Palette} array.
	*/
		public static final int Palette_tipBackground = 1;

		/**
		  <p>This symbol is the offset where the {@link com.telretra.R.attr#tipHeight}
		  attribute's value can be found in the {@link #Palette} array.
	*/
		public static final int Palette_tipHeight = 4;

		/**
		  <p>This symbol is the offset where the {@link com.telretra.R.attr#tipOffset}
		  attribute's value can be found in the {@link #Palette} array.
	*/
		public static final int Palette_tipOffset = 2;

		/**
		  <p>This symbol is the offset where the {@link com.telretra.R.attr#tipPadding}
		  attribute's value can be found in the {@link #Palette} array.
	*/
		public static final int Palette_tipPadding = 5;

		/**
		  <p>This symbol is the offset where the {@link com.telretra.R.attr#tipPaddingBottom}
		  attribute's value can be found in the {@link #Palette} array.
	*/
		public static final int Palette_tipPaddingBottom = 9;

		/**
		  <p>This symbol is the offset where the {@link com.telretra.R.attr#tipPaddingLeft}
		  attribute's value can be found in the {@link #Palette} array.
	*/
		public static final int Palette_tipPaddingLeft = 6;

		/**
		  <p>This symbol is the offset where the {@link com.telretra.R.attr#tipPaddingRight}
		  attribute's value can be found in the {@link #Palette} array.
	*/
		public static final int Palette_tipPaddingRight = 7;

		/**
		  <p>This symbol is the offset where the {@link com.telretra.R.attr#tipPaddingTop}
		  attribute's value can be found in the {@link #Palette} array.
	*/
		public static final int Palette_tipPaddingTop = 8;

		/**
		  <p>This symbol is the offset where the {@link com.telretra.R.attr#tipWidth}
		  attribute's value can be found in the {@link #Palette} array.
	*/
		public static final int Palette_tipWidth = 3;

		/** Attributes that can be used with a Switch.
			       @see #Switch_thumb
			       @see #Switch_thumbHeight
			       @see #Switch_thumbWidth
			     */
		public static final int[] Switch = {
			0x7f010004, 0x7f010005, 0x7f010006
		};

		/**
		  <p>This symbol is the offset where the {@link com.telretra.R.attr#thumb}
		  attribute's value can be found in the {@link #Switch} array.
	*/
		public static final int Switch_thumb = 0;

		/**
		  <p>This symbol is the offset where the {@link com.telretra.R.attr#thumbHeight}
		  attribute's value can be found in the {@link #Switch} array.
	*/
		public static final int Switch_thumbHeight = 2;

		/**
		  <p>This symbol is the offset where the {@link com.telretra.R.attr#thumbWidth}
		  attribute's value can be found in the {@link #Switch} array.
	*/
		public static final int Switch_thumbWidth = 1;
	}
}
