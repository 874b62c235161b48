/*
 * Exercises static members through NType: overloaded methods chosen by argument types, constants
 * and properties read with get or getRef, and static fields or properties written with set, on
 * framework types and on a test-library type.
 */
package com.melritia.tests;

import static org.junit.Assert.assertEquals;

import com.melritia.Melritia;
import com.melritia.api.NType;

import org.junit.Test;

public class StaticMembersIT {

    @Test
    public void staticMethodsFieldsAndPropertiesOfAType() throws Exception {
        NType math = Melritia.getType("System.Math");
        assertEquals(7, (int) math.invoke("Max", 3, 7));
        // Long arguments select the Int64 overload, which returns a Java long.
        assertEquals(7L, (long) math.invoke("Max", 3L, 7L));
        assertEquals(Math.PI, math.<Double>get("PI"), 0);
        assertEquals(Integer.MAX_VALUE, (int) Melritia.getType("System.Int32").get("MaxValue"));
        // getRef keeps the static Encoding as an NObject so its property can be read.
        assertEquals("utf-8", Melritia.getType("System.Text.Encoding").getRef("UTF8").get("WebName"));

        Melritia.addReference(System.getProperty("melritia.testLibrary"));
        NType sample = Melritia.getType("MelritiaTests.Sample");
        sample.set("Counter", 5);
        assertEquals(5, (int) sample.get("Counter"));
        NType culture = Melritia.getType("System.Globalization.CultureInfo");
        // An NObject from getRef is assigned to a static property, and reading it back gives the
        // invariant culture.
        culture.set("DefaultThreadCurrentCulture", culture.getRef("InvariantCulture"));
        assertEquals("", culture.getRef("DefaultThreadCurrentCulture").get("Name"));
    }
}
