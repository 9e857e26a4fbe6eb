/*
 * Blurs a 200×20 image whose left half is black and whose right half is white, writing into a
 * second bitmap. Pixels far from the edge at x=100 keep their colour, and one near it mixes. The
 * input stays unchanged.
 */
package com.dalladex.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dalladex.DallaDexTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EffectProcessorTest extends DallaDexTest {

	@Test
	public void blurWritesABlurredCopyIntoTheOutput() {
		Bitmap in = Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 20; y++) {
				in.setPixel(x, y, x < 100 ? Color.BLACK : Color.WHITE);
			}
		}
		Bitmap out = Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888);
		// init comes before blur and destroy after it.
		EffectProcessor.init(app);
		EffectProcessor.blur(in, out);
		EffectProcessor.destroy();

		// far from the edge nothing changes; near it black and white mix
		assertEquals(Color.BLACK, out.getPixel(10, 10));
		assertEquals(Color.WHITE, out.getPixel(190, 10));
		// x=95 lies five pixels into the black side, so blur pulls its red channel up. The test
		// requires it to stay strictly between 20 and 128.
		int nearEdge = Color.red(out.getPixel(95, 10));
		assertTrue("at the edge " + nearEdge, nearEdge > 20 && nearEdge < 128);
		// The input's own pixel is still black, so blur wrote only into the output.
		assertEquals(Color.BLACK, in.getPixel(95, 10));
	}
}
