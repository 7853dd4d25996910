/*
 * Base Callable for monitors that stores a logger and a set of type names, and whose call returns
 * false unless a subclass overrides it.
 */
package com.dorrerio.commons.monitors.jmxmon.monitors;

import java.util.HashSet;
import java.util.concurrent.Callable;

public abstract class AbstractMonitor implements Callable<Boolean> {

    protected MonitorLogger logger;
    protected HashSet<String> wrapperClassSet;

    public AbstractMonitor(MonitorLogger logger, HashSet<String> wrapperClassSet) {
        this.logger = logger;
        this.wrapperClassSet = wrapperClassSet;
    }

    public Boolean call() throws Exception {
        return false;
    }

}
