package com.elbeto.smartlock.until;

/**
 * Frame checksum: the sum of the unsigned bytes, kept to 16 bits.
 */
public class ChecksumUtil {

    public static int calculate(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) {
            sum += b & 0xFF;
        }
        return sum & 0xFFFF;
    }
}
