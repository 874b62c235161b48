/*
 * Bundles an event name, its source identifier and a parameter array, all set once by the
 * constructor and only read through getters.
 */
package com.melritia.internal;

public class EventMessage {
	private String eventName;
	private String sourceOid;
	private Object[] parameters;

	public EventMessage(String eventName, String sourceOid, Object[] parameters) {
		this.eventName = eventName;
		this.sourceOid = sourceOid;
		this.parameters = parameters;
	}

	public String getEventName() {
		return eventName;
	}

	public String getSourceOid() {
		return sourceOid;
	}

	/**
	 * Returns the stored array itself, not a copy, so callers share its elements.
	 */
	public Object[] getParameters() {
		return parameters;
	}
}
