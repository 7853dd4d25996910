/*
 * A fixed-capacity circular queue of IQueueElement that carries a hotspot flag and has iterators
 * walking from newest to oldest. Elements enter at rear and leave at front. Both indexes wrap
 * modulo the array length, and number counts stored elements. The iterators read the queue's own
 * array. On the writable one, remove() drops every element from the oldest up to and including the
 * last one returned. Trace output is gated by the auto-sensor trace level read from ndASObj.
 */
package com.dorrerio.ndutils.hotspots;

import com.dorrerio.ndutils.NDAutoSensorUsingStackTrace;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;

import java.util.Iterator;

public class HotspotQueue implements ICircularQueue
{
	private IQueueElement[] circularQueueAr;
	private int maxSize;
	private int rear;
	private int front;
	private int number;
	private boolean isHotspot = false;
	NDAutoSensorUsingStackTrace ndASObj;

	public HotspotQueue(int maxSize, NDAutoSensorUsingStackTrace ndASObj)
	{
		if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: Constructor called.");

		// The array is one slot larger than requested, and isFull compares number with that
		// length. Example: maxSize 4 gives an array of 5 that is full at 5 elements.
		this.maxSize = maxSize + 1;
		this.ndASObj = ndASObj;
		circularQueueAr = new IQueueElement[this.maxSize];
		number = 0;
		front = 0;
		rear = 0;
	}
	
	public Iterator<IQueueElement> iterator() 
	{
		if(ndASObj.asSettings.getAutoSensorTraceLevel() > 3)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: iterator called.");

		// Starts at rear and walks back over all number elements; remove is allowed.
		return new HotspotQueueReverseIterator(ndASObj, front, rear, number, this, true);
	}

	public Iterator<IQueueElement> iterator(int fromRearIndex) 
	{
		if(ndASObj.asSettings.getAutoSensorTraceLevel() > 3)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: read only iterator called.");

		// Skips the newest fromRearIndex elements; the start index wraps around the array.
		int rear = ((this.rear - fromRearIndex) % circularQueueAr.length + circularQueueAr.length) % circularQueueAr.length;
		// The count shrinks by the skipped amount and remove is refused. Example: rear 1, length
		// 5, fromRearIndex 2 gives ((1-2)%5+5)%5 = 4, so the first next() reads index 3.
		return new HotspotQueueReverseIterator(ndASObj, front, rear, number - fromRearIndex, this, false);
	}
	
	public void enque (IQueueElement e)
    {
		if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: enque called");

		if (isFull())
        {
            throw new QueueFullException("Hotspot Queue is full");
        }

		// Stores at rear, then advances rear with wraparound.
		circularQueueAr[rear] = e;
		rear = (rear+1) % circularQueueAr.length;
		number++;

		if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: enque > rear - " + rear + ", front - " + front);
    }

    public IQueueElement dequeue()
    {
		if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: dequeue called");

		if (isEmpty())
        {
            throw new QueueEmptyException ("Hotspot Queue is empty");
        }

        IQueueElement deQueuedElement = circularQueueAr[front];
        // The slot is cleared so the queue no longer holds the removed element.
        circularQueueAr[front] = null;
        front = (front+1) % circularQueueAr.length;
        number--;

		if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: dequeue > rear - " + rear + ", front - " + front);

        return deQueuedElement;
    }

    /**
     * Dequeues until QueueEmptyException signals empty, then resets the count and clears the
     * hotspot flag. Each dequeue logs when tracing is on.
     */
    public void dequeAll()
    {
    	try
    	{
    		while(true)
    		{
    			dequeue();
    		}
    	}
    	catch(QueueEmptyException qee)
    	{
    		number = 0;
    		isHotspot = false;
			return;
    	}
    }
    	    
    /**
     * Leaves only the newest element. The count is forced to 1; an empty queue keeps 0.
     */
    public void dequeAllExceptRear()
    {
    	// Index of the newest element; dequeuing stops when front reaches it.
    	int rearIdx = rear - 1;
    	rearIdx = (rearIdx<0)?(circularQueueAr.length-1):rearIdx;

    	while(front != rearIdx)
    	{
    		try
    		{
    			dequeue();
    		}
    		catch(QueueEmptyException qee)
    		{
    			break;
    		}
    	}
    	
    	isHotspot = false;
		number = number > 0 ? 1 : 0;
    }

    public boolean isFull()
    {
		if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: isFull > number- " + number + ", queuesize - " + circularQueueAr.length);
   
    	// When full, front and rear point to the same slot, so only the count tells full from
    	// empty.
    	return (number == circularQueueAr.length);
    }

    public boolean isEmpty()
    {
		if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: isEmpty called queue size - " + number);

		return (number == 0);
    }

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
			if(ndASObj.asSettings.getAutoSensorTraceLevel() > 3)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: HotspotQueueReverseIterator constructor called.");

