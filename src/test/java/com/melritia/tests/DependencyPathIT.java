/*
 * Checks that an assembly not found by its name alone is found once setDependencyPath maps that
 * name to the file given by the melritia.testLibrary system property.
 */
package com.melritia.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melritia.Melritia;
import com.melritia.MelritiaException;

import org.junit.Test;

public class DependencyPathIT {

    @Test
    public void anAssemblyIsFoundAtThePathGivenForItsName() throws Exception {
        // The lookup has to fail first, or the later success would not show that the mapping was
        // used.
        try {
            Melritia.reference("MelritiaTests");
            fail("the assembly was found without its path");
        } catch (MelritiaException e) {
            assertEquals("Assembly 'MelritiaTests' cannot be found.", e.getMessage());
        }
        Melritia.setDependencyPath("MelritiaTests", System.getProperty("melritia.testLibrary"));
        assertEquals("initial", Melritia.reference("MelritiaTests").create("MelritiaTests.Sample").get("Label"));
    }
}
