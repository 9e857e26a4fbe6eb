/*
 * Stand-in for the support library's RenderScript context (no registry serves it, and its native
 * libraries cannot run on the JVM): a plain object that the allocations and the blur script are
 * created from. Only the members that DallaDex calls.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

	private boolean mDestroyed;

	private RenderScript() {
	}

	public static RenderScript create(Context context) {
		return new RenderScript();
	}

	public void destroy() {
		mDestroyed = true;
	}

	void validate() {
		if (mDestroyed) {
			throw new IllegalStateException("RenderScript has been destroyed");
		}
	}
}
