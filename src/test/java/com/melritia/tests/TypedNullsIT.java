/*
 * Checks NNull, a null that carries a .NET type so that overload choice can use it. As String,
 * Convert.ToString takes the String overload and returns null; as Object it takes the Object
 * overload. Equality treats a short name as its System-qualified form, and the hash agrees.
 */
package com.melritia.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.melritia.Melritia;
import com.melritia.api.NNull;
import com.melritia.api.NType;

import org.junit.Test;

public class TypedNullsIT {

    @Test
    public void aTypedNullPicksTheOverloadOfItsType() throws Exception {
        NType convert = Melritia.getType("System.Convert");
        // The type may be given as a name string or as a resolved NType, with the same overload
        // chosen.
        assertNull(convert.invoke("ToString", new NNull("System.String")));
        assertEquals("", convert.invoke("ToString", new NNull("System.Object")));
        assertNull(convert.invoke("ToString", new NNull(Melritia.getType("String"))));
        assertEquals("", convert.invoke("ToString", new NNull(Melritia.getType("System.Object"))));
    }

    @Test
    public void equalityTakesShortNamesForTheirQualifiedForms() throws Exception {
        // An NType built locally with a type name is enough to compare against a name-string
        // NNull.
        NType string = new NType(null, 1, "System.String");
        assertEquals(new NNull("System.String"), new NNull("String"));
        assertEquals(new NNull(string), new NNull("String"));
        assertEquals(new NNull(string).hashCode(), new NNull("String").hashCode());
        // Different namespaces stay unequal even when the short names match.
        assertNotEquals(new NNull("A.String"), new NNull("B.String"));
        assertNotEquals(new NNull("System.String"), "System.String");
    }
}
