/*
 * Reports a type tag that did not match what the reader expected, with the codes shown in
 * hexadecimal. Example: expected 10 and actual 255 give "Expected 0xa but found 0xff". The range
 * form gives "Expected 0xa..0x14 but found 0xff".
 */
package com.jalteza.infrastructure.marshal;

public class UnexpectedTypeException extends UnmarshalException {
    public UnexpectedTypeException(int expectedType, int actualType) {
        super("Expected 0x" + Integer.toHexString(expectedType) + " but found 0x" + Integer.toHexString(actualType));
    }

    public UnexpectedTypeException(int minExpectedType, int maxExpectedType, int actualType) {
        super("Expected 0x" + Integer.toHexString(minExpectedType) + ".." + "0x" + Integer.toHexString(maxExpectedType) +
            " but found 0x" + Integer.toHexString(actualType));
    }
}
