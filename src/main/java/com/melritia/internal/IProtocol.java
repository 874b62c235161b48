/*
 * Declares the command channel: executeCommand runs an IMessage and returns an IResultMessage, and
 * two wired calls read a field or an indexed value directly. processCommand and
 * processCommandWithResult receive the callbacks that JniConnection forwards, and boxed widens
 * primitive arrays.
 */
package com.melritia.internal;

import com.melritia.MelritiaException;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;

interface IProtocol {

    IResultMessage executeCommand(IMessage command) throws MelritiaException;

    IResultMessage getValueByIndexWired(String destObjectOid, Object index) throws MelritiaException;

    IResultMessage getFieldValueWired(String fieldName, String destObjectOid) throws MelritiaException;

    void processCommand(Object command);

    Object processCommandWithResult(Object command);

    /**
     * An array of references as it is; a primitive array copied into its boxes, so int[] gives
     * Integer[].
     */
    static Object[] boxed(Object array) {
        // A reference array is returned itself, not copied, so writes to the result reach the
        // caller's array.
        if (array instanceof Object[]) {
            return (Object[]) array;
        }
        Object[] result = (Object[]) Array.newInstance(MethodType.methodType(array.getClass().getComponentType()).wrap().returnType(), Array.getLength(array));
        for (int i = 0; i < result.length; i++) {
            result[i] = Array.get(array, i);
        }
        return result;
    }
}
