/*
 * Declares the operations a gateway offers over a remote runtime: loading assemblies and types,
 * creating instances, reading and writing fields and indexed values, calling instance, static and
 * generic methods, disposing objects, activation, and subscribing to and raising events. Objects
 * are named by string oids and types mostly by numeric oids. Results come back as NAssembly,
 * NType, NObject, a plain Object or an IMessage. setProtocol hands over an IProtocol, the
 * interface that executes IMessage commands.
 */
package com.melritia.internal;

import com.melritia.MelritiaException;
import com.melritia.api.NAssembly;
import com.melritia.api.NObject;
import com.melritia.api.NType;

public interface IGateway {

    void setProtocol(IProtocol protocol);
    NAssembly loadAssembly(String path) throws MelritiaException;

    /**
     * The bytes arrive as a boxed Byte[]; IProtocol.boxed turns a primitive byte[] into that form.
     */
    NAssembly loadAssembly(String name, Byte[] dotNetAssemblyByteArray) throws MelritiaException;

    /**
     * This overload picks the library by its integer id; the other two take only a name, or a name
     * plus generic type arguments given as Object[] rather than the NType[] used by the generic
     * method calls.
     */
    NType loadClass(String className, int destLibraryId) throws MelritiaException;

    NType loadClass(String className) throws MelritiaException;

    NType loadClass(String className, Object[] genericTypes) throws MelritiaException;

    NObject createInstance(Integer destTypeOid) throws MelritiaException;

    NObject createInstance(Object[] parameters, Integer destTypeOid) throws MelritiaException;

    Object invokeMethod(String methodName, String destObjectOid) throws MelritiaException;

    Object invokeGenericMethod(String methodName, NType[] genericTypes, String destObjectOid) throws MelritiaException;

    /**
     * Static field and method calls name the type by its Integer oid, while the instance
     * overloads name the object by its string oid.
     */
    Object getStaticFieldValue(String fieldName, int destTypeOid) throws MelritiaException;

    Object getFieldValue(String fieldName, String destObjectOid) throws MelritiaException;

    /**
     * The WiredCall variants correspond to IProtocol's getFieldValueWired and
     * getValueByIndexWired, though IProtocol's indexed form takes the oid before the index.
     */
    Object getFieldValueWiredCall(String fieldName, String destObjectOid) throws MelritiaException;

    Object getValueByIndex(Object index, String destObjectOid) throws MelritiaException;

    Object getValueByIndexWiredCall(Object index, String destObjectOid) throws MelritiaException;

    Object setFieldValue(String fieldName, Object fieldValue, String destObjectOid) throws MelritiaException;

    Object setValueByIndex(Object index, Object fieldValue, String destObjectOid) throws MelritiaException;

    Object setStaticFieldValue(String fieldName, Object fieldValue, Integer destTypeOid) throws MelritiaException;

    Object invokeMethod(String methodName, Object[] parameters, String destObjectOid) throws MelritiaException;

    Object invokeGenericMethod(String methodName, NType[] genericTypes, Object[] parameters, String destObjectOid) throws MelritiaException;

    Object invokeStaticMethod(String methodName, Object[] parameters, Integer destTypeId) throws MelritiaException;

    Object invokeStaticMethod(String methodName, Integer destTypeId) throws MelritiaException;

    Object invokeGenericStaticMethod(String methodName, NType[] genericTypes, Object[] parameters, Integer destTypeId) throws MelritiaException;

    Object invokeGenericStaticMethod(String methodName, NType[] genericTypes, Integer destTypeId) throws MelritiaException;

    void disposeObject(String destObjectOid) throws MelritiaException;

    void delayDisposeObject(String destObjectOid) throws MelritiaException;

    /**
     * The arguments match the activation and proxy values that MelritiaConfiguration reads from
     * melritia.xml.
     */
    boolean activate(String username, String licenceKey, String email, String relay, String relaySignature, String proxyHost, String proxyUsername, String proxyPassword, String proxyDomain, String runtime) throws MelritiaException;

    Object subscribeInstanceEvent(String eventName, String destObjectOid, NObject source) throws MelritiaException;

    Object subscribeInstanceEventWithResult(String eventName, String destObjectOid, NObject source) throws MelritiaException;

    /**
     * Unlike most methods here, the two event-raising calls declare no checked MelritiaException.
     */
    void raiseEvent(String eventName, String sourceOid, Object[] arguments);

    IMessage raiseEventWithResult(String eventName, String sourceOid, Object[] arguments);

    /**
     * Unlike createInstance, this returns the new object's oid as a String, the form the instance
     * calls take.
     */
    String createInstanceInternal(Object[] parameters, Integer destTypeOid) throws MelritiaException;

    void Dispose();

}
