/*
 * Wraps an exception reported through an IGateway, keeping its text fields, HResult, type name and
 * the oid of the object behind it, each returned by a getter. The constructor rebuilds the Java
 * stack trace: frames parsed from the stackTrace text come first, then the frames Java recorded
 * where this object was built. getInnerException reads the InnerException field of the object
 * named by oid through the same gateway and turns it into another NException, so a chain can be
 * walked one link per call.
 */
package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.internal.IGateway;

public class NException extends MelritiaException {

    private static final long serialVersionUID = 316370451023445794L;

    private IGateway gatewayManager;
    private String oid;

    private String exInString;
    private String helpLink;
    private int hresult;
    private String message;
    private String source;
    private String stackTrace;
    private String exceptionTypeName;

    public NException(IGateway gatewayManager, String exInString, String oid, String helpLink, String message, String source, String stackTrace, int hResult, String exceptionTypeName) {
        super(exInString);
        this.hresult = hResult;
        this.helpLink = helpLink;
        this.exInString = exInString;
        this.message = message;
        this.source = source;
        this.stackTrace = stackTrace;
        this.exceptionTypeName = exceptionTypeName;
        this.oid = oid;
        this.gatewayManager = gatewayManager;
        // Throwable already filled in the frames of this constructor call, and getLocalStackTrace
        // reads this.stackTrace, so both steps must come after the field assignments above. With 3
        // parsed lines and 10 Java frames, the new array has 13 entries: parsed frames at 0–2 and
        // Java frames at 3–12.
        StackTraceElement[] st = this.getStackTrace();
        StackTraceElement[] localStackTrace = getLocalStackTrace();
        int totalElements = st.length + localStackTrace.length;
        StackTraceElement[] newSt = new StackTraceElement[totalElements];
        for (int i = 0; i < localStackTrace.length; i++) {
            newSt[i] = localStackTrace[i];
        }
        for (int i = 0; i < st.length; i++) {
            newSt[i + localStackTrace.length] = st[i];
        }
        this.setStackTrace(newSt);
    }

    public String getExceptionString() {
        return this.exInString;
    }

    public int getHResult() {
        return this.hresult;
    }

    public String getHelpLink() {
        return this.helpLink;
    }

    /**
     * Overrides Throwable's getMessage with the message field, not the exInString passed to super,
     * so toString and printed traces show this text.
     */
    public String getMessage() {
        return this.message;
    }

    public String getSource() {
        return this.source;
    }

    public String getStackTraceAsString() {
        return this.stackTrace;
    }

    public String getExceptionTypeName() {
        return this.exceptionTypeName;
    }

    /**
     * Prints the failure and returns null when Melritia cannot resolve exceptionTypeName.
     */
    public NType getExceptionType() {
        try {
            return Melritia.getType(this.exceptionTypeName);
        } catch (MelritiaException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the field holds no object or when any gateway read fails. The new
     * exception reuses this gatewayManager, so its own inner exception can be read the same way.
     */
    public NException getInnerException() {
        try {
            NObject innerExceptionRef = getRef("InnerException");

            if (innerExceptionRef == null) {
                return null;
            }

            return new NException(this.gatewayManager,
                    (String) innerExceptionRef.invoke("ToString"),
                    innerExceptionRef.getOid(),
                    (String) innerExceptionRef.get("HelpLink"),
                    (String) innerExceptionRef.get("Message"),
                    (String) innerExceptionRef.get("Source"),
                    (String) innerExceptionRef.get("StackTrace"),
                    (Integer) innerExceptionRef.get("HResult"),
                    (String) (((NObject) innerExceptionRef.invoke("GetType")).get("FullName"))
            );
        } catch (MelritiaException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Asks the gateway for the named field of the object whose id is oid, and casts the answer to
     * NObject.
     */
    public NObject getRef(String fieldName) throws MelritiaException {
        return (NObject) this.gatewayManager.getFieldValueWiredCall(fieldName, this.oid);
    }

    /**
     * A null stackTrace, as an exception that was never thrown has, yields no frames. Each line
     * gives one frame with no file name and line number -1. For "   at Ns.Cls.Run(Int32 x)", the
     * class is "Ns.Cls" and the method is "Run", also when a dotted parameter type or a file path
     * follows. An empty trace still splits into one "" element, so it yields one placeholder frame.
     */
    private StackTraceElement[] getLocalStackTrace() {
        if (this.stackTrace == null) {
            return new StackTraceElement[0];
        }
        // "\r\n" is tried first, so a CRLF pair gives one break rather than an extra empty line.
        String[] splittedStackTrace = this.stackTrace.split("\\r\\n|\\n|\\r");

        // create local stack trace
        StackTraceElement[] stackElements = new StackTraceElement[splittedStackTrace.length];
        int index = 0;
        for (String line : splittedStackTrace) {
            String className, methodName;

            // The last dot before the '(' ends the class name; a line with no such dot, blank lines
            // included, gets the fixed placeholder names.
            int dot = line.indexOf("(") != -1 ? line.lastIndexOf(".", line.indexOf("(")) : line.lastIndexOf(".");
            if (dot != -1) {
                if (line.indexOf("at ") != -1) {
                    // The class name starts just after the first "at " and runs to the chosen dot.
                    className = line.substring(line.indexOf("at ") + 3, dot);
                } else {
                    // Without "at ", the class name runs from the line's start, so any leading
                    // spaces stay in it.
                    className = line.substring(0, dot);
                }

                if (line.indexOf("(") != -1) {
                    methodName = line.substring(dot + 1, line.indexOf("("));
                } else {
                    // With no '(', the method is everything after the last dot: "Ns.Cls.Run" gives
                    // class "Ns.Cls" and method "Run".
                    methodName = line.substring(dot + 1);
                }
            } else {
                className = "StackTraceLineWithNoClass";
                methodName = "StackTraceLineWithNoMethod";
            }

            // A negative line number tells StackTraceElement that the line is unknown.
            stackElements[index] = new StackTraceElement(className, methodName, null, -1);

            ++index;
        }
        return stackElements;
    }
}
