package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Logger class output to configure logging in application. Disabled by default
 */
public class Logger implements ILogger {
    private String className;
    private static String filePath;
    private static boolean debugMode = false;

    /**
     * Set output location for the log.
     * @param filePath Path to the file.
     */
    public static void setFilePath(String filePath) {
        // The path is stored even when debug mode is off, so later log calls still append to the
        // file.
        Logger.filePath = filePath;
        try {
            // The .NET callback is registered only if debug mode is already on, so call
            // setDebug(true) before setFilePath for .NET messages to be forwarded.
            if (debugMode) {
                // Configure .NET objects
                NType stringType = Melritia.getType("String");
                // Action`1 is the .NET name for the one-argument generic Action; closing it over
                // String makes the delegate receive a single string.
                NType actionType = Melritia.getType("Action`1", stringType);
                Melritia.getType("SicsClrController.SupportingLibs.Logger").invoke("SetLogger", new NDelegate(actionType) {
                    @Override
                    public void delegateCalled(Object[] arguments) {
                        log((String) arguments[0]);
                    }
                });
            }
        } catch (MelritiaException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file is opened in append mode and closed again on every call, so lines accumulate across
     * runs. With a null or empty path, output goes to the console only.
     */
    private static void log(String val) {
        // Print to console
        System.out.println(val);
        // Print to file
        if (filePath == null || filePath.isEmpty())
            return;
        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filePath, true)));
            out.println(val);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same file rule as the string overload: the trace always goes to the console and is appended
     * to the file only when a path is set.
     */
    private static void log(Exception ex) {
        ex.printStackTrace();
        if (filePath == null || filePath.isEmpty())
            return;
        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filePath, true)));
            ex.printStackTrace(out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Instantiates a new logger.
     * 
     * @param typ class type
     */
    public Logger(Class typ) {
        className = typ.getSimpleName();
    }

    /**
     * Configure whether to log debug messages. Disabled  by default.
     * 
     * @param debug true or false
     */
    public static void setDebug(boolean debug) {
        debugMode = debug;
    }

    /**
     * Log debug message
     * 
     * @param msg string to log
     */
    public void Debug(String msg) {
        if (debugMode)
            log(className + ": " + msg);
    }

    /**
     * Debug (Melritia) string error message.
     * 
     * @param msg string to log
     * @param ex melritia exception
     */
    public void Debug(String msg, NException ex) {
        if (debugMode) {
            log(msg + " Error");
            log(ex);
            // Only one level of inner exception is logged.
            if (ex.getInnerException()!=null)
                log(ex.getInnerException());
        }
    }

    /**
     * Debug (Melritia) string error message.
     * 
     * @param msg string to log
     * @param ex melritia exception
     */
    public void Debug(String msg, MelritiaException ex) {
        if (debugMode) {
            log(msg + " Error");
            log(ex);
        }
    }
}
