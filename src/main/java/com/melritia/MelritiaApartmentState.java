package com.melritia;

/**
 * Apartment state of the .NET controller thread.
 */
public enum MelritiaApartmentState {
    MTA,
    STA
}
