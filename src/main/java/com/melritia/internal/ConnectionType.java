package com.melritia.internal;

/**
 * Transport between the Java side and the .NET engine.
 */
public enum ConnectionType {
    JNI
}
