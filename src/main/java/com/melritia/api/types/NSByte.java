package com.melritia.api.types;

/**
 * Holds a .NET sbyte value.
 */
public class NSByte {

    private Byte value;

    public NSByte(byte value) {
        this.value = value;
    }

    public Byte getByteValue() {
        return value;
    }
}
