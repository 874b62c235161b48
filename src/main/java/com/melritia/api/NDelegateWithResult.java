/*
 * Works like NDelegate, but the callback returns a value. It keeps its own map, so ids created by
 * NDelegate are not found here. Each instance registers under a random UUID, and CallDelegate
 * looks the id up and returns what delegateCalled gives.
 */
package com.melritia.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class NDelegateWithResult {

    private String oid;
    private String delegateType;
    private NType type;

    private static Map<String, NDelegateWithResult> delegatesCollection = new HashMap<String, NDelegateWithResult>();

    public String getOid() {
        return this.oid;
    }

    public NDelegateWithResult(String delegateType) {
        this.oid = UUID.randomUUID().toString();
        this.delegateType = delegateType;
        delegatesCollection.put(this.oid, this);
    }

    public NDelegateWithResult(NType delegateType) {
        this.oid = UUID.randomUUID().toString();
        this.type = delegateType;
        this.delegateType = delegateType.getTypeName();
        delegatesCollection.put(this.oid, this);
    }

    public String getDelegateType() {
        return this.delegateType;
    }

    public NType getDelegateTypeObj() {
        return this.type;
    }

    public Object delegateCalled(Object[] arguments) {
        return null;
    }

    /**
     * Both an unregistered id and the default delegateCalled yield null, so a null result cannot
     * tell the two apart.
     */
    public static Object CallDelegate(String objectId, Object[] arguments) {
        if (delegatesCollection.containsKey(objectId)) {
            return delegatesCollection.get(objectId).delegateCalled(arguments);
        }
        return null;
    }
}
