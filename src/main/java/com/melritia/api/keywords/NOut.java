/*
 * Wraps an output argument for a gateway call: either a reference argument (an NObject, an NEnum
 * or an NObject array) or a value held in an AtomicReference. isValueType decides which field
 * getArgument and setArgument use. The one-argument constructors reject null, while the
 * two-argument ones accept null together with a type name that, per the error messages, lets the
 * method be matched.
 */
package com.melritia.api.keywords;

import com.melritia.MelritiaException;
import com.melritia.api.NEnum;
import com.melritia.api.NObject;
import org.apache.commons.lang.NullArgumentException;

import java.util.concurrent.atomic.AtomicReference;

public class NOut {

    private Object referenceTypeArgument;
    private AtomicReference<?> valueTypeArgument;
    /**
     * Set only by the AtomicReference constructors; it routes reads and writes through the holder
     * instead of the plain field.
     */
    private Boolean isValueType = false;

    private String dotNetType;

    public NOut(NObject argument) throws MelritiaException {
        if (argument == null) {
            throw new MelritiaException("When passing NULL value, constructor with NOut(NObject argument, String dotNetType) should be used to allow CLR to match proper method.");
        }
        this.referenceTypeArgument = argument;
    }

    /**
     * Same rule, but it throws NullArgumentException instead of MelritiaException.
     */
    public NOut(NEnum argument) throws NullArgumentException {
        if (argument == null) {
            throw new NullArgumentException("When passing NULL value, constructor with NOut(NObject argument, String dotNetType) should be used to allow CLR to match proper method.");
        }
        this.referenceTypeArgument = argument;
    }

    public NOut(NObject[] argument) throws MelritiaException {
        if (argument == null) {
            throw new MelritiaException("When passing NULL value, constructor with NOut(NObject[] argument, String dotNetType) should be used to allow CLR to match proper method.");
        }
        this.referenceTypeArgument = argument;
    }

    /**
     * Rejects both a null holder and a holder whose current value is null.
     */
    public NOut(AtomicReference<?> argument) throws MelritiaException {
        if (argument == null || argument.get() == null) {
            throw new MelritiaException("When passing NULL value, constructor with NOut(AtomicReference<?> argument, String dotNetType) should be used to allow CLR to match proper method.");
        }
        this.valueTypeArgument = argument;
        this.isValueType = true;
    }

    /**
     * Accepts a null argument; the type name stands in for the runtime type that a null value
     * lacks.
     */
    public NOut(NObject argument, String dotNetType) {
        this.referenceTypeArgument = argument;
        this.dotNetType = dotNetType;
    }

    public NOut(NObject[] argument, String dotNetType) {
        this.referenceTypeArgument = argument;
        this.dotNetType = dotNetType;
    }

    public NOut(AtomicReference<?> argument, String dotNetType) {
        this.valueTypeArgument = argument;
        this.isValueType = true;
        this.dotNetType = dotNetType;
    }

    public String getDotNetType() {
        return dotNetType;
    }

    /**
     * For a value type this reads the holder's current content, so a value set since construction
     * is the one returned.
     */
    public Object getArgument() {
        if (isValueType) {
            return valueTypeArgument.get();
        } else {
            return this.referenceTypeArgument;
        }
    }

    public void setArgument(Object argument) {
        // The write goes into the caller's own AtomicReference through a raw type, so the caller
        // sees the new value, but its declared element type is not checked.
        if (isValueType) {
            ((AtomicReference) valueTypeArgument).set(argument);
        } else {
            this.referenceTypeArgument = argument;
        }
    }

}
