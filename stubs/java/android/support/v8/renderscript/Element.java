/*
 * Stand-in for the support library's RenderScript Element: only U8_4, the four-byte pixel that
 * ARGB_8888 bitmaps hold, which is what DallaDex blurs.
 */
package android.support.v8.renderscript;

public class Element {

	private Element() {
	}

	public static Element U8_4(RenderScript rs) {
		rs.validate();
		return new Element();
	}
}
