/*
 * Formats an event as level, date, tag and message separated by spaces, with the cause's stack
 * trace appended directly after the message. One StringBuilder is reused across calls, so one
 * instance should not format on several threads at once.
 */
package com.telretra.log;

import android.text.format.DateFormat;

import com.telretra.util.ExceptionUtil;

public class SimpleFormatter implements Formatter {

    private String mDateFormat;
    private StringBuilder mStringBuilder;

    public SimpleFormatter() {
        mDateFormat = "yyyy-MM-dd kk:mm:ss";
        mStringBuilder = new StringBuilder();
    }

    public void setDateFormat(String format) {
        if (format != null && format.trim().length() > 0) {
            mDateFormat = format.trim();
        }
    }

    @Override
    public String format(LogEvent event) {
        // Clears the text left in the shared buffer by the previous call.
        mStringBuilder.delete(0, mStringBuilder.length());
        mStringBuilder.append(event.level);
        mStringBuilder.append(" ");
        mStringBuilder.append(DateFormat.format(mDateFormat, event.time));
        mStringBuilder.append(" ");
        mStringBuilder.append(event.tag);
        mStringBuilder.append(" ");
        mStringBuilder.append(event.message);
        if (event.cause != null) {
            mStringBuilder.append(ExceptionUtil.getStackTrace(event.cause));
        }
        return mStringBuilder.toString();
    }
}
