/*
 * Checks that .NET objects are released once Java no longer holds their NObject: a dropped object
 * leaves the engine after garbage collection while a held one stays. Disposals made inside a
 * DelayGcContext are held back, and the test expects them to go out with a later disposal. Objects
 * are probed through the gateway by oid, and the probe fails once the engine has dropped them.
 */
package com.melritia.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.DelayGcContext;
import com.melritia.api.NObject;
import com.melritia.internal.IGateway;

import org.junit.Test;

public class LifetimeIT {

    @Test
    public void theEngineDropsTheObjectsThatJavaNoLongerHolds() throws Exception {
        IGateway gateway = Melritia.getGateway();
        long created = System.currentTimeMillis();
        // Only the oid string is kept, so the NObject is unreachable at once.
        String dropped = Melritia.New("System.Text.StringBuilder", "dropped").getOid();
        NObject kept = Melritia.New("System.Text.StringBuilder", "kept");
        waitUntilDisposed(gateway, dropped);

        // A collected context ends for the thread that made it.
        new DelayGcContext();
        // The context object is left unreachable, and collection repeats, up to 50 times, until
        // this thread is no longer in a context.
        for (int i = 0; i < 50 && DelayGcContext.getIsInContext(); i++) {
            collect();
        }
        // Outside any context, a newly dropped object is disposed as usual.
        waitUntilDisposed(gateway, Melritia.New("System.Text.StringBuilder", "undelayed").getOid());

        DelayGcContext.Begin();
        String delayed = Melritia.New("System.Text.StringBuilder", "delayed").getOid();
        DelayGcContext.End();
        collect();
        // Collected between Begin and End, the delayed object still answers.
        assertEquals("delayed", gateway.invokeMethod("ToString", delayed));

        // Delayed disposals go in one batch with the next disposal once 30 s have passed.
        Thread.sleep(Math.max(0, created + 31000 - System.currentTimeMillis()));
        String last = Melritia.New("System.Text.StringBuilder", "last").getOid();
        Melritia.Dispose();
        System.runFinalization();
        waitUntilDisposed(gateway, last);
        waitUntilDisposed(gateway, delayed);
        assertEquals("kept", kept.invoke("ToString"));
    }

    /**
     * Running finalization after gc lets pending finalizers act before the next probe.
     */
    private static void collect() {
        System.gc();
        System.runFinalization();
    }

    /**
     * Probes up to 100 times, 100 ms apart, collecting between tries; it returns on the expected
     * missing-object message, and any other message fails the assertion.
     */
    private static void waitUntilDisposed(IGateway gateway, String oid) throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                gateway.invokeMethod("ToString", oid);
            } catch (MelritiaException e) {
                assertEquals("Object '" + oid + "' does not exist in the engine.", e.getMessage());
                return;
            }
            collect();
            Thread.sleep(100);
        }
        // Reached only if the object still answered on every try.
        assertTrue("object " + oid + " was not disposed", false);
    }
}
