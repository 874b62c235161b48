/*
 * Exercises instance members of .NET objects from Java: set, get, invoke, getIndex and setIndex on
 * a StringBuilder, a test-library object, an ArrayList, a generic Dictionary and .NET arrays.
 * getIndexRef and getRef are used where the result is wanted as an NObject. It checks arrays in
 * both directions, including widened element types for unsigned and decimal arrays and primitive
 * Java arrays passed as arrays of boxes. Unknown members, unfit value types and missing indexers
 * are refused with set messages.
 */
package com.melritia.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NObject;
import com.melritia.api.types.NUInt;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class InstanceMembersIT {

    @BeforeClass
    public static void referenceTestLibrary() throws Exception {
        Melritia.addReference(System.getProperty("melritia.testLibrary"));
    }

    @Test
    public void methodsFieldsPropertiesAndIndexersOfAnObject() throws Exception {
        NObject text = Melritia.New("System.Text.StringBuilder", "abc");
        // set returns the same object, so calls can be chained.
        assertEquals(text, text.set("Length", 2));
        assertEquals("ab", text.invoke("ToString"));
        assertEquals(2, (int) text.get("Length"));
        // The StringBuilder's char indexer returns a Java char.
        assertEquals('b', (char) text.getIndex(1));
        text.setIndex(0, 'x');
        assertEquals("xb", text.invoke("ToString"));

        NObject sample = Melritia.New("MelritiaTests.Sample");
        sample.set("Label", "changed");
        assertEquals("changed", sample.get("Label"));

        NObject list = Melritia.New("System.Collections.ArrayList");
        list.invoke("Add", "first");
        list.invoke("Add", text);
        assertEquals("first", list.getIndex(0));
        // The element is a StringBuilder, so getIndexRef returns it as an NObject on which
        // ToString can be called.
        assertEquals("xb", list.getIndexRef(1).invoke("ToString"));
        list.setIndex(0, "second");
        assertEquals("second", list.getIndex(0));

        // Type arguments given as name strings close Dictionary`2 over String and Int32; setIndex
        // on an absent key adds it.
        NObject counts = Melritia.getType("System.Collections.Generic.Dictionary`2", "System.String", "System.Int32").create();
        counts.setIndex("one", 1);
        assertEquals(1, (int) counts.getIndex("one"));

        // A type name ending in [] plus a length creates an array of that length, and an element
        // never set comes back null.
        NObject array = Melritia.New("System.Text.StringBuilder[]", 2);
        array.setIndex(1, text);
        assertEquals("xb", array.getIndexRef(1).invoke("ToString"));
        assertNull(array.getIndex(0));

        // The cast to Object passes the Character array as one argument instead of as varargs, so
        // the char-array constructor is used; Split receives one char array the same way.
        NObject csv = Melritia.New("System.String", (Object) new Character[] { 'a', ',', 'b' });
        assertArrayEquals(new String[] { "a", "b" }, (String[]) csv.invoke("Split", (Object) new Character[] { ',' }));
        // GetInterfaces returns a .NET array of Type, which arrives as an NObject[].
        Object[] interfaces = text.<NObject>invoke("GetType").invoke("GetInterfaces");
        assertTrue(interfaces instanceof NObject[] && interfaces.length > 0);

        // Elements of unsigned and decimal arrays arrive widened, as single values do.
        NObject unsigned = Melritia.New("System.UInt32[]", 1);
        // NUInt carries 4294967295, beyond Java int, and the UInt32 array comes back as Long[]. In
        // the same way UInt16 arrives as Integer, UInt64 as BigInteger and Decimal as BigDecimal.
        unsigned.setIndex(0, new NUInt(4294967295L));
        assertArrayEquals(new Long[] { 4294967295L }, (Long[]) unsigned.invoke("Clone"));
        assertArrayEquals(new Integer[] { 0 }, (Integer[]) Melritia.New("System.UInt16[]", 1).invoke("Clone"));
        assertArrayEquals(new BigInteger[] { BigInteger.ZERO }, (BigInteger[]) Melritia.New("System.UInt64[]", 1).invoke("Clone"));
        assertArrayEquals(new BigDecimal[] { BigDecimal.ZERO }, (BigDecimal[]) Melritia.New("System.Decimal[]", 1).invoke("Clone"));

        // Arrays of primitives go as arrays of their boxes.
        assertEquals("hi", Melritia.getType("System.Text.Encoding").getRef("UTF8").invoke("GetString", (Object) "hi".getBytes("UTF-8")));
        // Three ints of four bytes each give a ByteLength of 12.
        assertEquals(12, (int) Melritia.getType("System.Buffer").invoke("ByteLength", (Object) new int[] { 1, 2, 3 }));
    }

    @Test
    public void unknownMembersAndUnfitValuesAreRefused() throws Exception {
        NObject text = Melritia.New("System.Text.StringBuilder");
        // Each slot keeps one refusal message; a call that does not throw leaves its slot null,
        // and the matching assertion then fails.
        String[] refused = new String[4];
        try {
            text.get("NoSuchProperty");
        } catch (MelritiaException e) {
            refused[0] = e.getMessage();
        }
        try {
            text.invoke("NoSuchMethod", 1);
        } catch (MelritiaException e) {
            refused[1] = e.getMessage();
        }
        try {
            text.set("Length", "two");
        } catch (MelritiaException e) {
            refused[2] = e.getMessage();
        }
        try {
            text.getIndex("first");
        } catch (MelritiaException e) {
            refused[3] = e.getMessage();
        }
        assertEquals("'System.Text.StringBuilder' has no field or property 'NoSuchProperty'.", refused[0]);
        assertEquals("No method 'NoSuchMethod' of 'System.Text.StringBuilder' takes these 1 arguments.", refused[1]);
        // The string "two" cannot be stored in the Int32 Length.
        assertEquals("A value of type 'System.String' cannot be assigned to 'System.Int32'.", refused[2]);
        assertEquals("'System.Text.StringBuilder' has no indexer for this index.", refused[3]);
    }
}
