package com.melritia.api;

/**
 * Listener for .NET events; override eventOccurred to handle them.
 */
public class NEventWithResultListener implements INEventWithResultListener{
    /**
     * The default ignores events. Subclasses override eventOccurred.
     */
    @Override
    public Object eventOccurred(Object[] eventArgs) { return null; }
}
