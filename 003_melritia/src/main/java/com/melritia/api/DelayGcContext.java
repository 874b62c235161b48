package com.melritia.api;

import com.melritia.MelritiaException;

public class DelayGcContext {
    /**
     * Per-thread flag that starts false, so each thread begins outside a context and Begin or End
     * on one thread leaves the others unchanged.
     */
    private static final ThreadLocal<Boolean> isInContext = new ThreadLocal<Boolean>() {
        protected Boolean initialValue() {
            return false;
        }
    };

    public static Boolean getIsInContext() {
        return isInContext.get();
    }

    private static void setIsInContext(Boolean isInContext) {
        DelayGcContext.isInContext.set(isInContext);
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
        setIsInContext(false);
    }
}
