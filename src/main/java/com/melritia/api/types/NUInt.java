package com.melritia.api.types;

/**
 * Holds a .NET uint value. A long keeps the whole unsigned range.
 */
public class NUInt {

    private Long value;

    public NUInt(long value) {
        this.value = value;
    }

    public Long getLongValue() {
        return value;
    }
}
