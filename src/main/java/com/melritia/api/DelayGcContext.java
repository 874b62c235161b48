/*
 * Keeps a per-thread flag that callers read with getIsInContext: the constructor and Begin raise
 * it on the calling thread, End lowers it, and finalizing an instance lowers the flag of the
 * thread that built it.
 */
package com.melritia.api;

import com.melritia.MelritiaException;

import java.util.concurrent.atomic.AtomicBoolean;

public class DelayGcContext {
    /**
     * Each thread gets its own flag, starting false, so a thread that never called Begin or built
     * an instance reads false.
     */
    private static final ThreadLocal<AtomicBoolean> isInContext = new ThreadLocal<AtomicBoolean>() {
        protected AtomicBoolean initialValue() {
            return new AtomicBoolean(false);
        }
    };

    /**
     * The flag of the thread that created this context; finalize, which runs on another thread,
     * clears it.
     */
    private final AtomicBoolean creatorIsInContext = isInContext.get();

    public static Boolean getIsInContext() {
        return isInContext.get().get();
    }

    private static void setIsInContext(Boolean isInContext) {
        DelayGcContext.isInContext.get().set(isInContext);
    }

    public DelayGcContext() {
        setIsInContext(true);
    }

    public static void Begin() {
        setIsInContext(true);
    }

    public static void End() {
        setIsInContext(false);
    }

    @Override
    protected void finalize() throws MelritiaException {
        creatorIsInContext.set(false);
    }
}
