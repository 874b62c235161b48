package com.melritia.api;

/**
 * Receives a .NET event with its arguments; the returned value goes back to the event.
 */
public interface INEventWithResultListener {

    Object eventOccurred(Object[] eventArgs);
}
