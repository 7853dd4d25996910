/*
 * Limits how many transactions get instrumentation work by counting tokens. refreshBucket resets
 * the count to a percentage of the last transaction total, and reduceToken takes one token per
 * request and refuses once none are left. A static switch, shared by every instance and set by the
 * keyword parser, makes reduceToken grant every request.
 */
package com.dorrerio.ndutils;

import java.util.concurrent.atomic.AtomicInteger;

public class BCILeakyBucket {
    public static boolean isBciLeakyBucketOn = true;
    /**
     * The count starts at 100 tokens until the first refreshBucket call.
     */
    private AtomicInteger maxToken = new AtomicInteger(100);
    
    
    public int getToken() { 
        return maxToken.get();
    } 
    
    /**
     * Replaces the counter object itself. reduceToken reads the reference once, so a loop that is
     * already running keeps working on the old counter.
     */
    public void setToken(AtomicInteger token) {
        this.maxToken = token;    
    }
 
    public void refreshBucket(long totalTransactionCount) { 
        if (NDSys.bciTraceLevel > 3) 
            NDListener.logBCITrace(Server.TestRunIDValue, "","", "BCILeakyBucket|refreshBucket|before: remaining maxToken " + maxToken + " totalTransactionCount was " + totalTransactionCount);
        
        // For example, 2000 transactions at a 5 percent setting give 100 tokens. 10 transactions
        // at 5 percent give 0.5, which casts down to 0 and is then raised to the minimum of 1.
        int token = (int)(totalTransactionCount * NDSys.getBCIInstrumentSessionPct() / 100.0f);
        
        maxToken.set(token <= 0 ? 1 : token);
        
        if (NDSys.bciTraceLevel > 3) 
            NDListener.logBCITrace(Server.TestRunIDValue, "","", "BCILeakyBucket|refreshBucket|after: maxToken " + maxToken + " totalTransactionCount " + totalTransactionCount);
    }
  
    public boolean reduceToken() { 
       boolean flag = false;
       
       
       // The switch is checked before the counter, so no token is used while it is off.
       if(!isBciLeakyBucketOn){
           //Leaky bucket is off so no cap is present i.e. consider infinite tokens
           return true;
       }
       
       // The check and the decrement happen as one atomic step, so concurrent callers cannot push
       // the count below zero.
       AtomicInteger bucket = maxToken;
       int current;
       while((current = bucket.get()) > 0){
            if(bucket.compareAndSet(current, current - 1)){
                flag = true;
                break;
            }
       }
       
       // Returns false only when the count was already 0.
       return flag;
    } 
    
       
    public static boolean isBciLeakyBucketOn() {
        return isBciLeakyBucketOn;
    }

    public static void setBciLeakyBucketOn(boolean isBciLeakyBucketOn) {
        BCILeakyBucket.isBciLeakyBucketOn = isBciLeakyBucketOn;
    }
    
    
    /**
     * Any positive integer turns the cap on, and zero or a negative number turns it off.
     * Non-numeric text leaves the current setting unchanged.
     */
    public static void parseBCILeakyBucketKeyword(String strKeywordValue) {
        if (NDSys.bciTraceLevel > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "","", "parseBCILeakyBucketKeyword method called. value " + strKeywordValue);
        
        int value;
        try {
            value = Integer.parseInt(strKeywordValue);
            if(value > 0){
                setBciLeakyBucketOn(true);
                if (NDSys.bciTraceLevel > 0)
                    NDListener.logBCITrace(Server.TestRunIDValue, "","", "parseBCILeakyBucketKeyword method - enableBciPctLeakyBucket after updated - value  : " + isBciLeakyBucketOn);
            }else {
                
                setBciLeakyBucketOn(false);
                if (NDSys.bciTraceLevel > 0)
                    NDListener.logBCITrace(Server.TestRunIDValue, "","", "parseBCILeakyBucketKeyword method - enableBciPctLeakyBucket after updated - value  : " + isBciLeakyBucketOn);
            }
        } catch (Exception e) {
            //No action needed, ignore this keyword
            if (NDSys.bciTraceLevel > 0)
                    NDListener.logBCITrace(Server.TestRunIDValue, "","", "parseBCILeakyBucketKeyword - Exception occured, so ignoring it ...");
        }
    }
     
 }
