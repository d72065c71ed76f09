/*
 * Linear byte searches: indexOf scans an array from a start position and returns the first match
 * or -1, and every contains and containsOne overload reduces to it. String overloads first encode
 * the string with the platform default charset, and char overloads cast each char to byte, keeping
 * only its low eight bits, so a char such as 0x141 matches byte 0x41.
 */
package com.weltetia.notificationicon.Utilities;

public class Search {


    /**
     * A negative pos throws ArrayIndexOutOfBoundsException on the first read; a pos at or past the
     * end returns -1.
     */
    public static int indexOf(byte[] data, byte b, int pos) {
        for (int i = pos; i < data.length; i++) {
            if (data[i] == b) {
                return i;
            }
        }

        return -1;
    }

    public static int indexOf(byte[] data, byte b) {
        return indexOf(data, b, 0);
    }

    public static boolean contains(String data, byte b) {
        return indexOf(data.getBytes(), b) != -1;
    }

    public static boolean contains(String data, char b) {
        return indexOf(data.getBytes(), (byte) b) != -1;
    }

    public static boolean contains(byte[] data, byte b) {
        return indexOf(data, b) != -1;
    }

    public static boolean contains(byte[] data, char b) {
        return indexOf(data, (byte) b) != -1;
    }

    /**
     * True as soon as any listed byte occurs; an empty list gives false.
     */
    public static boolean containsOne(String data, byte[] bytes) {
        boolean contains = false;

        for (byte el: bytes) {
            contains = indexOf(data.getBytes(), el) != -1;

            if (contains) break;
        }

        return contains;
    }

    public static boolean containsOne(String data, char[] bytes) {
        boolean contains = false;

        for (char el: bytes) {
            contains = indexOf(data.getBytes(), (byte) el) != -1;

            if (contains) break;
        }

        return contains;
    }

    public static boolean containsOne(byte[] data, byte[] bytes) {
        boolean contains = false;

        for (byte el: bytes) {
            contains = indexOf(data, el) != -1;

            if (contains) break;
        }

        return contains;
    }

    public static boolean containsOne(byte[] data, char[] bytes) {
        boolean contains = false;

        for (char el: bytes) {
            contains = indexOf(data, (byte) el) != -1;

            if (contains) break;
        }

        return contains;
    }

}
