/*
 * Thin wrapper over java.util.Base64's basic encoder and decoder, which use the standard alphabet
 * with padding and no line breaks.
 */
package com.jalteza.infrastructure.identifier;

/**
 * Base64 text for identifiers and other binary values.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text);
    }

    /**
     * Decodes the whole text just to test it. Null, or anything the decoder rejects, such as
     * whitespace or other characters outside the alphabet, gives false.
     */
    public static boolean isValidEncoding(String text) {
        if (text == null) {
            return false;
        }
        try {
            decode(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
