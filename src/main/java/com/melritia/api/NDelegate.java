/*
 * Maps string ids to Java callbacks. Each instance gets a random UUID and registers itself in a
 * static map on construction. CallDelegate looks an id up and runs that instance's delegateCalled,
 * which subclasses override.
 */
package com.melritia.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class NDelegate {

    private String oid;
    private String delegateType;
    private NType type;

    /**
     * Entries are only ever added here, so each registered instance stays reachable through this
     * map.
     */
    private static Map<String, NDelegate> delegatesCollection = new HashMap<String, NDelegate>();

    public String getOid() {
        return this.oid;
    }

    public NDelegate(String delegateType) {
        this.oid = UUID.randomUUID().toString();
        this.delegateType = delegateType;
        delegatesCollection.put(this.oid, this);
    }

    public NDelegate(NType delegateType) {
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

    public void delegateCalled(Object[] arguments) {

    }

    /**
     * An id that is not registered is ignored without error.
     */
    public static void CallDelegate(String objectId, Object[] arguments) {
        if (delegatesCollection.containsKey(objectId)) {
            delegatesCollection.get(objectId).delegateCalled(arguments);
        }
    }
}
