package com.telretra.view;

/**
 * Provide view's fixed aspect ratio support.
 */
public interface AspectRatioSupport {
    /**
     * Set view's aspect ratio. If the view does not have a defined size, this will
     * force view to measure it's width and height to satisfy given aspect ratio.
     * If view has width or height specified in layout, only the other size will
     * be measured to satisfy given aspect ratio. If view's width and height both
     * were specified in layout file, or both were calculated by parent layout,
     * aspect ratio definition will be ignored.
     * <p/>
     * The aspect ratio is a existing proportional relationship between width and height,
     * can be calculated by actual width divide by actual height.
     *
     * @param width width part of the aspect ratio
     * @param height height part of the aspect ratio
     */
    public void setAspectRatio(int width, int height);

    /**
     * Check if the view has a fixed aspect ratio.
     *
     * @return true if the aspect ratio is defined, otherwise return false
     */
    public boolean hasAspectRatio();

    /**
     * Remove view's aspect ratio definition.
     */
    public void removeAspectRatio();
}
