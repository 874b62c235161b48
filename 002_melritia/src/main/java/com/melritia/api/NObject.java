package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.generics.NGenericMethod;
import com.melritia.internal.IGateway;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class responsible for keeping .NET object reference
 * Use this object instead of native types for calling other .NET methods and setting/getting fields.
 */
public class NObject {

    /**
     * {@link NObject#getOid()} Method is used by the Gateway object
     *
     * @return String noting object unique identifier
     */
    public String getOid() {
        return oid;
    }

    /**
     * This is the only link to the .NET object; every gateway call is keyed by it.
     */
    private String oid;
    private Boolean delayDispose = false;

    private IGateway gatewayManager;
    // Events are raised on the gateway's thread while others add or remove listeners.
    private Map<String, List<INEventListener>> actionsListeners = new ConcurrentHashMap<String, List<INEventListener>>();

    /**
     * Internal Gateway Manager constructor method.
     *
     * @param gatewayManager Internal Melritia Framework Gateway Manager instance.
     * @param oid            String noting object unique identifier.
     */
    public NObject(IGateway gatewayManager, String oid) {
        // The flag is captured from DelayGcContext at creation, so later changes to the context do
        // not affect this wrapper.
        this.delayDispose = DelayGcContext.getIsInContext();
        this.oid = oid;
        this.gatewayManager = gatewayManager;
    }

    /**
     * Internal Gateway Manager constructor method.
     *
     * @param gatewayManager Internal Melritia Framework Gateway Manager instance.
     * @param oid            String noting object unique identifier.
     * @param delayDispose   True if Dispose Garbage Collector should not destroy object instance. Otherwise false.
     */
    public NObject(IGateway gatewayManager, String oid, Boolean delayDispose) {
        this.delayDispose = delayDispose;
        this.oid = oid;
        this.gatewayManager = gatewayManager;
    }

    /**
     * Constructor responsible for Object creation with no parameters in constructor
     *
     * @param fullTypeName Full name of object type
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    protected NObject(String fullTypeName) throws MelritiaException {
        // This is for subclasses that create a new .NET instance. getGateway initializes the
        // runtime if needed, and createInstanceInternal returns the oid of the new object.
        this.delayDispose = DelayGcContext.getIsInContext();
        gatewayManager = Melritia.getGateway();
        NType dnt = Melritia.getType(fullTypeName);
        this.oid = gatewayManager.createInstanceInternal(null, dnt.getOid());
    }

    /**
     * Constructor responsible for Object creation with parameters in constructor
     *
     * @param fullTypeName Full name of object type
     * @param parameters   Parameters passed to the instance constructor.
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    protected NObject(String fullTypeName, Object... parameters) throws MelritiaException {
        this.delayDispose = DelayGcContext.getIsInContext();
        gatewayManager = Melritia.getGateway();
        NType dnt = Melritia.getType(fullTypeName);
        this.oid = gatewayManager.createInstanceInternal(parameters, dnt.getOid());
    }

    /**
     * Returns field value from instantiated .NET Object
     *
     * @param fieldName Field name whose value is wanted
     * @param <T>       Type which value is wanted i.e. getting integer value should be <int>get(\"IntegerField\")</int>
     * @return type presented in T
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public <T> T get(String fieldName) throws MelritiaException {
        // Every member access is bracketed by reportUsageInstance and releaseUsage. The release
        // sits in finally, so it runs even when the gateway throws.
        try {
            reportUsageInstance();
            // The cast is unchecked, so a type mismatch appears as a ClassCastException where the
            // caller assigns the result, not here.
            return (T) gatewayManager.getFieldValue(fieldName, this.oid);
        } finally {
            releaseUsage();
        }
    }

    /**
     * Returns reference to the field value from instantiated .NET Object
     *
     * @param fieldName Field name whose value is wanted
     * @return NObject class reference.
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public NObject getRef(String fieldName) throws MelritiaException {
        try {
            reportUsageInstance();
            // This cast is checked here, so a field value that is not an NObject throws
            // ClassCastException inside this method.
            return (NObject) gatewayManager.getFieldValue(fieldName, this.oid);
        } finally {
            releaseUsage();
        }
    }

    /**
     * Returns list, array, map element or object property value with specific index key.
     *
     * @param index Requested index value.
     * @param <T>   Type that is wanted.
     * @return Type defined in T
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public <T> T getIndex(Object index) throws MelritiaException {
        try {
            reportUsageInstance();
            return (T) gatewayManager.getValueByIndex(index, this.oid);
        } finally {
            releaseUsage();
        }
    }

    /**
     * Returns list, array, map element or object property reference with specific index key.
     *
     * @param index Requested index value.
     * @return Reference to the NObject class.
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public NObject getIndexRef(Object index) throws MelritiaException {
        try {
            reportUsageInstance();
            return (NObject) gatewayManager.getValueByIndex(index, this.oid);
        } finally {
            releaseUsage();
        }
    }

    /**
     * Sets field value from instantiated .NET Object
     *
     * @param fieldName  Field name whose value is to be set
     * @param fieldValue Value that is wanted to be set
     * @return NObject which substitutes .NET Object.
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public NObject set(String fieldName, Object fieldValue) throws MelritiaException {
        try {
            reportUsageInstance();
            gatewayManager.setFieldValue(fieldName, fieldValue, this.oid);
            // This returns the same wrapper so that set calls can be chained.
            return this;
        } finally {
            releaseUsage();
        }
    }

    /**
     * Method calls instantiated .NET Object
     *
     * @param methodName Method name which is called.
     * @param <T>        Type
     * @return Returns type as T
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public <T> T invoke(String methodName) throws MelritiaException {
        try {
            reportUsageInstance();
            return (T) gatewayManager.invokeMethod(methodName, this.oid);
        } finally {
            releaseUsage();
        }
    }

    /**
     * Method calls instantiated .NET Object
     *
     * @param methodName Method name which is called.
     * @param parameters List of parameters passed to the method
     * @param <T>        T
     * @return Returns type as T
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    public <T> T invoke(String methodName, Object... parameters) throws MelritiaException {
        try {
            reportUsageInstance();
            return (T) gatewayManager.invokeMethod(methodName, parameters, this.oid);
        } finally {
            releaseUsage();
        }
    }

    /**
     * This method is used for preparing to call generic methods
     *
     * @param genericTypes List of Generic types
     * @return NGenericMethod object
     */
    public NGenericMethod generic(NType... genericTypes) {
        try {
            reportUsageInstance();
            return new NGenericMethod(this.gatewayManager, this.oid, genericTypes);
        } finally {
            releaseUsage();
        }
    }

