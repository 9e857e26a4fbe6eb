package com.telretra.util;

/**
 * Packs two ints into one long (x in the high 32 bits, y in the low 32 bits) and back, so that
 * pack(unpackX(v), unpackY(v)) == v for any long.
 */
public class BitsPacker
{
    public static final long pack( int x, int y )
    {
        // Masking y stops its sign extension from overwriting x: pack(1, -1) is
        // 0x00000001FFFFFFFF.
        return ( (long) x << 32 ) | ( y & 0xFFFFFFFFL );
    }

    public static final int unpackX( long value )
    {
        // The unsigned shift keeps the high 32 bits as they were, sign included once cast to int.
        return (int) ( value >>> 32 );
    }

    public static final int unpackY( long value )
    {
        return (int) value;
    }
}
