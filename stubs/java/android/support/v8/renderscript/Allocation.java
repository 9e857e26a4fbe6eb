/*
 * Stand-in for the support library's RenderScript Allocation: a copy of a bitmap's ARGB pixels
 * that a script reads or writes, copied back into a bitmap with copyTo.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

	final int mWidth;
	final int mHeight;
	final int[] mPixels;

	private Allocation(int width, int height) {
		mWidth = width;
		mHeight = height;
		mPixels = new int[width * height];
	}

	public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
		rs.validate();
		Allocation a = new Allocation(b.getWidth(), b.getHeight());
		b.getPixels(a.mPixels, 0, a.mWidth, 0, 0, a.mWidth, a.mHeight);
		return a;
	}

	public void copyTo(Bitmap b) {
		b.setPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
	}
}
