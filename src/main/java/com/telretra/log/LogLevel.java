/*
 * Orders log severities by an integer value from 1 (TRACE) to 6 (FATAL). Appenders and the manager
 * compare these values, so a level passes a threshold when its value is equal or higher.
 */
package com.telretra.log;

public enum LogLevel {

    TRACE(1),
    DEBUG(2),
    INFO(3),
    WARN(4),
    ERROR(5),
    FATAL(6);

    private int value;

    private LogLevel(int value) {
        this.value = value;
    }

    public static LogLevel fromValue(int value) {
        switch (value) {
            case 1:
                return TRACE;
            case 2:
                return DEBUG;
            case 3:
                return INFO;
            case 4:
                return WARN;
            case 5:
                return ERROR;
            case 6:
                return FATAL;
            default:
                // Values outside 1 to 6 throw, so a bad level stored in preferences makes manager
                // construction fail.
                throw new IllegalArgumentException("invalid value for LogLevel");
        }
    }

    public int getValue() {
        return value;
    }

    public static LogLevel getDefaultLevel() {
        return INFO;
    }

    /**
     * Returns the level's name, which becomes the first word of each SimpleFormatter line.
     */
    @Override
    public String toString() {
        String name = "";
        switch (value) {
            case 1: name = "TRACE"; break;
            case 2: name = "DEBUG"; break;
            case 3: name = "INFO"; break;
            case 4: name = "WARN"; break;
            case 5: name = "ERROR"; break;
            case 6: name = "FATAL"; break;
        }
        return name;
    }
}
