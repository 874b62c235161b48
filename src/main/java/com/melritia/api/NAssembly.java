package com.melritia.api;

import com.melritia.MelritiaException;
import com.melritia.internal.IGateway;

/**
 * A wrapper representing a dynamically connected assembly.
 */
public class NAssembly {

    /**
     * Gateway-side id of the loaded assembly; getType passes it to loadClass so that type lookups
     * are scoped to this assembly.
     */
    private int oid;
    private IGateway gatewayManager;
    private String _assemblyPath;

    /**
     * Provides a method to process assembly
     * @param assemblyPath - Specifies the path to the currently processed assembly.
     * @param gm - The parameter refers to the gateway manager of the currently processed assembly.
     * @return  An instance of the NAssembly class.
     * @throws MelritiaException
     */

    public static NAssembly importAssembly(String assemblyPath, IGateway gm) throws MelritiaException {
        // The gateway does the loading and builds the returned NAssembly.
        return gm.loadAssembly(assemblyPath);
    }

    /**
     * @return assembly object id
     */
    public int getOid() {
        return oid;
    }

    /**
     * Instantiates a new NAssembly
     *
     * @param gatewayManager the gateway manager
     * @param oid the assembly object id
     * @param assemblyPath the assembly path
     */
    public NAssembly(IGateway gatewayManager, int oid, String assemblyPath) {
        this.oid = oid;
        this.gatewayManager = gatewayManager;
        _assemblyPath = assemblyPath;
    }

    /**
     * Obtain assembly path.
     *
     * @return Assembly path
     */
    public String getAssemblyPath() {
        return _assemblyPath;
    }

    /**
     * Loads the type with the given name from this assembly.
     *
     * @param typeName the name of the type
     * @return the type wrapped by NType
     * @throws MelritiaException
     */
    public NType getType(String typeName) throws MelritiaException {
        return gatewayManager.loadClass(typeName, oid);
    }

    /**
     * Creates a new instance of a class by shortcut :
     * assembly.getType("ClassName").create()
     *
     * @param typeName the class name to create
     * @return the instance of a class wrapped with NObject
     * @throws MelritiaException
     */
    public NObject create(String typeName) throws MelritiaException {
        // Two gateway calls: resolve the type, then create an instance by the type's oid. A failed
        // lookup throws before any instance is created.
        NType dnt = getType(typeName);
        return gatewayManager.createInstance(dnt.getOid());
    }

    /**
     * Creates a new instance of a class passing parameters to a constructor.
     *
     * @param typeName the name of the type to create
     * @param parameters the list of parameters being passed to constructor
     * @return an instance of a type wrapped by NObject
     * @throws MelritiaException
     */
    public NObject create(String typeName, Object... parameters) throws MelritiaException {
        // A call with no extra arguments binds to the single-argument overload, because Java
        // prefers fixed arity over varargs.
        NType dnt = getType(typeName);
        return gatewayManager.createInstance(parameters, dnt.getOid());
    }
}
