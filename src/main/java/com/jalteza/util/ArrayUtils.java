package com.jalteza.util;

import java.util.List;

/**
 * Small helpers for lists and arrays.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * The first element of a list, or null when the list is empty.
     */
    public static Object getFirst(List list) {
        return list.isEmpty() ? null : list.get(0);
    }

    public static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuffer buffer = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            buffer.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
            buffer.append(Character.forDigit(bytes[i] & 0xF, 16));
        }
        return buffer.toString();
    }
}
