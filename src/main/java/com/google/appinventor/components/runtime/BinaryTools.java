/*
 * Converts between byte arrays and lists of numbers 0..255, in both directions.
 */
package com.google.appinventor.components.runtime;

import com.google.appinventor.components.runtime.util.YailList;

import java.util.ArrayList;
import java.util.List;

/** Byte lists as the blocks see them: numbers 0..255. */
final class BinaryTools {
    private BinaryTools() {
    }

    /** The bytes as numbers 0..255. */
    static List<Integer> toList(byte[] bytes) {
        List<Integer> list = new ArrayList<>(bytes.length);
        for (byte b : bytes) {
            // Masking with 0xFF makes bytes unsigned, so the byte -1 becomes 255.
            list.add(b & 0xFF);
        }
        return list;
    }

    /** The numbers (0..255, negatives as two's complement) as bytes. */
    static byte[] parseBytes(YailList list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            Object item = list.getObject(i);
            double value;
            try {
                // Text items are parsed as numbers, so "12" and " 12 " both work; unparseable text
                // is reported with its 1-based position.
                value = item instanceof Number ? ((Number) item).doubleValue()
                        : Double.parseDouble(String.valueOf(item).trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("第 " + (i + 1) + " 项不是数字：" + item);
            }
            // Fractions and NaN fail the rint test, and values outside -128..255 are rejected, so
            // 1.5 or 256 throws.
            if (value != Math.rint(value) || value < -128 || value > 255) {
                throw new IllegalArgumentException("第 " + (i + 1) + " 项不是 0~255 的字节：" + item);
            }
            // 200 is stored as byte -56, and toList turns it back into 200; -1 is stored as 0xFF
            // and comes back as 255.
            bytes[i] = (byte) (int) value;
        }
        return bytes;
    }
}
