package com.dorrerio.ndutils;

/**
 * Orders counters by descending count, with removed methods always placed after the others. equals
 * compares fqm only, so compareTo and equals can disagree.
 */
class Counter implements Comparable<Counter>{
	
	private int count;
	private String fqm;
	private int duration;
	private boolean isMethodRemoved = false;
	
	//This is needed for NDBCIHandler, to identify this as counter for method or exception
	public boolean isExitPoint = false; //true means it is method, false means it is exception
	public boolean isExceptionClass = false; //true means it is exception from NDBCIHandler
	
	
	
	
	public void setMethodRemoved(boolean isMethodRemoved) {
		this.isMethodRemoved = isMethodRemoved;
	}
	public Counter(String fqm){
		this.fqm = fqm;
	}

	public void resetCounter(){
		count = 0;
		duration = 0;
	}

	public int getDuration() {
		return duration;
	}
	/* 
	 * This will add duration this will be used to update duration
	 */
	public void addDuration(int duration) {
		// Adds with no overflow check, so a running total above Integer.MAX_VALUE wraps to a
		// negative value.
		this.duration = this.duration + duration;
	}

	public int getCount() {
		return count;
	}
	/* 
	 * This will increment count by one
	 */
	public void incrementCount() {
		this.count++;
	}
	
	/* 
	 * This will increment given value
	 */
	public void incrementWeight(int weight) {
		this.count = this.count + weight;
	}
	
	public String getFqm() {
		return fqm;
	}
	
	public void setFqm(String fqm) {
		this.fqm = fqm;
	}
	
  /**
   * A removed counter is "greater" than a live one, which pushes it to the end of an ascending
   * sort. Two live counters compare as other.count - this.count; counts 5 and 3 give -2, so the
   * higher count sorts first.
   */
  @Override
  public int compareTo(Counter obj) {
	  
	  int compareCount =  obj.getCount();
	  //all isMethodRemoved methods has been kept to last.
	  if(isMethodRemoved){
		  if(obj.isMethodRemoved)
			  return 0;
		  else
			  return 1;
	  }
	  else{
		  if(obj.isMethodRemoved)
			  return -1;
		  else
			  return compareCount - this.getCount();
	  }
  }
  
  @Override
  public boolean equals(Object obj) {
	  if(obj != null && obj instanceof Counter){
		  Counter counterObj = (Counter)obj;
		  // A null fqm on this instance throws NullPointerException here. hashCode is not
		  // overridden to match this equals.
		  return fqm.equals(counterObj.getFqm());
	  }else{
		  return false;
	  }
  }
  
  @Override
  public String toString() {
	  return (fqm + " : " + count + " :" + duration);
  }
}
