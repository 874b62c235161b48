/*
 * NOut for by-reference arguments, which must carry an initial value: each constructor delegates
 * to NOut's null-rejecting one-argument constructor and then checks for null again with a message
 * about initialization.
 */
package com.melritia.api.keywords;

import com.melritia.MelritiaException;
import com.melritia.api.NEnum;
import com.melritia.api.NObject;
import org.apache.commons.lang.NullArgumentException;

import java.util.concurrent.atomic.AtomicReference;

public class NRef extends NOut {

    /**
     * A null holder or null content throws MelritiaException, already from the superclass
     * constructor.
     */
    public NRef(AtomicReference<?> argument) throws MelritiaException {
        super(argument);
        if (argument == null || argument.get() == null) {
            throw new MelritiaException("Local variable passed by reference might not be initialized before accessing. Initialize variable or use NOut instead.");
        }
    }

    /**
     * A null object throws MelritiaException.
     */
    public NRef(NObject argument) throws MelritiaException {
        super(argument);
        if (argument == null) {
            throw new MelritiaException("Local variable passed by reference might not be initialized before accessing. Initialize variable or use NOut instead.");
        }
    }

    /**
     * A null enum throws NullArgumentException rather than MelritiaException.
     */
    public NRef(NEnum argument) throws NullArgumentException {
        super(argument);
        if (argument == null) {
            throw new NullArgumentException("Local variable passed by reference might not be initialized before accessing. Initialize variable or use NOut instead.");
        }
    }

    /**
     * A null array throws MelritiaException.
     */
    public NRef(NObject[] argument) throws MelritiaException {
        super(argument);
        if (argument == null) {
            throw new MelritiaException("Local variable passed by reference might not be initialized before accessing. Initialize variable or use NOut instead.");
        }
    }


}
