/*
 * Declares the connection operations: generic, binary and wired command execution, callback
 * delivery with and without a result, and a setter for the IProtocol.
 */
package com.melritia.internal;

import com.melritia.MelritiaException;

interface IConnection {

    Object ProcessCommand(Object command);

    Object ExecuteCommand(Object command) throws MelritiaException;

    Object ExecuteCommandBinary(Object command) throws MelritiaException;

    Object GetValueByIndexWired(byte[] destObjectOid, byte[] index) throws MelritiaException;

    Object GetFieldValueWired(byte[] fieldName, byte[] oid) throws MelritiaException;

    void ExecuteCallBack(Object command);

    Object ExecuteCallBackWithResult(Object command);

    void setProtocol(IProtocol protocol);
}
