/*
 * STA must be chosen before the gateway starts and only works with framework v40. With the default
 * v35 the first engine call is refused and nothing is activated; activation with v40 then starts
 * an engine that reports STA, and the apartment state is locked from then on.
 */
package com.melritia.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melritia.Melritia;
import com.melritia.MelritiaApartmentState;
import com.melritia.MelritiaException;
import com.melritia.MelritiaFramework;

import org.junit.Test;

public class ApartmentStateIT {

    @Test
    public void staNeedsV40AndReachesTheEngine() throws Exception {
        Melritia.setApartmentState(MelritiaApartmentState.STA);
        try {
            // Any call that reaches the engine starts it with the framework selected so far, which
            // is v35 here.
            Melritia.getType("System.String");
            fail("STA was accepted with v35");
        } catch (MelritiaException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("STA apartment state is not supported if .NET Framework 3.5 is selected."));
        }
        assertFalse(Melritia.isActivated());

        try {
            Melritia.activate("user@example.com", "KEY", MelritiaFramework.v40);
        } catch (MelritiaException refusedByTheLicenceServer) {
            // ActivationIT tests the refusal; here activate only creates the gateway with v40.
        }
        assertEquals(MelritiaFramework.v40, Melritia.getFramework());
        // The engine type itself reports the apartment state it was started with.
        assertEquals("STA", Melritia.getType("SicsClrController.Engine").get("ApartmentState"));

        try {
            Melritia.setApartmentState(MelritiaApartmentState.MTA);
            fail("the apartment state changed after the gateway was created");
        } catch (MelritiaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("You cannot modify apartment state after initializing melriTia."));
        }
    }
}
