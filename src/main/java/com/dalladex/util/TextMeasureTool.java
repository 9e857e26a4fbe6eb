/*
 * Chooses the largest text size at which a string fits a box, and how many characters go on each
 * line. A size is derived from the box height for a given line count. fitText() then breaks the
 * text greedily with Paint.breakText to test that size. getMostFitTextLayout tries one line first,
 * then the maximum count, then binary searches between them for the fewest lines that fit.
 */
package com.dalladex.util;

import android.graphics.Paint;
import android.graphics.Point;

public class TextMeasureTool {
    /*
     * text 要分行，一行一行的输入 textSize 文字大小 Paint paint 用以计算的paint lineWidth 行宽 int lines 行数
     * lined 每行中字符数 如果是0，就代表这行没有字符
     */
    private static boolean fitText(String text, float textSize, Paint paint, float lineWidth, int lines, int[] lined) {
        // Cleared first so that lines after the text ends read as 0.
        for (int i = 0; i < lined.length; i++) {
            lined[i] = 0;
        }
        if (text == null || text.length() == 0) {
            return true;
        }
        paint.setTextSize(textSize);
        char[] str = text.toCharArray();
        int start = 0;
        int len;
        for (int i = 0; i < lines; i++) {
            len = str.length - start;
            // breakText counts how many chars from start fit in lineWidth at the current size.
            lined[i] = paint.breakText(str, start, len, lineWidth, null);
            // All remaining chars fit on this line, so the text fits in the given lines.
            if (lined[i] >= len) {
                return true;
            }
            start += lined[i];
        }
        return false;
    }

    /*
     * String text 准备分行的text Point textArea 文字区域大小 Paint paint 用以计算字宽的paint int
     * minLinePadding 最小行距 int maxLines 最大行数 int[] layout 每行中字符数
     * 返回值为计算得到的文字大小
     */
    public static float getMostFitTextLayout(String text, Point textArea, Paint paint, int minLinePadding,
            int maxLines, int[] layout) {
        if (textArea == null || textArea.x <= 0 || textArea.y <= 0) {
            throw new IllegalArgumentException("invalid text area");
        }
        if (paint == null) {
            throw new IllegalArgumentException("paint must not be null");
        }
        if (maxLines < 1) {
            throw new IllegalArgumentException("invalid max line");
        }
        if (layout == null || layout.length < maxLines) {
            throw new IllegalArgumentException("layout.length must >= maxLines");
        }

        if (minLinePadding < 0) {
            minLinePadding = 0;
        }

        // 首先测试一行的文字大小
        float textSizeMax = getTextHeight(textArea.y, 1, minLinePadding);
        // One line gives the largest size, since the whole height goes to a single line.
        if (fitText(text, textSizeMax, paint, textArea.x, 1, layout)) {
            return textSizeMax;
        }

        // 测试最大行数的文字大小
        textSizeMax = getTextHeight(textArea.y, maxLines, minLinePadding);
        // If even maxLines fails, the method returns that size with the layout fitText left
        // behind, a partial fit.
        if (fitText(text, textSizeMax, paint, textArea.x, maxLines, layout)) {
            int start = 1;
            int end = maxLines;

            int line = (start + end) / 2;

            while (line != start) {
                float lineMax = getTextHeight(textArea.y, line, minLinePadding);
                if (fitText(text, lineMax, paint, textArea.x, line, layout)) {
                    end = line;
                } else {
                    start = line;
                }
                line = (start + end) / 2;
            }

            // The probes overwrote layout, so it is recomputed for the chosen count.
            line = end;
            textSizeMax = getTextHeight(textArea.y, line, minLinePadding);
            fitText(text, textSizeMax, paint, textArea.x, line, layout);
        }

        return textSizeMax;
    }

    private static float getTextHeight(int totalHeight, int lines, int padding) {
        // Integer division truncates, so height 100, 3 lines and padding 5 give (100 - 10) / 3 =
        // 30.
        return (totalHeight - (lines - 1) * padding) / lines;
    }
}
