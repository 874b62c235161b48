/*
 * Pairs a type's integer oid with generic type arguments and forwards each invoke to
 * invokeGenericStaticMethod for static generic calls.
 */
package com.melritia.api.generics;

import com.melritia.MelritiaException;
import com.melritia.api.NType;
import com.melritia.internal.IGateway;

public class NGenericStaticMethod {

    private Integer oid;
    private IGateway gatewayManager;
    private NType[] generics;

    /**
     * Keeps the array it receives, not a copy.
     */
    public NGenericStaticMethod(IGateway gm, Integer objectId, NType[] genericTypes) {
        this.gatewayManager = gm;
        this.oid = objectId;
        this.generics = genericTypes;
    }

    public <T> T invoke(String methodName) throws MelritiaException {
        return (T) gatewayManager.invokeGenericStaticMethod(methodName, generics, oid);
    }

    /**
     * The parameters go before the oid in the gateway call, and the cast of the result is
     * unchecked.
     */
    public <T> T invoke(String methodName, Object... parameters) throws MelritiaException {
        return (T) gatewayManager.invokeGenericStaticMethod(methodName, generics, parameters, oid);
    }

}