			this.ndASObj = ndASObj;
			allElements = queue.circularQueueAr;
			this.frontIdx = frontIdx;
			this.rearIdx = rearIdx;
			this.totalElements = totalElements;
			this.queue = queue;
			this.allowRemove = allowRemove;
		}
		
		@Override
		public boolean hasNext()
		{
			if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: has next called. traversed element - " + traversedElements + ", total element - " + totalElements);

			// Also false once the queue itself has been emptied, even mid-traversal.
			if(traversedElements < totalElements && queue.number != 0)
				return true;
			else
				return false;
		}

		@Override
		public IQueueElement next()
		{
			if(traversedElements == totalElements)
				throw new QueueEmptyException("Circular Queue traversal completed. No next Element available");

			if(!queue.isEmpty())
			{
				traversedElements++;
				// Steps back before reading, so the first call returns the slot just before the
				// starting rear, which is the newest element.
				rearIdx = rearIdx-1;
				rearIdx = (rearIdx<0)?(allElements.length-1):rearIdx;

				if(ndASObj.asSettings.getAutoSensorTraceLevel() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: next > rearIdx - " + rearIdx + ", frontIdx - " + frontIdx);
   
				return allElements[rearIdx];
			}
			else
			{
				throw new QueueEmptyException ("Circular Queue is empty");
			}
		}

		@Override
		public void remove()
		{
			if(!allowRemove)
				throw new IteratorRemoveNotAllowedException("Remove Operation not permitted from the ReadOnly Iterator");

			// Frees every slot from front up to the current index, then that index itself below.
			while(rearIdx != queue.front)
			{
				if(queue.isEmpty())
				{
					throw new QueueEmptyException ("Hotspot Queue is empty");
				}

				queue.circularQueueAr[queue.front] = null;
				queue.front = (queue.front+1) % queue.circularQueueAr.length;
				queue.number--;
			}

			queue.circularQueueAr[queue.front] = null;
			queue.front = (queue.front+1) % queue.circularQueueAr.length;
			queue.number--;
			
			if(ndASObj.asSettings.getAutoSensorTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HotspotQueue: remove > reearIdx - " + rearIdx + ", front - " + queue.front);
		}
		
		/**
		 * First walks rearIdx forward once per traversed element, back to where iteration started.
		 * It then frees elements from front until front reaches that index.
		 */
		public void removeAll()
		{
			while(traversedElements != 0)
			{
				rearIdx = (rearIdx+1) % queue.circularQueueAr.length;
				traversedElements--;
			}
			
			while(rearIdx != queue.front)
			{
				if(queue.isEmpty())
				{
					throw new QueueEmptyException ("Hotspot Queue is empty");
				}

				queue.circularQueueAr[queue.front] = null;
				queue.front = (queue.front+1) % queue.circularQueueAr.length;
				queue.number--;
			}
		}
	}
	
    /**
     * Thrown by dequeue, peek, traverseRear and next; dequeAll relies on it to stop.
     */
    static class QueueEmptyException extends RuntimeException
    {
        private static final long serialVersionUID = -5019766112203857087L;
        
		/**
		 * Default constructor
		 */
        public QueueEmptyException()
        {
            super();
        }
	    /**
	     * Constructor that sets the exception message.
	     */
       public QueueEmptyException(String message)
       {
            super(message);
       }
	}

    /**
     * Thrown by enque when the count equals the array length.
     */
    static class QueueFullException extends RuntimeException 
    {
		private static final long serialVersionUID = -2829521784554023249L;

		/**
		 * Default constructor
		 */
		public QueueFullException() 
		{
			super();
		}
	    /**
	     * Constructor that sets the exception message.
	     */
		public QueueFullException(String message) 
		{
			super(message);
		}
	}
	
	/**
	 * Thrown by remove on iterators made by iterator(int).
	 */
	static class IteratorRemoveNotAllowedException extends RuntimeException 
	{
		private static final long serialVersionUID = -1670599025256197602L;

		/**
		 * Default constructor
		 */
		public IteratorRemoveNotAllowedException() 
		{
			super();
		}

		/**
		 * Constructor that sets the exception message.
		 */
		public IteratorRemoveNotAllowedException(String message)  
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
	 * dequeAll and dequeAllExceptRear reset this flag to false.
	 */
	public void setHotspot(boolean isHotspot)
	{
		this.isHotspot = isHotspot;
	}

	@Override
	public IQueueElement traverseRear()
	{
		if(isEmpty())
			throw new QueueEmptyException ("Hotspot Queue is empty");

    	// Newest element: the slot before rear, wrapping to the last slot when rear is 0.
    	int rearIdx = rear - 1;
    	rearIdx = (rearIdx<0)?(circularQueueAr.length-1):rearIdx;
    	return circularQueueAr[rearIdx];
	}

	@Override
	public IQueueElement peek()
	{
		if(isEmpty())
			throw new QueueEmptyException ("Hotspot Queue is empty");

		// Oldest element, the next one dequeue would return.
		return circularQueueAr[front];
	}
}
