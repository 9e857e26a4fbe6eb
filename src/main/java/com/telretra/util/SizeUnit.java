/*
 * Units that StringUtil.getSize divides a byte count by, in powers of 1024.
 */
package com.telretra.util;

public enum SizeUnit
{
    BYTE, 
    KILOBYTE, 
    MEGABYTE,
    GIGABYTE;
}
