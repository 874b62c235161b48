package com.melritia.api;

/**
 * Receives a .NET event with its arguments.
 */
public interface INEventListener {

    void eventOccurred(Object[] eventArgs);
}
