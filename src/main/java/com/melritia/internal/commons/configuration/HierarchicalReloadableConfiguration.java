package com.melritia.internal.commons.configuration;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.Lock;
import org.apache.commons.configuration.reloading.Reloadable;

/**
 * <p>Extends HierarchicalConfiguration to implement Reloadable by providing a lock
 * object that can be used to synchronize reloading.</p>
 */
public class HierarchicalReloadableConfiguration extends HierarchicalConfiguration implements Reloadable {
    
    /**
     * The name given to every lock that this class creates itself.
     */
    private static final String LOCK_NAME = "HierarchicalReloadableConfigurationLock";
    
    private final Object reloadLock;
    
    /**
     * Default constructor.
     */
    public HierarchicalReloadableConfiguration() {
        super();
        reloadLock = new Lock(LOCK_NAME);
    }
    
    /**
     * Lock-aware constructor.
     * @param lock The lock used for synchronization; a new one is created if null.
     */
    public HierarchicalReloadableConfiguration(Object lock) {
        super();
        // A null argument is replaced by a new lock, so getReloadLock never returns null.
        reloadLock = lock != null ? lock : new Lock(LOCK_NAME);
    }
    
    /**
     * Builds a HierarchicalReloadableConfiguration based on the passed configuration.
     * @param c The HierarchicalConfiguration to start from.
     */
    public HierarchicalReloadableConfiguration(HierarchicalConfiguration c) {
        super(c);
        // The copy gets its own new lock and does not share the lock of c.
        reloadLock = new Lock(LOCK_NAME);
    }
    
    /**
     * Returns the ReloadLock for this object.
     *
     * @return The lock.
     */
    @Override
    public Object getReloadLock() {
        return reloadLock;
    }
}
