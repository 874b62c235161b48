/*
 * Mutable holder for a message: a type string, parameters, optional generic parameters and by-ref
 * values, the last set only through setByRefValues. Arrays are stored and returned as given, not
 * copied.
 */
package com.melritia.internal;

class Message implements IResultMessage {

    private String _messageType;
    private Object[] parameters;

    public Message(){ }

    /**
     * Leaves genericParameters null; the no-argument constructor leaves every field null.
     */
    public Message(String messageType, Object[] parameters) {
        _messageType = messageType;
        this.parameters = parameters;
    }

    public Message(String messageType, Object[] parameters, Object[] genericParameters) {
        _messageType = messageType;
        this.parameters = parameters;
        this.genericParameters = genericParameters;
    }

    @Override
    public String getMessageType() {
        return _messageType;
    }

    public Object[] getParameters() {
        return parameters;
    }

    @Override
    public Object[] getByRefValues() {
        return byRefValues;
    }

    public Object[] getGenericParameters() {
        return genericParameters;
    }

    private Object[] genericParameters;
    private Object[] byRefValues;

    public void setMessageType(String messageType){
        this._messageType = messageType;
    }
    public void setParameters(Object[] parameters){
        this.parameters = parameters;
    }
    public void setByRefValues(Object[] byRefValues){
        this.byRefValues = byRefValues;
    }
}
