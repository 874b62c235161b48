/*
 * Checks that generic() closes a generic method over the given type arguments before invoke. This
 * is done on an instance from the test library and on static methods of System.Linq.Enumerable and
 * System.Array.
 */
package com.melritia.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melritia.Melritia;
import com.melritia.api.NObject;
import com.melritia.api.NType;

import org.junit.Test;

public class GenericMethodsIT {

    @Test
    public void genericArgumentsCloseTheMethod() throws Exception {
        // addReference takes several assemblies in one call; System.Core is needed for Enumerable.
        Melritia.addReference(System.getProperty("melritia.testLibrary"), "System.Core");
        NType text = Melritia.getType("System.String");
        NType number = Melritia.getType("System.Int64");

        NObject sample = Melritia.New("MelritiaTests.Sample");
        // The Java long 5L matches the Int64 closing, and Describe reports the type name with the
        // value.
        assertEquals("Int64:5", sample.generic(number).invoke("Describe", 5L));
        assertEquals("String:five", sample.generic(text).invoke("Describe", "five"));

        NType enumerable = Melritia.getType("System.Linq.Enumerable");
        // Repeat's result stays an NObject; ToArray then turns it into a Java String array.
        NObject repeated = enumerable.generic(text).invoke("Repeat", "a", 3);
        assertArrayEquals(new String[] { "a", "a", "a" }, (String[]) enumerable.generic(text).invoke("ToArray", repeated));
        assertArrayEquals(new String[0], (String[]) Melritia.getType("System.Array").generic(text).invoke("Empty"));
    }
}
