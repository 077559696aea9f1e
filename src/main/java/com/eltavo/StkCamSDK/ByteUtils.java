/*
 * Decodes big-endian values at an offset: readInt takes four bytes, readShort two, so bytes 01 02
 * give 258.
 */
package com.eltavo.StkCamSDK;

public final class ByteUtils {
    public static final int readInt(byte[] data, int offset) {
        // bigendian
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    public static final short readShort(byte[] data, int offset) {
        return (short)((data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF));
    }
}
