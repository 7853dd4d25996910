/*
 * Parks a thread in a loop of sleeps until its stop flag is set or it is interrupted, so it holds
 * a thread without using CPU.
 */
package com.dorrerio.ndutils.havoc;

// Thread that keeps sleeping until it is stopped or interrupted
class HavocThread extends Thread {

  volatile boolean isStopThread = false;
  long sleepTime;

  public HavocThread(ThreadGroup tg, String name) {
    super(tg, name);
  }

  public long getSleepTime() {
    return sleepTime;
  }

  public void setSleepTime(long sleepTime) {
    this.sleepTime = sleepTime;
  }
  
  public boolean getIsStopThread() {
    return isStopThread;
  }

  public void setIsStopThread(boolean isStopThread) {
    this.isStopThread = isStopThread;
  }
  
  @Override
  public void run() {
    try {
      // sleepTime is read on every pass, so setSleepTime applies from the next sleep; an interrupt
      // during sleep throws, and the empty catch ends run.
      while(!isStopThread && !Thread.currentThread().isInterrupted()) 
        Thread.sleep(sleepTime);
    } catch (Exception e) { 
    }
  }
}
