/*
 * Pairs an instance oid with a set of generic type arguments and forwards each invoke to the
 * gateway's invokeGenericMethod along with both.
 */
package com.melritia.api.generics;

import com.melritia.MelritiaException;
import com.melritia.api.NType;
import com.melritia.internal.IGateway;

public class NGenericMethod {

    private String oid;
    private IGateway gatewayManager;
    private NType[] generics;

    /**
     * Keeps the array it receives, not a copy, so later writes to that array change the types used
     * by invoke.
     */
    public NGenericMethod(IGateway gm, String objectId, NType[] genericTypes) {
        this.gatewayManager = gm;
        this.oid = objectId;
        this.generics = genericTypes;
    }

    /**
     * The cast of the result to T is unchecked.
     */
    public <T> T invoke(String methodName) throws MelritiaException {
        return (T) gatewayManager.invokeGenericMethod(methodName, generics, oid);
    }

    public <T> T invoke(String methodName, Object... parameters) throws MelritiaException {
        return (T) gatewayManager.invokeGenericMethod(methodName, generics, parameters, oid);
    }

}
