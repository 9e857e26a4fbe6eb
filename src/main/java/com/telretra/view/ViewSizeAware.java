/*
 * Lets a component switch view-size awareness on or off and report it.
 */
package com.telretra.view;

public interface ViewSizeAware {
	
	void setViewSizeAwareEnabled(boolean enable);
	boolean isViewSizeAwareEnabled();
}
