/*
 * Checks the option that lets a Java object be passed to .NET as the NObject in its private field
 * named handle. With the option off, such an object is refused as an unsupported type. With it on,
 * the object arrives as its StringBuilder. An object whose handle is null is refused again.
 */
package com.melritia.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NObject;

import org.junit.Test;

public class PrivateHandleFieldIT {

    /** A Java class that keeps its .NET object in a private field named handle. */
    static class Text {
        /**
         * Filled by the constructor; the test sets it to null to check the no-handle case.
         */
        private NObject handle;

        Text(String value) throws MelritiaException {
            handle = Melritia.New("System.Text.StringBuilder", value);
        }
    }

    @Test
    public void anObjectWithAHandleFieldIsPassedAsItsDotNetObject() throws Exception {
        NObject list = Melritia.New("System.Collections.ArrayList");
        try {
            list.invoke("Add", new Text("off"));
            fail("the handle field was used while the option was off");
        } catch (MelritiaException e) {
            assertEquals("Provided data type is not implemented: " + Text.class.getName(), e.getMessage());
        }

        // From here on, a Text argument is sent as the object in its handle field.
        Melritia.setUsePrivateHandleField(true);
        list.invoke("Add", new Text("on"));
        // The ArrayList now holds the StringBuilder itself, so ToString gives "on".
        assertEquals("on", list.getIndexRef(0).invoke("ToString"));

        // With no handle yet, the object goes as any other Java object.
        Text empty = new Text("none");
        empty.handle = null;
        try {
            list.invoke("Add", empty);
            fail("an object without a handle was passed");
        } catch (MelritiaException e) {
            assertEquals("Provided data type is not implemented: " + Text.class.getName(), e.getMessage());
        }
    }
}
