/*
 * Names three environments, each holding a fixed integer code 1–3.
 */
package com.telretra;

public enum Environment {
	DEVELOP(1), TEST(2), PRODUCT(3);

	private int mValue;
	private Environment(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
