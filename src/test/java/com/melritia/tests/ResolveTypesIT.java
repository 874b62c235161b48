/*
 * Checks type resolution by name. A short name gives the same type as the full one, and generic
 * definitions close over arguments given as NType or as name strings, which can be mixed. An
 * unknown name is refused with a set message.
 */
package com.melritia.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NObject;
import com.melritia.api.NType;

import org.junit.Test;

public class ResolveTypesIT {

    @Test
    public void typesResolveByFullAndShortNameAndAsClosedGenerics() throws Exception {
        NType full = Melritia.getType("System.Text.StringBuilder");
        NType simple = Melritia.getType("StringBuilder");
        // An equal oid shows that the short name resolved to the same .NET type.
        assertEquals(full.getOid(), simple.getOid());

        NType list = Melritia.getType("System.Collections.Generic.List`1", Melritia.getType("String"));
        NObject names = list.create();
        names.invoke("Add", "a");
        // The closed type prints with its argument in brackets.
        assertEquals("System.Collections.Generic.List`1[System.String]", names.<NObject>invoke("GetType").invoke("ToString"));
        NType dictionary = Melritia.getType("Dictionary`2", "System.String", Melritia.getType("System.Int32"));
        // A closed generic type's Name is its definition name with the arity suffix.
        assertEquals("Dictionary`2", dictionary.create().<NObject>invoke("GetType").get("Name"));
    }

    @Test
    public void anUnknownTypeIsRefused() throws Exception {
        try {
            Melritia.getType("No.Such.Type");
            fail("an unknown type was resolved");
        } catch (MelritiaException e) {
            assertEquals("Type 'No.Such.Type' cannot be found.", e.getMessage());
        }
    }
}
