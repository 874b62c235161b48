/*
 * Checks that activation is one-shot even when the licence server refuses it. The refused call
 * still leaves Melritia activated with the requested framework and writes a licence file, and
 * every later activate overload or pre-activation setting is then rejected. Melritia keeps this
 * state in statics, so the test expects a JVM in which activate has not run yet.
 */
package com.melritia.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.MelritiaFramework;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ActivationIT {

    @Test
    public void theEngineRefusesTheActivationAndJavaEveryLaterOne() throws Exception {
        File licenceDirectory = Files.createTempDirectory("licence").toFile();
        // These settings only count before activate, as the refused setUseHardwareKey call near
        // the end shows; the hardware-key licence file checked below is written into this
        // directory.
        Melritia.setLicenseDirectory(licenceDirectory.getPath());
        Melritia.setUseHardwareKey(true);
        Melritia.setActivationRelay("relay.example", "signature");
        assertFalse(Melritia.isActivated());

        try {
            Melritia.activate("user@example.com", "KEY", MelritiaFramework.v40);
            fail("the licence server stand-in accepted an activation");
        } catch (MelritiaException e) {
            assertEquals("Activation refused by the licence server for 'user@example.com'.", e.getMessage());
        }
        // Activation has already taken hold when the refusal is thrown, so the state stays changed
        // despite the exception.
        assertTrue(Melritia.isActivated());
        assertEquals(MelritiaFramework.v40, Melritia.getFramework());
        assertTrue(new File(licenceDirectory, "melritia_hk.lic").exists());

        // One slot per rejected call; a slot stays null if its call did not throw, and the checks
        // below then fail.
        String[] refused = new String[5];
        try {
            Melritia.activate("OEM-KEY", MelritiaFramework.v45);
        } catch (MelritiaException e) {
            refused[0] = e.getMessage();
        }
        try {
            Melritia.activate("user@example.com", "KEY", "proxy:8080", MelritiaFramework.v45);
        } catch (MelritiaException e) {
            refused[1] = e.getMessage();
        }
        try {
            Melritia.activate("user@example.com", "KEY", "proxy:8080", "user", "password", MelritiaFramework.v45);
        } catch (MelritiaException e) {
            refused[2] = e.getMessage();
        }
        try {
            Melritia.activate("user@example.com", "KEY", "proxy:8080", "user", "password", "domain", MelritiaFramework.v45, "relay");
        } catch (MelritiaException e) {
            refused[3] = e.getMessage();
        }
        try {
            Melritia.setUseHardwareKey(false);
        } catch (MelritiaException e) {
            refused[4] = e.getMessage();
        }
        for (int i = 0; i < 4; i++) {
            assertTrue(refused[i], refused[i].contains("Activate method can be called only once."));
        }
        assertEquals("This method must be called before calling 'activate'.", refused[4]);
        // The framework from the first call survives the later attempts, which all asked for v45.
        assertEquals(MelritiaFramework.v40, Melritia.getFramework());
    }
}
