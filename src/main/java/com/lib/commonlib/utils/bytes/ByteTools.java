/*
 * Turns byte arrays into hex text.
 */
package com.lib.commonlib.utils.bytes;

public class ByteTools {

    /**
     * Two lower-case hex digits per byte, no separators.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops the sign extension: the byte -1 gives 15 for both
            // nibbles, so it prints "ff".
            builder.append(Character.forDigit((b >> 4) & 0xF, 16));
            builder.append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }
}
