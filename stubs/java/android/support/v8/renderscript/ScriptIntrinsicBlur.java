/*
 * Stand-in for the support library's ScriptIntrinsicBlur: a Gaussian blur of each ARGB channel of
 * the input allocation at the set radius (0 < radius <= 25, as the real intrinsic takes), done in
 * two separable passes, written into the output allocation.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

	private float mRadius = 5f;
	private Allocation mInput;

	private ScriptIntrinsicBlur() {
	}

	public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
		rs.validate();
		return new ScriptIntrinsicBlur();
	}

	public void setRadius(float radius) {
		if (radius <= 0 || radius > 25) {
			// Throws IllegalArgumentException; the support library throws
			// RSIllegalArgumentException, which is not an IllegalArgumentException.
			throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
		}
		mRadius = radius;
	}

	public void setInput(Allocation ain) {
		mInput = ain;
	}

	public void forEach(Allocation aout) {
		Allocation in = mInput;
		if (in.mWidth != aout.mWidth || in.mHeight != aout.mHeight) {
			throw new IllegalArgumentException("Input and output sizes differ");
		}
		float[] kernel = kernel(mRadius);
		int[] tmp = new int[in.mPixels.length];
		pass(in.mPixels, tmp, in.mWidth, in.mHeight, kernel, 1, in.mWidth);
		pass(tmp, aout.mPixels, in.mHeight, in.mWidth, kernel, in.mWidth, 1);
	}

	private static float[] kernel(float radius) {
		int r = (int) Math.ceil(radius);
		float sigma = 0.4f * radius + 0.6f;
		float[] k = new float[2 * r + 1];
		float sum = 0;
		for (int i = -r; i <= r; i++) {
			k[i + r] = (float) Math.exp(-(i * i) / (2f * sigma * sigma));
			sum += k[i + r];
		}
		for (int i = 0; i < k.length; i++) {
			k[i] /= sum;
		}
		return k;
	}

	/**
	 * Blurs lines of length len along step; count lines, the next one lineStep further on. Edge
	 * pixels repeat past the border.
	 */
	private static void pass(int[] src, int[] dst, int len, int count, float[] k, int step, int lineStep) {
		int r = k.length / 2;
		for (int line = 0; line < count; line++) {
			int base = line * lineStep;
			for (int i = 0; i < len; i++) {
				float a = 0, red = 0, g = 0, b = 0;
				for (int j = -r; j <= r; j++) {
					int p = src[base + Math.min(len - 1, Math.max(0, i + j)) * step];
					float w = k[j + r];
					a += w * (p >>> 24);
					red += w * ((p >> 16) & 0xff);
					g += w * ((p >> 8) & 0xff);
					b += w * (p & 0xff);
				}
				dst[base + i * step] = (Math.round(a) << 24) | (Math.round(red) << 16)
						| (Math.round(g) << 8) | Math.round(b);
			}
		}
	}
}
