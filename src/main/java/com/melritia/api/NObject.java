/*
 * Acts as a handle to a remote object identified by a string oid, forwarding field, index, method
 * and generic-method calls to an IGateway and keeping per-oid event listeners in two static maps.
 * Each constructor registers empty listener tables for the oid. addEventListener fills those
 * tables and asks the gateway to subscribe, and the static raiseEvent and raiseEventWithResult
 * methods look listeners up by oid to deliver events. finalize releases the remote object,
 * immediately or delayed according to the flag captured at construction, and then drops the oid's
 * tables.
 */
package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.generics.NGenericMethod;
import com.melritia.internal.IGateway;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NObject {

    private static ILogger log = new Logger(NObject.class);
    private String oid;
    /**
     * Captured once at construction; finalize reads it to choose between delayDisposeObject and
     * disposeObject.
     */
    private Boolean delayDispose = false;
    private IGateway gatewayManager;
    /**
     * Keyed by oid, then by event name. Each constructor adds an entry and finalize removes it.
     * The static raise methods read from these. Handles are made on any thread, finalized on the
     * finalizer's and events raised on the engine's, so these maps and the listener lists are
     * concurrent ones.
     */
    private static Map<String, HashMap<String, List<INEventListener>>> actionsListeners = new ConcurrentHashMap<>();
    private static Map<String, HashMap<String, List<INEventWithResultListener>>> actionsWithResultListeners = new ConcurrentHashMap<>();

    /**
     * True from construction until finalize removes the entries, whether or not any listener was
     * ever added, and still true after releaseEventsSubscriptions because that keeps the keys.
     */
    public static boolean hasEvents(String oid) {
        return actionsListeners.containsKey(oid) || actionsWithResultListeners.containsKey(oid);
    }

    public String getOid() {
        return oid;
    }

    /**
     * Wraps an oid that already exists on the gateway side; the dispose mode comes from whether
     * construction runs inside a DelayGcContext.
     */
    public NObject(IGateway gatewayManager, String oid) {
        // put replaces any tables already held for the same oid, so listeners added through an
        // earlier handle with this oid are dropped.
        actionsListeners.put(oid, new HashMap<>());
        actionsWithResultListeners.put(oid, new HashMap<>());
        delayDispose = DelayGcContext.getIsInContext();
        this.oid = oid;
        this.gatewayManager = gatewayManager;
    }

    /**
     * Same as above, but the caller sets the dispose mode directly instead of it being read from
     * DelayGcContext.
     */
    public NObject(IGateway gatewayManager, String oid, Boolean delayDispose) {
        actionsListeners.put(oid, new HashMap<>());
        actionsWithResultListeners.put(oid, new HashMap<>());
        this.delayDispose = delayDispose;
        this.oid = oid;
        this.gatewayManager = gatewayManager;
    }

    /**
     * Creates a new remote instance: the type is looked up by full name and its integer oid is
     * passed to createInstanceInternal with null parameters, and the returned string oid is
     * registered afterwards, so nothing is registered if lookup or creation throws.
     */
    protected NObject(String fullTypeName) throws MelritiaException {
        delayDispose = DelayGcContext.getIsInContext();
        gatewayManager = Melritia.getGateway();
        NType dnt = Melritia.getType(fullTypeName);
        oid = gatewayManager.createInstanceInternal(null, dnt.getOid());
        actionsListeners.put(oid, new HashMap<>());
        actionsWithResultListeners.put(oid, new HashMap<>());
    }

    /**
     * Same sequence, with the constructor arguments passed through to the gateway.
     */
    protected NObject(String fullTypeName, Object... parameters) throws MelritiaException {
        delayDispose = DelayGcContext.getIsInContext();
        gatewayManager = Melritia.getGateway();
        NType dnt = Melritia.getType(fullTypeName);
        oid = gatewayManager.createInstanceInternal(parameters, dnt.getOid());
        actionsListeners.put(oid, new HashMap<>());
        actionsWithResultListeners.put(oid, new HashMap<>());
    }

    /**
     * The cast to T is unchecked, so a value of the wrong type fails with ClassCastException where
     * the caller assigns it, not inside this method.
     */
    public <T> T get(String fieldName) throws MelritiaException {
        T result = null;
        // The finally clause runs releaseUsage even when the gateway call throws, so every
        // reportUsageInstance is paired with a release.
        try {
            reportUsageInstance();
            result = (T) gatewayManager.getFieldValueWiredCall(fieldName, oid);
        } finally {
            releaseUsage();
        }
        return result;
    }

    /**
     * Like get, but the cast to NObject happens here, so a field that is not an NObject throws
     * ClassCastException inside this method.
     */
    public NObject getRef(String fieldName) throws MelritiaException {
        NObject result = null;
        try {
            reportUsageInstance();
            result = (NObject) gatewayManager.getFieldValueWiredCall(fieldName, oid);
        } finally {
            releaseUsage();
        }
        return result;
    }

    public <T> T getIndex(Object index) throws MelritiaException {
        T result = null;
        try {
            reportUsageInstance();
            result = (T) gatewayManager.getValueByIndexWiredCall(index, oid);
        } finally {
            releaseUsage();
        }
        return result;
    }

    /**
     * Returns this cast to the caller's subtype so that calls chain, as in h.setIndex(0,
     * a).setIndex(1, b).
     */
    public <T extends NObject> T setIndex(Object index, Object fieldValue) throws MelritiaException {
        try {
            reportUsageInstance();
            gatewayManager.setValueByIndex(index, fieldValue, oid);
        } finally {
            releaseUsage();
        }
        return (T) this;
    }

    /**
     * Reads through getValueByIndex rather than the wired-call variant that getIndex uses, and
     * casts the result to NObject.
     */
    public NObject getIndexRef(Object index) throws MelritiaException {
        NObject result = null;
        try {
            reportUsageInstance();
            result = (NObject) gatewayManager.getValueByIndex(index, oid);
        } finally {
            releaseUsage();
        }
        return result;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public NObject set(String fieldName, Object fieldValue) throws MelritiaException {
        try {
            reportUsageInstance();
            gatewayManager.setFieldValue(fieldName, fieldValue, oid);
        } finally {
            releaseUsage();
        }
        return this;
    }

    public <T> T invoke(String methodName) throws MelritiaException {
        T result = null;
        try {
            reportUsageInstance();
            result = (T) gatewayManager.invokeMethod(methodName, oid);
        } finally {
            releaseUsage();
        }
        return result;
    }

    public <T> T invoke(String methodName, Object... parameters) throws MelritiaException {
        T result = null;
        try {
            reportUsageInstance();
            result = (T) gatewayManager.invokeMethod(methodName, parameters, oid);
        } finally {
            releaseUsage();
        }
        return result;
    }

    /**
     * Binds the type arguments and this oid into an NGenericMethod; no remote call happens until
     * its invoke is called.
     */
    public NGenericMethod generic(NType... genericTypes) {
        NGenericMethod result = null;
        try {
            reportUsageInstance();
            result = new NGenericMethod(gatewayManager, oid, genericTypes);
        } finally {
            releaseUsage();
        }
        return result;
    }

    /**
     * Creates the event's listener list on first use, appends the listener and then asks the
     * gateway to subscribe with this handle on every call, repeats included. CopyOnWriteArrayList
     * keeps duplicates, so a listener added twice is notified twice.
     */
    public synchronized void addEventListener(String eventName, INEventListener eventListener) throws MelritiaException {
        log.Debug("Adding event listener for: " + eventName + " on oid: " + oid);

        HashMap<String, List<INEventListener>> listeners = actionsListeners.get(oid);
        if (!listeners.containsKey(eventName)) {
            log.Debug("No event listener added before, creating collection for oid: " + oid);
            listeners.put(eventName, new CopyOnWriteArrayList<>());
        }
        log.Debug("Added listener for oid: " + oid);
        listeners.get(eventName).add(eventListener);
        gatewayManager.subscribeInstanceEvent(eventName, oid, this);
    }

    /**
     * Same steps for listeners that return a value, using the with-result table and subscription.
     */
    public synchronized void addEventListener(String eventName, INEventWithResultListener eventListener) throws MelritiaException {
        HashMap<String, List<INEventWithResultListener>> listeners = actionsWithResultListeners.get(oid);
        if (!listeners.containsKey(eventName)) {
            listeners.put(eventName, new CopyOnWriteArrayList<>());
        }
        listeners.get(eventName).add(eventListener);
        gatewayManager.subscribeInstanceEventWithResult(eventName, oid, this);
    }

    /**
     * Removes only the first matching occurrence from the list; an unknown event name or listener
     * is ignored.
     */
    public synchronized void removeEventListener(String eventName, INEventListener eventListener) throws MelritiaException {
        log.Debug("Removing event listener for event: " + eventName + " for oid: " + oid);
        HashMap<String, List<INEventListener>> listeners = actionsListeners.get(oid);
        if (listeners.containsKey(eventName)) {
            listeners.get(eventName).remove(eventListener);
        }
    }

    /**
     * Throws if finalize has already removed this oid's table; otherwise removes the first
     * matching occurrence as above.
     */
    public synchronized void removeEventListener(String eventName, INEventWithResultListener eventListener) throws MelritiaException {
        if (!actionsWithResultListeners.containsKey(oid))
            throw new MelritiaException("Object handling event '" + eventName + "' has been disposed.");
        HashMap<String, List<INEventWithResultListener>> listeners = actionsWithResultListeners.get(oid);
        if (listeners.containsKey(eventName)) {
            listeners.get(eventName).remove(eventListener);
        }
    }

    private void reportUsageInstance() {
    }

    private void releaseUsage() {
    }


    private Boolean isInUse() {
        return false;
    }

    /**
     * Each listener registered for the oid and event runs in registration order on the calling
     * thread, and an event with no listeners does nothing. Iteration walks a snapshot of the
     * CopyOnWriteArrayList, so listeners added or removed during delivery do not change this pass.
     */
    public static void raiseEvent(String oid, String eventName, Object[] arguments) {
        HashMap<String, List<INEventListener>> listeners = actionsListeners.get(oid);
        if (listeners.containsKey(eventName)) {
            for (INEventListener eventListener : listeners.get(eventName)) {
                eventListener.eventOccurred(arguments);
            }
        }
    }

    /**
     * Every listener runs but only the last return value is kept: with two listeners returning 1
     * and then 2, the caller gets 2, and with no listeners it gets null.
     */
    public static Object raiseEventWithResult(String oid, String eventName, Object[] arguments) {
        HashMap<String, List<INEventWithResultListener>> listeners = actionsWithResultListeners.get(oid);
        Object result = null;
        if (listeners.containsKey(eventName)) {
            for (INEventWithResultListener eventListener : listeners.get(eventName)) {
                result = eventListener.eventOccurred(arguments);
            }
        }
        return result;
    }

    /**
     * Unless isInUse reports true, this tells the gateway to release the remote object and then
     * removes the oid's listener tables, which ends event delivery to this oid.
     */
    @Override
    protected void finalize() throws Throwable {
        if (isInUse()) {
            return;
        }
        if (delayDispose) {
            gatewayManager.delayDisposeObject(oid);
        } else {
            gatewayManager.disposeObject(oid);
        }
        actionsListeners.remove(oid);
        actionsWithResultListeners.remove(oid);
        super.finalize();
    }

    /**
     * Empties both tables but keeps their keys; ConcurrentHashMap.replace acts only on keys that
     * are present, so after finalize this call has no effect.
     */
    public void releaseEventsSubscriptions() {
        log.Debug("Releasing events subscriptions for oid: " + oid);
        actionsListeners.replace(oid, new HashMap<>());
        actionsWithResultListeners.replace(oid, new HashMap<>());
    }
}
