package com.dorrerio.ndutils.hotspots;

/**
 * Marker type for queue entries; each element is itself iterable over further elements.
 */
public interface IQueueElement extends Iterable<IQueueElement>
{
}
