package com.melritia.internal;

/**
 * Reply of the engine. Besides the parameters it carries the values of by-ref arguments, one per
 * NOut argument in argument order.
 */
interface IResultMessage extends IMessage {

    Object[] getByRefValues();

    void setByRefValues(Object[] byRefValues);
}
