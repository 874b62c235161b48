/*
 * Debug-level logging contract, with overloads that also take an NException or a
 * MelritiaException.
 */
package com.melritia.api;

import com.melritia.MelritiaException;

public interface ILogger {

    void Debug(String msg);

    void Debug(String msg, NException ex);

    void Debug(String msg, MelritiaException ex);
}
