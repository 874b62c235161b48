/*
 * Subscribes Java listeners to events of .NET objects and checks what reaches them. Each listener
 * on an event is called with the event's arguments as an Object array. Removing one listener
 * leaves the others in place, a result listener's return value becomes the event's result, and
 * releaseEventsSubscriptions drops the object's subscriptions. A framework event is also checked,
 * where the listener receives the sender and the event arguments as NObjects.
 */
package com.melritia.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melritia.Melritia;
import com.melritia.api.NEnum;
import com.melritia.api.NEventListener;
import com.melritia.api.NEventWithResultListener;
import com.melritia.api.NObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class EventsIT {

    /**
     * Runs once before the tests, because the Sample type lives in the test library.
     */
    @BeforeClass
    public static void referenceTestLibrary() throws Exception {
        Melritia.addReference(System.getProperty("melritia.testLibrary"));
    }

    @Test
    public void eventsRaisedInDotNetReachTheJavaListeners() throws Exception {
        final List<Object[]> received = new ArrayList<Object[]>();
        NEventListener first = new NEventListener() {
            @Override
            public void eventOccurred(Object[] eventArgs) {
                received.add(eventArgs);
            }
        };
        NEventListener second = new NEventListener() {
            @Override
            public void eventOccurred(Object[] eventArgs) {
                received.add(new Object[] { "second" });
            }
        };
        NObject sample = Melritia.New("MelritiaTests.Sample");
        sample.addEventListener("Notified", first);
        sample.addEventListener("Notified", second);
        // Both listeners run for one raise, adding two entries; the check on entry 0 expects the
        // first-added listener to run first.
        sample.invoke("Notify", "hello", 42);
        assertEquals(2, received.size());
        assertArrayEquals(new Object[] { "hello", 42 }, received.get(0));

        sample.removeEventListener("Notified", second);
        // Only the first listener remains, so the count rises to 3 and entry 2 holds the new
        // arguments.
        sample.invoke("Notify", "again", 1);
        assertEquals(3, received.size());
        assertArrayEquals(new Object[] { "again", 1 }, received.get(2));

        sample.addEventListener("Asked", new NEventWithResultListener() {
            @Override
            public Object eventOccurred(Object[] eventArgs) {
                return (Integer) eventArgs[0] * 2;
            }
        });
        // The result listener doubles 21, and Ask returns that 42.
        assertEquals(42, (int) sample.invoke("Ask", 21));

        // After the release, Notify reaches no listener, so the count stays 3, and Ask is expected
        // to return 0.
        sample.releaseEventsSubscriptions();
        sample.invoke("Notify", "released", 0);
        assertEquals(3, received.size());
        assertEquals(0, (int) sample.invoke("Ask", 21));
    }

    @Test
    public void aFrameworkEventPassesItsSenderAndArguments() throws Exception {
        final List<Object[]> received = new ArrayList<Object[]>();
        // The System assembly is referenced to make ObservableCollection resolvable.
        Melritia.addReference("System");
        NObject collection = Melritia.getType("System.Collections.ObjectModel.ObservableCollection`1", "System.String").create();
        collection.addEventListener("CollectionChanged", new NEventListener() {
            @Override
            public void eventOccurred(Object[] eventArgs) {
                received.add(eventArgs);
            }
        });
        collection.invoke("Add", "item");
        assertEquals(1, received.size());
        // Element 0 is the sender, the collection now holding one item; element 1 is the event
        // arguments, whose Action enum is Add.
        assertEquals(1, (int) ((NObject) received.get(0)[0]).get("Count"));
        assertEquals("Add", ((NObject) received.get(0)[1]).<NEnum>get("Action").getValueName());
    }
}
