/*
 * String helpers: blank checks, seconds formatted as mm:ss, and byte counts in a chosen unit cut
 * to some decimals.
 */
package com.telretra.util;

public class StringUtil
{
    public static final boolean isEmpty( String s )
    {
        return ( ( s == null ) || ( s.trim().length() == 0 ) );
    }
    
    public static final String formatTime( int t )
    {
        int min = t / 60;
        int sec = t % 60;
        // e.g. 125 gives "02:05"; minutes are not capped, so 6000 gives "100:00".
        return ( min > 9 ? "" : "0" ) + min + ":" + ( sec > 9 ? "" : "0" ) + sec;
    }
    
    public static final float getSize( long byteSize, SizeUnit unit, int dec )
    {
    	if ( byteSize < 0 )
    		return 0;
    	
    	float s = byteSize;
    	if ( SizeUnit.KILOBYTE == unit )
    	{
    		s = s / 1024;
    	}
    	if ( SizeUnit.MEGABYTE == unit )
    		s = s / ( 1024 * 1024 );
    	if ( SizeUnit.GIGABYTE == unit )
    		s = s / ( 1024 * 1024 * 1024 );

    	// Truncates rather than rounds: 1536 bytes in KILOBYTE with dec 1 gives 1.5, then 15, then
    	// 1.5 again; a dec of zero or less keeps only the integer part.
    	int multiplier = dec > 0 ? 10 : 1;
    	for ( int i = 1; i < dec; i ++ )
    		multiplier *= 10;
    	
    	// The int cast overflows if multiplier * s exceeds Integer.MAX_VALUE.
    	int i = (int) ( multiplier * s );
    	
    	return (float) i / multiplier;
    }
}
