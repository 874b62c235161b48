package com.melritia.internal;

import com.melritia.MelritiaException;

/**
 * The wired getters take an oid and a field name or key directly instead of a built IMessage.
 */
interface IProtocol {

    IResultMessage executeCommand(IMessage command) throws MelritiaException;

    IResultMessage getValueByIndexWired(String referencedObjectOid, Object objectKey) throws MelritiaException;

    IResultMessage getFieldValueWired(String fieldName, String sourceObjectOid) throws MelritiaException;

    void processCommand(Object command);

    Object processCommandWithResult(Object command1);
}
