/*
 * Acts as a handle to a remote type identified by an integer oid, forwarding instance creation,
 * static method calls, static field access and generic static calls to the IGateway it was built
 * with. The type name is only stored and returned.
 */
package com.melritia.api;

import com.melritia.MelritiaException;
import com.melritia.api.generics.NGenericStaticMethod;
import com.melritia.internal.IGateway;

public class NType {
    private Integer oid;
    private IGateway gatewayManager;
    private String _typeName;

    public Integer getOid() {
        return oid;
    }

    public NType(IGateway gatewayManager, Integer oid, String typeName) {
        this.gatewayManager = gatewayManager;
        this.oid = oid;
        this._typeName = typeName;
    }

    public String getTypeName() {
        return _typeName;
    }

    /**
     * The gateway creates the instance and returns the NObject handle for it.
     */
    public NObject create() throws MelritiaException {
        return gatewayManager.createInstance(oid);
    }

    public NObject create(Object... parameters) throws MelritiaException {
        return gatewayManager.createInstance(parameters, oid);
    }

    /**
     * The cast to T is unchecked, so a wrong result type fails where the caller assigns it.
     */
    public <T> T invoke(String methodName, Object... parameters) throws MelritiaException {
        return (T) gatewayManager.invokeStaticMethod(methodName, parameters, oid);
    }

    public <T> T invoke(String methodName) throws MelritiaException {
        return (T) gatewayManager.invokeStaticMethod(methodName, oid);
    }

    /**
     * Binds the type arguments to this type's oid; nothing is called until invoke runs.
     */
    public NGenericStaticMethod generic(NType... genericTypes) {
        return new NGenericStaticMethod(gatewayManager, oid, genericTypes);
    }

    public <T> T get(String fieldName) throws MelritiaException {
        return (T) gatewayManager.getStaticFieldValue(fieldName, oid);
    }

    /**
     * The cast happens here, so a static field that is not an NObject throws ClassCastException.
     */
    public NObject getRef(String fieldName) throws MelritiaException {
        return (NObject) gatewayManager.getStaticFieldValue(fieldName, oid);
    }

    public void set(String fieldName, Object fieldValue) throws MelritiaException {
        gatewayManager.setStaticFieldValue(fieldName, fieldValue, oid);
    }
}
