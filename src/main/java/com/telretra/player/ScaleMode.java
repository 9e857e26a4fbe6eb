package com.telretra.player;

/**
 * The three modes only name how the video is fitted; the layout that applies them lives outside
 * this enum.
 */
public enum ScaleMode {
	/**
	 * fit player
	 */
	FIT,
	/**
	 * arrange video center
	 */
	CROP,
	/**
	 * stretch or compress the video height to fit player
	 */
	STRETCH;
}
