/*
 * Converts between java.util.UUID and 16-byte arrays, and generates random UUIDs as such arrays.
 * The first three UUID fields are stored byte-reversed (little-endian GUID layout) while the last
 * eight bytes stay big-endian, so UUIDtoByteArray and ByteArrayToUUID undo each other.
 */
package com.bosch.app_toolkit.utils;

public class UUID
{
    public static byte[] generateUUID()
    {
        return UUIDtoByteArray( java.util.UUID.randomUUID() );
    }

    public static byte[] UUIDtoByteArray( final java.util.UUID uuid )
    {
        final long hi = uuid.getMostSignificantBits();
        final long lo = uuid.getLeastSignificantBits();

        final byte[] bytes = new byte[ 16 ];
        for ( int i = 0; i < 8; ++i  )
        {
            // Byte 0 takes bits 63..56 of hi and byte 7 bits 7..0, giving big-endian order.
            bytes[i] = (byte) ( hi >>> ( 8 * ( 7 - i ) ) );
        }
        for ( int i = 8; i < 16; ++i )
        {
            // Here 7 - i is negative, but Java uses only the low six bits of a long shift count: i
            // = 8 gives -8, used as 56, and i = 15 gives -64, used as 0. So lo is also written
            // big-endian.
            bytes[i] = (byte) ( lo >>> ( 8 * ( 7 - i ) ) );
        }

        // swap the first three fields into little-endian (GUID) byte order
        byte tmp;
        // Example: 00112233-4455-6677-8899-aabbccddeeff becomes 33 22 11 00 55 44 77 66 88 99 aa
        // bb cc dd ee ff.
        tmp = bytes[0];
        bytes[0] = bytes[3];
        bytes[3] = tmp;
        tmp = bytes[1];
        bytes[1] = bytes[2];
        bytes[2] = tmp;
        tmp = bytes[4];
        bytes[4] = bytes[5];
        bytes[5] = tmp;
        tmp = bytes[6];
        bytes[6] = bytes[7];
        bytes[7] = tmp;

        return bytes;
    }

    public static java.util.UUID ByteArrayToUUID( byte[] bytes )
    {
        // swap the first three fields back from little-endian (GUID) byte order
        byte tmp;
        // Swaps in place, so the caller's array is changed; it must hold at least 16 bytes.
        tmp = bytes[0];
        bytes[0] = bytes[3];
        bytes[3] = tmp;
        tmp = bytes[1];
        bytes[1] = bytes[2];
        bytes[2] = tmp;
        tmp = bytes[4];
        bytes[4] = bytes[5];
        bytes[5] = tmp;
        tmp = bytes[6];
        bytes[6] = bytes[7];
        bytes[7] = tmp;

        long hi = 0;
        for ( int i = 0; i < 8; ++i  )
            hi = ( hi << 8 ) | ( bytes[i] & 0xFF );

        long lo = 0;
        for ( int i = 8; i < 16; ++i )
            lo = ( lo << 8 ) | ( bytes[i] & 0xFF );

        return new java.util.UUID( hi, lo );
    }
}
