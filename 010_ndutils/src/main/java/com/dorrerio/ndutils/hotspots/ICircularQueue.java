package com.dorrerio.ndutils.hotspots;

import java.util.Iterator;

/**
 * Circular queue contract over IQueueElement that also exposes the newest element, bulk clearing,
 * a hotspot flag and iteration starting some steps back from the rear.
 */
public interface ICircularQueue extends Iterable<IQueueElement> {
	public void enque (IQueueElement e);
	public IQueueElement dequeue ();
	public IQueueElement peek();
	public IQueueElement traverseRear();
	public void dequeAll();
	public void dequeAllExceptRear();
	public boolean isHotspot();
	public Iterator<IQueueElement> iterator(int fromRearIndex);
}
