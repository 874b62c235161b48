package com.melritia.api;

/**
 * Listener for .NET events; override eventOccurred to handle them.
 */
public class NEventListener implements INEventListener {
	/**
	 * The default ignores events. Subclasses override eventOccurred.
	 */
	@Override
	public void eventOccurred(Object[] eventArgs) {}
}
