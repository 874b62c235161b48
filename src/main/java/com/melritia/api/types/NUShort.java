package com.melritia.api.types;

/**
 * Holds a .NET ushort value. An int keeps the whole unsigned range.
 */
public class NUShort {

    private Integer value;

    public NUShort(int value) {
        this.value = value;
    }

    public Integer getIntegerValue() {
        return value;
    }
}
