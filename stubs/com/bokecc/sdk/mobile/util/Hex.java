// Stand-in for the CC-video SDK's hex helper (lower-case hex of bytes).
package com.bokecc.sdk.mobile.util;

public class Hex {

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
