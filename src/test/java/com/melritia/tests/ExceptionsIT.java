/*
 * Checks how an exception thrown in .NET reaches Java: as an NException carrying the message, type
 * name and type, HResult, and the full exception string. It also carries the .NET stack trace both
 * as text and as Java stack trace elements, with the inner exception as another NException. An
 * inner exception that was never thrown has no trace text. With legacy exceptions switched on, the
 * error arrives as a plain MelritiaException whose message starts with the exception string.
 */
package com.melritia.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NException;
import com.melritia.api.NType;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExceptionsIT {

    @BeforeClass
    public static void referenceTestLibrary() throws Exception {
        Melritia.addReference(System.getProperty("melritia.testLibrary"));
    }

    @Test
    public void aDotNetExceptionArrivesWithItsDetailsAndInnerException() throws Exception {
        // Thrower's methods are invoked on the type itself, with no instance.
        NType thrower = Melritia.getType("MelritiaTests.Thrower");
        try {
            thrower.invoke("Fail");
            fail("no exception arrived");
        } catch (NException e) {
            assertEquals("outer", e.getMessage());
            assertEquals("System.InvalidOperationException", e.getExceptionTypeName());
            assertEquals("System.InvalidOperationException", e.getExceptionType().getTypeName());
            assertEquals(0x80131509, e.getHResult());
            assertTrue(e.getExceptionString(), e.getExceptionString().startsWith("System.InvalidOperationException: outer"));
            // The trace text keeps the .NET layout, each frame starting with three spaces and
            // "at".
            assertTrue(e.getStackTraceAsString(), e.getStackTraceAsString().startsWith("   at MelritiaTests.Thrower.Fail()"));
            // The first Java stack frame carries the .NET class and method names.
            assertEquals("MelritiaTests.Thrower", e.getStackTrace()[0].getClassName());
            assertEquals("Fail", e.getStackTrace()[0].getMethodName());

            NException inner = e.getInnerException();
            assertEquals("inner", inner.getMessage());
            assertEquals("System.ArgumentException", inner.getExceptionTypeName());
            // Splitting on either line ending isolates the first frame whether the trace uses CRLF
            // or LF.
            String innerFrame = inner.getStackTraceAsString().split("\r\n|\n")[0];
            // The inner frame includes the parameter list followed by a source file name and line.
            assertTrue(innerFrame, innerFrame.startsWith("   at MelritiaTests.Thrower.Inner(String what) in ") && innerFrame.endsWith("MelritiaTests.cs:line 59"));
            assertEquals("Inner", inner.getStackTrace()[0].getMethodName());
            // The chain ends here: the inner exception has no inner exception of its own.
            assertNull(inner.getInnerException());
        }
    }

    @Test
    public void anInnerExceptionThatWasNeverThrownHasNoTrace() throws Exception {
        try {
            Melritia.getType("MelritiaTests.Thrower").invoke("FailWrapped");
            fail("no exception arrived");
        } catch (NException e) {
            NException inner = e.getInnerException();
            assertEquals("never thrown", inner.getMessage());
            // The trace text is null, not an empty string.
            assertNull(inner.getStackTraceAsString());
        }
    }

    @Test
    public void legacyExceptionsArrivePlain() throws Exception {
        // The setting is global, so the finally block turns it off again for the tests that expect
        // NException.
        Melritia.setUseLegacyExceptions(true);
        try {
            Melritia.getType("MelritiaTests.Thrower").invoke("Fail");
            fail("no exception arrived");
        } catch (MelritiaException e) {
            assertFalse(e instanceof NException);
            assertTrue(e.getMessage(), e.getMessage().startsWith("System.InvalidOperationException: outer"));
        } finally {
            Melritia.setUseLegacyExceptions(false);
        }
    }
}
