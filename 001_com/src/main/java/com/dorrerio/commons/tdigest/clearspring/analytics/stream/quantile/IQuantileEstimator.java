/*
 * Defines an estimator that takes long samples through offer and returns the value at fraction q.
 */
package com.dorrerio.commons.tdigest.clearspring.analytics.stream.quantile;

public interface IQuantileEstimator
{
    void offer(long value);
    long getQuantile(double q);
}
