/*
 * Checks how .NET enum values cross into Java as NEnum, carrying the enum type name, the constant
 * name and the number. It also checks how enum values go back to .NET: an NEnum built by name, one
 * built with its number, and one made from a Java enum that mirrors a .NET enum in the test
 * library. A separate test covers equality, which compares type and constant names only.
 */
package com.melritia.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.melritia.Melritia;
import com.melritia.api.NEnum;
import com.melritia.api.NType;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class EnumsIT {

    /** Mirrors the .NET enum com.melritia.tests.EnumsIT+Shade of the test library. */
    enum Shade {
        Light, Dark
    }

    @Test
    public void enumsTravelByNameAndNumber() throws Exception {
        // The DayOfWeek property of the constructed DateTime returns an NEnum rather than a plain
        // number.
        NEnum day = Melritia.New("System.DateTime", 2024, 1, 5).get("DayOfWeek");
        assertEquals("System.DayOfWeek", day.getEnumName());
        assertEquals("Friday", day.getValueName());
        assertEquals(5, (int) day.getValue());

        NType convert = Melritia.getType("System.Convert");
        assertEquals(5, (int) convert.invoke("ToInt32", day));
        // The short name "DayOfWeek" is accepted when converting, and Tuesday gives 2.
        assertEquals(2, (int) convert.invoke("ToInt32", new NEnum("DayOfWeek", "Tuesday")));
        assertEquals(3, (int) convert.invoke("ToInt32", new NEnum("System.DayOfWeek", "", 3)));

        // The test library must be referenced before the Shade type can be resolved by its name.
        Melritia.addReference(System.getProperty("melritia.testLibrary"));
        NEnum dark = NEnum.fromJavaEnum(Shade.Dark);
        assertEquals("com.melritia.tests.EnumsIT+Shade", dark.getEnumName());
        // The .NET Shade gives Dark the value 7, not its Java ordinal 1.
        assertEquals(7, (int) convert.invoke("ToInt32", dark));
        // Enum.Parse returns an NEnum that is equal to the one made from the Java enum and has the
        // same hash, as the HashSet lookup shows.
        NEnum parsed = Melritia.getType("System.Enum").invoke("Parse", Melritia.getType(dark.getEnumName()), "Dark");
        assertEquals(dark, parsed);
        assertTrue(new HashSet<>(Arrays.asList(dark)).contains(parsed));
        assertEquals(7, (int) parsed.getValue());
    }

    @Test
    public void equalityComparesTypeAndConstantNames() {
        // The numbers 5 and 0 differ, yet the values are equal, so equality ignores the number.
        assertEquals(new NEnum("System.DayOfWeek", "Friday", 5), new NEnum("System.DayOfWeek", "Friday", 0));
        assertNotEquals(new NEnum("System.DayOfWeek", "Friday"), new NEnum("System.DayOfWeek", "Monday"));
        // A short type name and a full type name are not treated as equal here.
        assertNotEquals(new NEnum("System.DayOfWeek", "Friday"), new NEnum("DayOfWeek", "Friday"));
        assertNotEquals(new NEnum("System.DayOfWeek", "Friday"), "Friday");
    }
}
