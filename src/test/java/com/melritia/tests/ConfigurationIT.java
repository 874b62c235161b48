/*
 * Runs a child JVM against a melritia.xml written into a fresh working directory, then checks what
 * Melritia's welcome message reports. A well-formed file is applied, including its activation,
 * references, dependencies and settings. A malformed one is reported and treated as absent.
 */
package com.melritia.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melritia.Melritia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Melritia reads melritia.xml from the working directory when the class loads, so each case runs
 * this class's main in a JVM whose working directory holds the file.
 */
public class ConfigurationIT {

    /**
     * Touching Melritia here is what loads the class in the child; the welcome message then prints
     * the state that the tests search for.
     */
    public static void main(String[] args) {
        Melritia.showWelcomeMessage();
    }

    @Test
    public void theFileIsAppliedInOrderAndItsActivationRefused() throws Exception {
        String output = runWith("<melritia>"
                + "<activation><email>user@example.com</email><licencekey>KEY</licencekey>"
                + "<relay>relay.example</relay><relaySignature>signature</relaySignature></activation>"
                + "<settings><framework>v40</framework><apartmentState>STA</apartmentState>"
                + "<useLegacyExceptions>true</useLegacyExceptions></settings>"
                + "<references><reference>System.Xml</reference><reference>System.Drawing</reference></references>"
                + "<dependencies><dependency><name>Dependency</name><path>/opt/Dependency.dll</path></dependency></dependencies>"
                + "</melritia>");

        // The activation from the file is refused like any other, yet the settings listed after it
        // are still reported as loaded.
        assertTrue(output, output.contains("MelritiaException: Activation refused by the licence server for 'user@example.com'."));
        assertTrue(output, output.contains("Configuration file 'melritia.xml': detected."));
        // References are printed one per line with a "> " prefix, in file order; dependencies also
        // show their path in brackets.
        assertTrue(output, output.contains("> System.Xml\n> System.Drawing\n"));
        assertTrue(output, output.contains("> Dependency [/opt/Dependency.dll]"));
        assertTrue(output, output.contains("State: Melritia is initialized"));
        assertTrue(output, output.contains("Loaded .NET Framework: v40"));
        assertTrue(output, output.contains("Loaded apartment state: STA"));
        assertTrue(output, output.contains("Use legacy exceptions: true"));
        assertTrue(output, output.contains("Activation Relay: relay.example"));
    }

    @Test
    public void aMalformedFileIsReportedAndIgnored() throws Exception {
        // The settings element is never closed, so the XML cannot be parsed.
        String output = runWith("<melritia><settings></melritia>");

        assertTrue(output, output.contains("Structure of XML configuration file is incorrect."));
        assertTrue(output, output.contains("Configuration file 'melritia.xml': not detected."));
        assertTrue(output, output.contains("State: Melritia is not initialized"));
        // Nothing from a malformed file is applied, its activation included.
        assertFalse(output, output.contains("Activation refused"));
    }

    private static String runWith(String configuration) throws Exception {
        File directory = Files.createTempDirectory("configuration").toFile();
        Files.write(new File(directory, "melritia.xml").toPath(), configuration.getBytes(StandardCharsets.UTF_8));
        // The child uses this JVM's java binary and class path and runs this class's main. Stderr
        // is merged into stdout, so exception messages land in the same captured text.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), ConfigurationIT.class.getName())
                .directory(directory).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[4096];
        // Reads until the stream ends, which happens when the child exits, then waits for the exit
        // itself.
        for (int read; (read = in.read(buffer)) > 0;) {
            output.write(buffer, 0, read);
        }
        process.waitFor();
        return output.toString("UTF-8");
    }
}
