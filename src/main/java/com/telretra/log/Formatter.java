/*
 * Turns one log event into the line of text an appender writes.
 */
package com.telretra.log;

public interface Formatter {

    public String format(LogEvent event);
}
