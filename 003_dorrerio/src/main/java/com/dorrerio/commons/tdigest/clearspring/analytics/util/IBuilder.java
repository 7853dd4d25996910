package com.dorrerio.commons.tdigest.clearspring.analytics.util;

/**
 * A simple builder interface
 *
 * @param <T> the type of object created by this builder
 */
public interface IBuilder<T> {
    /**
     * @return a new instance of T
     */
    T build();
    
    /**
     * @return size of T
     */
    int sizeof();
}
