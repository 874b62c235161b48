package com.melritia.internal;

import com.melritia.MelritiaException;
import com.melritia.api.NAssembly;
import com.melritia.api.NObject;
import com.melritia.api.NType;

/**
 * Objects on the far side are addressed by string oids rather than Java references; most calls
 * return plain Object results or NObject/NType wrappers.
 */
public interface IGateway {

    void setProtocol(IProtocol protocol);
    NAssembly loadAssembly(String assemblyName) throws MelritiaException;

    NAssembly loadAssembly(String assemblyName, Byte[] assemblyData) throws MelritiaException;

    NType loadClass(String className, int sharedLibraryHash) throws MelritiaException;

    NType loadClass(String className) throws MelritiaException;

    NType loadClass(String className, Object[] genericTypes) throws MelritiaException;

    NObject createInstance(Integer constructorIndex) throws MelritiaException;

    NObject createInstance(Object[] constructorArgs, Integer constructorIndex) throws MelritiaException;

    Object invokeMethod(String typeName, String methodName) throws MelritiaException;

    Object invokeGenericMethod(String typeName, NType[] genericTypes, String methodName) throws MelritiaException;

    /**
     * Static field and method lookups take the member name as an int hash, while the instance
     * overloads take the name as a plain string.
     */
    Object getStaticFieldValue(String typeName, int fieldNameAsHash) throws MelritiaException;

    Object getFieldValue(String objectOid, String fieldName) throws MelritiaException;

    Object getFieldValueWiredCall(String objectReferenceOid, String fieldName) throws MelritiaException;

    Object getValueByIndex(Object objectOid, String fieldName) throws MelritiaException;

    Object getValueByIndexWiredCall(Object objectReferenceOid, String fieldName) throws MelritiaException;

    Object setFieldValue(String references, Object destObjectOid, String fieldName) throws MelritiaException;

    Object setValueByIndex(Object references, Object destObjectOid, String fieldName) throws MelritiaException;

    Object setStaticFieldValue(String objectOid, Object references, Integer fieldNameAsHash) throws MelritiaException;

    Object invokeMethod(String destObjectOid, Object[] args, String methodName) throws MelritiaException;

    Object invokeGenericMethod(String destObjectOid, NType[] genericTypes, Object[] args, String methodName) throws MelritiaException;

    Object invokeStaticMethod(String objectOid, Object[] args, Integer methodNameAsHash) throws MelritiaException;

    Object invokeStaticMethod(String objectOid, Integer methodNameAsHash) throws MelritiaException;

    Object invokeGenericStaticMethod(String destObjectOid, NType[] genericTypes, Object[] args, Integer methodNameAsHash) throws MelritiaException;

    Object invokeGenericStaticMethod(String destObjectOid, NType[] genericTypes, Integer methodNameAsHash) throws MelritiaException;

    void disposeObject(String destObjectOid) throws MelritiaException;

    void delayDisposeObject(String destObjectOid) throws MelritiaException;

    /**
     * The arguments match the activation and proxy values that MelritiaConfiguration reads from
     * melritia.xml.
     */
    boolean activate(String username, String licenceKey, String email, String relay, String relaySignature, String proxyHost, String proxyUsername, String proxyPassword, String proxyDomain, String runtime) throws MelritiaException;

    Object subscribeInstanceEvent(String objectOid, String eventName, NObject callbackFunctionClient) throws MelritiaException;

    Object subscribeInstanceEventWithResult(String objectOid, String eventName, NObject callbackFunctionClient) throws MelritiaException;

    /**
     * Unlike most methods here, the two event-raising calls declare no checked MelritiaException.
     */
    void raiseEvent(String referencesOid, String eventName, Object[] args);

    IMessage raiseEventWithResult(String referencesOid, String eventName, Object[] args);

    /**
     * Returns the new instance's oid as a string rather than the NObject wrapper that
     * createInstance returns.
     */
    String createInstanceInternal(Object[] args, Integer constructor) throws MelritiaException;

    void Dispose();

}
