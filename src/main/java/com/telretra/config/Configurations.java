/*
 * Holds a global debug switch that is set to true when the class loads.
 */
package com.telretra.config;

public class Configurations {

    public static boolean DEBUG;

    static {
        DEBUG = true;
    }
}
