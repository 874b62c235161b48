/*
 * Tests by-ref argument passing. NOut and NRef wrap an AtomicReference, NEnum, NObject or NObject
 * array, and after invoke the engine's value replaces what the wrapper held: a primitive, an enum,
 * an object, a resized array, or an object filled into a null through its declared .NET type. A
 * second case pins the messages thrown when a null is wrapped without that type.
 */
package com.melritia.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NEnum;
import com.melritia.api.NObject;
import com.melritia.api.NType;
import com.melritia.api.keywords.NOut;
import com.melritia.api.keywords.NRef;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.NullArgumentException;
import org.junit.Test;

public class ByRefArgumentsIT {

    @Test
    public void outAndRefValuesAreWrittenBack() throws Exception {
        AtomicReference<Integer> parsed = new AtomicReference<Integer>(0);
        // TryParse returns true and writes 42 into the AtomicReference passed as the out argument.
        assertEquals(true, Melritia.getType("System.Int32").invoke("TryParse", "42", new NOut(parsed)));
        assertEquals(42, (int) parsed.get());

        // The sample assembly's path comes from the melritia.testLibrary system property.
        Melritia.addReference(System.getProperty("melritia.testLibrary"));
        AtomicReference<Integer> quotient = new AtomicReference<Integer>(0);
        AtomicReference<Integer> remainder = new AtomicReference<Integer>(0);
        // Out and ref values come back in argument order, whatever plain arguments sit between
        // them: 17 divided by 5 gives quotient 3 and remainder 2.
        Melritia.getType("MelritiaTests.Sample").invoke("Divide", 17, new NOut(quotient), 5, new NRef(remainder));
        assertEquals(3, (int) quotient.get());
        assertEquals(2, (int) remainder.get());

        NEnum day = new NEnum("System.DayOfWeek", "Monday", 1);
        NType dayOfWeek = Melritia.getType("System.DayOfWeek");
        // The NEnum starts as Monday (1) and is updated in place to Sunday, whose value is 0.
        assertEquals(true, Melritia.getType("System.Enum").generic(dayOfWeek).invoke("TryParse", "Sunday", new NOut(day)));
        assertEquals("Sunday", day.getValueName());
        assertEquals(0, (int) day.getValue());

        NObject first = Melritia.New("System.Text.StringBuilder", "first");
        NObject second = Melritia.New("System.Text.StringBuilder", "second");
        NRef location = new NRef(first);
        NObject previous = Melritia.getType("System.Threading.Interlocked").invoke("Exchange", location, second);
        assertEquals("first", previous.invoke("ToString"));
        assertSame(first, location.getArgument());

        // A ref array may be replaced, not just changed: Resize to 3 leaves a new three-element
        // array in the wrapper, with the old elements copied over and the new slot null.
        NOut array = new NRef(new NObject[] { first, second });
        Melritia.getType("System.Array").generic(Melritia.getType("System.Text.StringBuilder")).invoke("Resize", array, 3);
        Object[] resized = (Object[]) array.getArgument();
        assertEquals(3, resized.length);
        assertEquals("second", ((NObject) resized[1]).invoke("ToString"));
        assertNull(resized[2]);

        NObject builders = Melritia.getType("System.Collections.Generic.Dictionary`2", "System.String", "System.Text.StringBuilder").create();
        builders.setIndex("key", first);
        // A null NObject is accepted only with its .NET type given; TryGetValue then fills the
        // slot with the builder stored under the key.
        NOut found = new NOut((NObject) null, "System.Text.StringBuilder");
        assertEquals(true, builders.invoke("TryGetValue", "key", found));
        assertEquals("first", ((NObject) found.getArgument()).invoke("ToString"));
    }

    @Test
    public void nullArgumentsNeedTheirDotNetType() {
        String[] refused = new String[5];
        try {
            new NOut((NObject) null);
        } catch (MelritiaException e) {
            refused[0] = e.getMessage();
        }
        try {
            new NOut(new AtomicReference<Integer>());
        } catch (MelritiaException e) {
            refused[1] = e.getMessage();
        }
        try {
            new NRef((NObject[]) null);
        } catch (MelritiaException e) {
            refused[2] = e.getMessage();
        }
        try {
            new NOut((NEnum) null);
        } catch (NullArgumentException e) {
            refused[3] = e.getMessage();
        }
        try {
            new NRef((NEnum) null);
        } catch (NullArgumentException e) {
            refused[4] = e.getMessage();
        }
        // Each message names the two-argument NOut constructor to use, even in the NRef array
        // case. A null NEnum instead fails with commons-lang's NullArgumentException, worded the
        // same for NOut and NRef.
        assertTrue(refused[0], refused[0].startsWith("When passing NULL value, constructor with NOut(NObject argument, String dotNetType)"));
        assertTrue(refused[1], refused[1].startsWith("When passing NULL value, constructor with NOut(AtomicReference<?> argument, String dotNetType)"));
        assertTrue(refused[2], refused[2].startsWith("When passing NULL value, constructor with NOut(NObject[] argument, String dotNetType)"));
        assertTrue(refused[3], refused[3].startsWith("When passing NULL value"));
        assertEquals(refused[3], refused[4]);
    }
}
