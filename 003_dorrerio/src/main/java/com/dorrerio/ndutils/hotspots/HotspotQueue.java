/*
 * Fixed-size circular buffer of IQueueElement that is filled at the rear, drained from the front,
 * and walked newest-to-oldest by a nested iterator. front, rear and number are state shared with
 * that iterator: its remove methods advance the queue's front and count directly, and it reads the
 * queue's own array rather than a copy. A read-only iterator can start a given distance before
 * rear so the newest elements are skipped. The isHotspot flag is carried alongside and cleared
 * when the queue is drained. Every operation may log through NDListener, depending on the trace
 * level held by the sensor object.
 */
package com.dorrerio.ndutils.hotspots;

import com.dorrerio.ndutils.NDAutoSensorUsingStackTrace;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;

import java.util.Iterator;

/**
 * This class implements the Queue functionality using a circular array. The queue stores elements of the type
 * IQueueElement. Elements are added at the rear index and removed from the front index. The iterators walk the
 * elements backwards, starting from the rear index towards the front index.
 */

public class HotspotQueue implements ICircularQueue
{
  /**
   * Backing ring; its length, not maxSize, is what every index wrap and fullness check uses.
   */
  private IQueueElement[] circularQueueAr;

  private int maxSize; // size of the array
  /**
   * Slot the next enque writes to; the newest element sits one slot behind it.
   */
  private int rear;
  /**
   * Slot of the oldest element, which dequeue and peek read.
   */
  private int front;
  /**
   * Element count, kept separately because front == rear cannot tell an empty ring from a full
   * one.
   */
  private int number;
  private boolean isHotspot = false;
  
  NDAutoSensorUsingStackTrace ndASObj;

