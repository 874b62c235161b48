/*
 * Read-write message type and parameters; generic parameters can only be read.
 */
package com.melritia.internal;

interface IMessage {
    String getMessageType();

    Object[] getParameters();

    Object[] getGenericParameters();

    void setMessageType(String messageType);

    void setParameters(Object[] parameters);
}
