package com.dalladex.edit;

/**
 * Video effects; the value is the effect flag handed to the engine, 0 for no effect.
 */
public enum EffectType {
	/**
	 * The only entry; its 0 is the no-effect flag.
	 */
	NONE(0);

	private int mValue;

	EffectType(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