  /**
   * 
   * @param maxSize
   *            : defines the size of the circular queue. It is a requested maximum size of the queue
   */
  public HotspotQueue(int maxSize, NDAutoSensorUsingStackTrace ndASObj)
  {
    if(ndASObj.asSettings.getAutoSensorTraceLevel()>2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: Constructor called.");
    
    // One extra slot is allocated; since isFull compares number with the array length, the queue
    // accepts maxSize + 1 elements before throwing QueueFullException.
    this.maxSize = maxSize + 1;
    this.ndASObj=ndASObj;
    circularQueueAr = new IQueueElement[this.maxSize];
    
    number = 0;
    front = 0;
    rear = 0;
  }

  /**
   * Following method returns an Iterator class object on the circular queue.
   * 
   * @return Iterator object on the circular queue.
   */
  public Iterator<IQueueElement> iterator()
  {
    if(ndASObj.asSettings.getAutoSensorTraceLevel()>3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: iterator called.");
    
    // A removable iterator over every element, starting just behind rear.
    return new HotspotQueueReverseIterator(ndASObj, front, rear, number, this, true);
  }
  
  public Iterator<IQueueElement> iterator(int fromRearIndex)
  {
    if(ndASObj.asSettings.getAutoSensorTraceLevel()>3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: read only iterator called.");
    
    // Shifts the starting rear back by fromRearIndex, wrapping below zero; the double modulo keeps
    // the result non-negative, e.g. length 5, rear 1, fromRearIndex 3 gives (-2 % 5 + 5) % 5 = 3.
    int rear = ((this.rear - fromRearIndex) % circularQueueAr.length + circularQueueAr.length) % circularQueueAr.length;
    // The count shrinks by the same amount, so only the elements older than the skipped newest
    // ones are visited, and this iterator refuses remove.
    return new HotspotQueueReverseIterator(ndASObj, front, rear, number - fromRearIndex, this, false);
  }
  
  public void enque(IQueueElement e)
  {
    if(ndASObj.asSettings.getAutoSensorTraceLevel()>2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: enque called");
    
    if (isFull())
      throw new QueueFullException("Hotspot Queue is full");

    // Stores at rear, then advances rear with wraparound, so writes reuse slots freed by dequeue.
    circularQueueAr[rear] = e;
    rear = (rear + 1) % circularQueueAr.length; // Doing this for making queue creating as a circular rather than
                                                // arrayList or Linked List
    number++;
    
    if(ndASObj.asSettings.getAutoSensorTraceLevel()>2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: enque > rear - "
        + rear + ", front - " + front);
  }

  public IQueueElement dequeue()
  {
    if(ndASObj.asSettings.getAutoSensorTraceLevel()>2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: dequeue called");
    
    if (isEmpty())
      throw new QueueEmptyException("Hotspot Queue is empty");

    IQueueElement deQueuedElement = circularQueueAr[front];
    // Clearing the slot drops the queue's reference to the removed element.
    circularQueueAr[front] = null;
    front = (front + 1) % circularQueueAr.length; // Doing this for making queue creating as a circular rather than
                                                  // arrayList or Linked List
    number--;
    
    if(ndASObj.asSettings.getAutoSensorTraceLevel()>2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: dequeue > rear - "
        + rear + ", front - " + front);

    return (deQueuedElement);
  }

  public void dequeAll()
  {
    try
    {
      // Loops until dequeue throws, which is how the loop ends; the catch resets the count and the
      // hotspot flag.
      while (true)
        dequeue();
    }
    catch (QueueEmptyException qee)
    {
      number = 0;
      this.isHotspot = false;
      return;
    }
  }

  public void dequeAllExceptRear()
  {
    // Slot of the newest element, wrapping from 0 to the last slot.
    int rearIdx = (rear - 1);
    rearIdx = rearIdx < 0 ? circularQueueAr.length - 1 : rearIdx;

    // Dequeues oldest elements until front reaches the newest one, e.g. length 4, front 0, rear 3,
    // number 3: slots 0 and 1 go, front becomes 2, number 1; an empty queue stops at the
    // exception.
    while (front != rearIdx)
    {
      try
      {
        dequeue();
      }
      catch (QueueEmptyException e)
      {
        break;
      }
    }
    
    this.isHotspot = false;
    // The count is forced to 1 because the newest element is assumed to be left. An empty queue
    // keeps a count of 0.
    number = number > 0 ? 1 : 0;
  }


  public boolean isFull()
  {
    if(ndASObj.asSettings.getAutoSensorTraceLevel()>2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: isFull > number- "
        + number + ", queuesize - " + circularQueueAr.length);
    
    return (number == circularQueueAr.length);
  }

  public boolean isEmpty()
  {
    if(ndASObj.asSettings.getAutoSensorTraceLevel()>2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: isEmpty called queue size - " + number);
    
    return (number == 0);
  }

  /**
   * Reverse Iterator Implementation of a circular array storing object of IQueueElement.
   */
  private static class HotspotQueueReverseIterator implements Iterator<IQueueElement>
  {
    IQueueElement[] allElements;
    int frontIdx;
    int rearIdx;
    int totalElements;
    int traversedElements = 0;
    HotspotQueue queue;
    boolean allowRemove = true;
    NDAutoSensorUsingStackTrace ndASObj;

    public HotspotQueueReverseIterator(NDAutoSensorUsingStackTrace ndASObj, int frontIdx, int rearIdx, int totalElements, HotspotQueue queue, boolean allowRemove)
    {
      if(ndASObj.asSettings.getAutoSensorTraceLevel()>3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: HotspotQueueReverseIterator constructor called.");
      
      this.ndASObj = ndASObj;
      this.allElements = queue.circularQueueAr;
      this.frontIdx = frontIdx;
      this.rearIdx = rearIdx;
      this.totalElements = totalElements;
      this.queue = queue;
      this.allowRemove = allowRemove;
    }

    public boolean hasNext()
    {
      if(ndASObj.asSettings.getAutoSensorTraceLevel()>2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: has next called. traversed element - "
                + traversedElements + ", total element - " + totalElements);
      
      // Also stops when the queue has been emptied since the iterator was created.
      if( (traversedElements < totalElements) && (queue.number != 0))
        return true;
      else
        return false;
    }

    public IQueueElement next()
    {
      if (traversedElements == totalElements)
        throw new QueueEmptyException("Circular Queue traversal completed. No next Element available");

      if (!queue.isEmpty())
      {
        traversedElements++;

        // Steps backward first and then reads, so after next returns, rearIdx is the slot of the
        // element just returned; starting at rear 3 the first call reads slot 2.
        rearIdx = rearIdx - 1;
        rearIdx = rearIdx < 0 ? allElements.length - 1 : rearIdx;
        
        if(ndASObj.asSettings.getAutoSensorTraceLevel()>1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: next > rearIdx - "
            + rearIdx + ", frontIdx - " + frontIdx);
        
        IQueueElement deQueuedElement = allElements[rearIdx];
        return (deQueuedElement);
      }

      else
        throw new QueueEmptyException("Circular Queue is empty");
    }

    public void remove()
    {
      // Removes the element last returned by next together with every older one.
      if (allowRemove)
      {
        // Frees slots from front up to rearIdx, then the final step frees rearIdx itself, e.g.
        // front 0 and rearIdx 2 frees slots 0, 1 and 2 and lowers number by 3.
        while ((rearIdx != queue.front))
        {
          if (queue.isEmpty())
            throw new QueueEmptyException("Hotspot Queue is empty");

          queue.circularQueueAr[queue.front] = null;
          queue.front = (queue.front + 1) % queue.circularQueueAr.length; // Doing this for making queue creating as a circular rather than
                                                          // arrayList or Linked List
          queue.number--;

        }

        queue.circularQueueAr[queue.front] = null;
        queue.front = (queue.front + 1) % queue.circularQueueAr.length;
        queue.number--;
        
        if(ndASObj.asSettings.getAutoSensorTraceLevel()>1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: remove > reearIdx - "
            + rearIdx + ", front - " + queue.front);
      }

      else
        throw new IteratorRemoveNotAllowedException("Remove Operation not permitted from the ReadOnly Iterator");
    }

    public void removeAll()
    {
      // Rewinds rearIdx forward by the number of elements already returned, restoring the rear
      // this iterator started from and resetting its traversal count.
      while (traversedElements != 0)
      {
        rearIdx = (rearIdx + 1) % this.queue.circularQueueAr.length;
        traversedElements--;
      }

      // Frees everything from front up to that starting rear; for a read-only iterator the skipped
      // newest elements stay in the queue.
      while ((rearIdx != queue.front))
      {
        if (queue.isEmpty())
          throw new QueueEmptyException("Hotspot Queue is empty");

        queue.circularQueueAr[queue.front] = null;
        queue.front = (queue.front + 1) % queue.circularQueueAr.length; // Doing this for making queue creating as a circular rather than
                                                        // arrayList or Linked List
        queue.number--;
      }

    }

  }

  /**
   * Thrown by remove on a read-only iterator.
   */
  static class IteratorRemoveNotAllowedException extends RuntimeException
  {
    private static final long serialVersionUID = -1670599025256197602L;

    public IteratorRemoveNotAllowedException()
    {
    }

    public IteratorRemoveNotAllowedException(String message)
    {
      super(message);
    }
  }

  /**
   * Unchecked; thrown by enque when the count reaches the array length.
   */
  static class QueueFullException extends RuntimeException
  {
    private static final long serialVersionUID = -2829521784554023249L;

    public QueueFullException()
    {
    }

    public QueueFullException(String message)
    {
      super(message);
    }
  }

  /**
   * Unchecked; thrown on dequeue, peek or traverseRear of an empty queue and by next once
   * traversal ends, which dequeAll uses to stop its loop.
   */
  static class QueueEmptyException extends RuntimeException
  {
    private static final long serialVersionUID = -5019766112203857087L;

    public QueueEmptyException()
    {
    }

    public QueueEmptyException(String message)
    {
      super(message);
    }
  }

	@Override
	public boolean isHotspot() 
	{
		return isHotspot;
	}

	/**
	 * The flag is only set here; dequeAll and dequeAllExceptRear clear it.
	 */
	public void setHotspot(boolean isHotspot) {
		this.isHotspot = isHotspot;
	}

	@Override
	public IQueueElement traverseRear() 
	{
		if (isEmpty())
			throw new QueueEmptyException("Hotspot Queue is empty");
		
		// Reads the newest element without removing it, wrapping rear - 1 from 0 to the last slot.
		int rearIdx = (rear - 1);
	    rearIdx = rearIdx < 0 ? circularQueueAr.length - 1 : rearIdx;
		
	    return circularQueueAr[rearIdx];
	}
	
	@Override
	public IQueueElement peek()
	{
	  if(isEmpty())
      throw new QueueEmptyException("Hotspot Queue is empty");
    
	  // Oldest element, left in place.
	  return circularQueueAr[front];
	}
}
