package com.telretra.cache;

import com.telretra.util.BitmapUtil;

/**
 * A hint for decoding bitmap object to fit for display.
 */
public class DisplayHint {
    public static final int DISPLAY_MODE_FULL = 1;
    public static final int DISPLAY_MODE_CROP_CENTER = 2;

    public int displayWidth;
    public int displayHeight;

    /** 
     * display mode:
     *  - {@link #DISPLAY_MODE_FULL}, display full contents of image based on bigger edge;
     *  - {@link #DISPLAY_MODE_CROP_CENTER} to crop region.
     */
    public int displayMode;

    public static final int DISPLAY_POLICY_LOSSLESS = 1;
    public static final int DISPLAY_POLICY_NEAREST = 2;
    /** 
     * display policy stands for lossless or not while scale image.
     * it's valuable when scale rate less than 1.
     */
    public int displayPolicy;

    /** in optimization mode, only power-of-two sample sizes are evaluated */
    public boolean optimize;

    /**
     * Compute sample size for bitmap decoding when scaling bitmap.
     * 
     * @param inputWidth
     *            width of original bitmap
     * @param inputHeight
     *            height of original bitmap
     * @return sample size
     */
    public int computeSampleSize(int inputWidth, int inputHeight) {
        float scaleRate = 1;
        // Any mode other than crop-center, including an unset 0, is treated as full display.
        if (displayMode != DISPLAY_MODE_CROP_CENTER) {
            // display origin/full contents of image
            scaleRate = BitmapUtil.findScaleRate(displayWidth, displayHeight, inputWidth, inputHeight, false);
        } else {
            // clip inner region before scaling: scale so that the image covers the display
            scaleRate = BitmapUtil.findScaleRate(displayWidth, displayHeight, inputWidth, inputHeight, true);
        }
        return getSampleSizeByScale(scaleRate, displayPolicy, optimize);
    }

    /**
     * compute sample size in terms of scale
     * 
     * @param scale
     *            <b>larger edge</b> should be matched
     * @param policy
     * @param optimize
     * @return sample size
     */
    private int getSampleSizeByScale(float scale, int policy, boolean optimize) {
        int size;
        // No downsampling when the scale is invalid or an enlargement.
        if (scale <= 0 || scale >= 1) {
            size = 1;
        } else {
            if (optimize) {
                int prev = 1, next = 1;
                // The desired reduction factor, e.g. scale 0.3 gives about 3.33.
                float factor = 1 / scale;
                // Finds the smallest power of two not below the factor, e.g. 3.33 gives next 4.
                while (next < factor) {
                    prev = next;
                    next <<= 1;
                }
                if (next > 1) {
                    // prev becomes the power of two just below next, e.g. 2.
                    prev = next / 2;
                }
                size = next;
                if (size != 1) {
                    if (policy == DISPLAY_POLICY_LOSSLESS) {
                        // Lossless takes the smaller sample so the decoded image is never below
                        // the display size.
                        size = prev;
                    } else if (policy == DISPLAY_POLICY_NEAREST) {
                        // Nearest picks the closer power, e.g. for 3.33 |4-3.33|=0.67 against
                        // |2-3.33|=1.33 gives 4.
                        if (Math.abs(size - factor) > Math.abs(prev - factor)) {
                            size = prev;
                        }
                    }
                }
            } else {
                if (policy == DISPLAY_POLICY_LOSSLESS) {
                    // Floor keeps the output at least as large as needed, e.g. 1/0.3 gives 3.
                    size = (int) Math.floor(1 / scale);
                } else {
                    // Any other policy rounds, e.g. 1/0.4 = 2.5 gives 3.
                    size = Math.round(1 / scale);
                }
            }
        }
        return size;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DisplayHint[displayWidth:").append(displayWidth)
                .append(", displayHeight:").append(displayHeight)
                .append(", displayMode:").append(displayMode)
                .append(", displayPolicy:").append(displayPolicy)
                .append(", optimize:").append(optimize)
                .append("]");
        return sb.toString();
    }

}
