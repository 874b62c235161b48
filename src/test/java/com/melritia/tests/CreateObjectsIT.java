/*
 * Checks that each way of building a .NET object from Java picks the .NET constructor from the
 * count and types of the arguments. The ways covered are the Melritia New and create factories, an
 * NType's create, an NAssembly's create, and a Java subclass of NObject. The subclass instances
 * are then used as ordinary NObjects, including as an argument to another object's method.
 */
package com.melritia.tests;

import static org.junit.Assert.assertEquals;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NObject;

import org.junit.Test;

public class CreateObjectsIT {

    /** A Java class of a .NET type, created through NObject's protected constructors. */
    static class StringBuilder extends NObject {
        /**
         * Passes only the type name, so the parameterless StringBuilder constructor is expected.
         */
        StringBuilder() throws MelritiaException {
            super("System.Text.StringBuilder");
        }

        /**
         * A String and an int select the (String, Int32) constructor, so Capacity is later read
         * back as the given value.
         */
        StringBuilder(String value, int capacity) throws MelritiaException {
            super("System.Text.StringBuilder", value, capacity);
        }
    }

    @Test
    public void theArgumentsChooseTheConstructor() throws Exception {
        // New and create accept the same argument lists; with no arguments the new builder's
        // Length is 0.
        assertEquals(0, (int) Melritia.New("System.Text.StringBuilder").get("Length"));
        assertEquals("abc", Melritia.create("System.Text.StringBuilder", "abc").invoke("ToString"));
        assertEquals(100, (int) Melritia.New("System.Text.StringBuilder", 100).get("Capacity"));
        // A Java char and an int select String(Char, Int32), so 'x' repeated 3 times gives "xxx".
        assertEquals("xxx", Melritia.create("System.String", 'x', 3).invoke("ToString"));
        assertEquals(0, (int) Melritia.getType("System.Text.StringBuilder").create().get("Length"));
        assertEquals("ab", Melritia.getType("System.Text.StringBuilder").create("ab", 10).invoke("ToString"));
        // reference loads the assembly by name and creates the type from that assembly.
        assertEquals("x", Melritia.reference("mscorlib").create("System.Text.StringBuilder", "x").invoke("ToString"));
        assertEquals(0, (int) Melritia.reference("mscorlib").create("System.Text.StringBuilder").get("Length"));

        StringBuilder empty = new StringBuilder();
        StringBuilder text = new StringBuilder("hello", 64);
        // The Java subclass instance passed as an argument reaches .NET as its StringBuilder, so
        // Append copies "hello".
        empty.invoke("Append", text);
        assertEquals("hello", empty.invoke("ToString"));
        assertEquals(64, (int) text.get("Capacity"));
    }
}
