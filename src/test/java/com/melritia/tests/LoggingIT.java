/*
 * Captures System.out and writes to a temporary log file while debug logging is on, then checks
 * that both the Java side and the engine record event subscriptions. The Java line for the second
 * subscription, made after debug is switched off, must be missing. The engine line for that
 * subscription must still appear.
 */
package com.melritia.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melritia.Melritia;
import com.melritia.api.Logger;
import com.melritia.api.NEventListener;
import com.melritia.api.NObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class LoggingIT {

    @Test
    public void theLibraryAndTheEngineLogToTheConsoleAndTheFile() throws Exception {
        Melritia.addReference(System.getProperty("melritia.testLibrary"));
        File file = File.createTempFile("melritia", ".log");
        PrintStream console = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The capturing stream flushes automatically, and the finally block restores the console
        // even if a call fails.
        System.setOut(new PrintStream(output, true, "UTF-8"));
        try {
            Logger.setDebug(true);
            Logger.setFilePath(file.getPath());
            NObject sample = Melritia.New("MelritiaTests.Sample");
            sample.addEventListener("Notified", new NEventListener());
            Logger.setDebug(false);
            sample.addEventListener("Asked", new NEventListener());
        } finally {
            System.setOut(console);
        }

        String log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The same checks run on the file contents and on the captured console text.
        for (String lines : new String[] { log, output.toString("UTF-8") }) {
            assertTrue(lines, lines.contains("NObject: Adding event listener for: Notified on oid: "));
            // Engine lines end in a newline, so the event name must close the line.
            assertTrue(lines, lines.contains("Engine: subscribeInstanceEvent Notified\n"));
            assertTrue(lines, lines.contains("Engine: subscribeInstanceEvent Asked\n"));
            assertFalse(lines, lines.contains("Adding event listener for: Asked"));
        }
    }
}
