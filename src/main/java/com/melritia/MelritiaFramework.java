package com.melritia;

/**
 * .NET Framework versions the gateway can load. The constant name is part of the native resource
 * names, for example sjc64.melritia.v35.
 */
public enum MelritiaFramework {
    v35,
    v40,
    v45
}
