package com.melritia;

/**
 * The class implements MelritiaException checked exception
 *
 */
public class MelritiaException extends Exception {

    /**
     * A fixed value keeps serialized instances compatible while the class shape stays the same.
     */
    private static final long serialVersionUID = 4793857266743344L;

    /**
     * This is a constructor for MelritiaException
     *
     * @param message the message parameter represents the custom exception message
     *
     */
	public MelritiaException(String message){
        super(message);
    }

    /**
     * This is a constructor for MelritiaException
     *
     * @param message the message parameter represents the custom exception message
     * @param childException the childException parameter represents the base exception that thrown before Melritia throw the exception
     *
     */
    public MelritiaException(String message, Throwable childException) {
        // The wrapped exception remains available through getCause.
        super(message, childException);
    }
	
}
