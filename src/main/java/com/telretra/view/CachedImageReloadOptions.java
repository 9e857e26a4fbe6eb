/*
 * Holds two reload thresholds; a value of zero or below turns that kind of reload off.
 */
package com.telretra.view;

public class CachedImageReloadOptions {

	public float minificationTrigger;
	public float magnificationTrigger;

	public boolean isMagnificationReloadEnabled() {
		return magnificationTrigger > 0f;
	}

	public boolean isMinificationReloadEnabled() {
		return minificationTrigger > 0f;
	}

}
