/*
 * Captures the welcome message from standard output before and after a first type lookup. It
 * checks that the version and config lines are present and that the state changes from not
 * initialized to initialized, with channel, framework, apartment and runtime details.
 */
package com.melritia.tests;

import static org.junit.Assert.assertTrue;

import com.melritia.Melritia;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class WelcomeMessageIT {

    @Test
    public void theMessageShowsTheVersionAndTheGatewayState() throws Exception {
        String before = welcomeMessage();
        // This lookup causes the state change between the two captures; its returned value is not
        // needed.
        Melritia.getType("System.String");
        String after = welcomeMessage();

        assertTrue(before, before.contains("Version: 1.0\nImplementation Version: 1.0.0\n"));
        assertTrue(before, before.contains("Configuration file 'melritia.xml': not detected."));
        assertTrue(before, before.contains("State: Melritia is not initialized"));
        assertTrue(after, after.contains("State: Melritia is initialized\nCommunication channel: JNI Binary Protocol\n"
                + "Loaded .NET Framework: v35\n"));
        assertTrue(after, after.contains("Loaded apartment state: MTA\nVC++ Runtime: vc90 (Visual Studio 2008 C++ Runtime)\n"));
    }

    private static String welcomeMessage() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The bytes are decoded with the same UTF-8 charset when returned.
        System.setOut(new PrintStream(output, true, "UTF-8"));
        try {
            Melritia.showWelcomeMessage();
        } finally {
            // Restoring in finally keeps later output on the real console even if showing the
            // message throws.
            System.setOut(console);
        }
        return output.toString("UTF-8");
    }
}
