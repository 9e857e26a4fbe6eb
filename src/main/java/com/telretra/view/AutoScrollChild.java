package com.telretra.view;

/**
 * Child scroll listener interface should be implemented by children of AutoScrollView
 * to get notified about the scroll state change
 */
public interface AutoScrollChild {
    /**
     * Notify the child that it's parent has scrolled.
     *
     * @param l scroll x
     * @param t scroll y
     * @param oldl old x
     * @param oldt old y
     */
    public void onParentScrolled(int l,  int t, int oldl, int oldt);
}