    /**
     * This method adds event listener to underlying .NET object event.
     *
     * @param eventName     Event Name which will be listened.
     * @param eventListener Melritia Listener interface which will be called at given event occurrence.
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    synchronized public void addEventListener(String eventName, INEventListener eventListener) throws MelritiaException {
        // The list for a name is created on first use. The same listener may be added twice and is
        // then called twice. subscribeInstanceEvent is called on every add, including repeats for
        // one event name.
        if (!actionsListeners.containsKey(eventName)) {
            actionsListeners.put(eventName, new CopyOnWriteArrayList<INEventListener>());
        }
        actionsListeners.get(eventName).add(eventListener);
        gatewayManager.subscribeInstanceEvent(eventName, this.oid, this);
    }

    /**
     * This method removes event listener to underlying .NET object event.
     *
     * @param eventName     Event Name which will be removed.
     * @param eventListener Melritia Listener interface which will be removed.
     * @throws MelritiaException Will be thrown if any Melritia Framework or .Net runtime error happens
     */
    synchronized public void removeEventListener(String eventName, INEventListener eventListener) throws MelritiaException {
        // An unknown event name does nothing. An emptied list stays in the map, so a later event
        // loops over no listeners.
        if (actionsListeners.containsKey(eventName)) {
            actionsListeners.get(eventName).remove(eventListener);
        }
    }

    // For internal use only
    public void raiseEvent(String eventName, Object[] arguments) {
        // Listeners run in the order they were added. An exception from one stops the rest and
        // propagates to the caller.
        if (actionsListeners.containsKey(eventName)) {
            for (INEventListener eventListener : actionsListeners.get(eventName)) {
                eventListener.eventOccurred(arguments);
            }
            return;
        }
    }

    /**
     * This runs when the JVM collects the wrapper. It releases the .NET object identified by oid,
     * either delayed or immediately, depending on the flag captured at construction. The JVM
     * ignores exceptions thrown from finalize.
     */
    protected void finalize() throws MelritiaException {
        if (this.isInUse()) {
            return;
        }

        if (this.delayDispose) {
            this.gatewayManager.delayDisposeObject(this.oid);
        }
        else {
            this.gatewayManager.disposeObject(this.oid);
        }
    }

    private void reportUsageInstance()
    {

    }

    private void releaseUsage()
    {

    }

    private Boolean isInUse()
    {
        return false;
    }
}
