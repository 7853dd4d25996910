/*
 * Keeps per-thread tracing state in three ThreadLocals (transaction, IP and NF contexts), each of
 * which creates a fresh object the first time a thread reads it. setContext stores a transaction
 * context and copies its ids into the thread's NF context. captureContext snapshots the calling
 * thread's state into a ThreadCallOutData for work handed to another thread. Several lifecycle
 * hooks have empty bodies.
 */
package com.dorrerio.ndutils;

public class NDTransactionManager
{

/* To get context */
  public static ThreadLocal<NDTransactionContext> context = new ThreadLocal<NDTransactionContext>()
  {
    @Override
    protected NDTransactionContext initialValue()
    {
      return new NDTransactionContext();
    }
  };

  /* Per-thread IP context */
  public static ThreadLocal<NDIPContext> ipContext = new ThreadLocal<NDIPContext>()
  {
    @Override
    protected NDIPContext initialValue()
    {
      return new NDIPContext();
    }
  };

/* To set context */
  public static void setContext(NDTransactionContext transContext)
  {
    // transContext must not be null, because initNFContext reads its ids right after it is stored.
    context.set(transContext);
    /* Internally set NFContext from Transaction context */
    initNFContext(transContext);
  }

  public static NDTransactionContext getContext()
  {
    return context.get();
  }

  public static void reset()
  {
    // Clears only the transaction and IP contexts; the NF context stays until resetNFContext is
    // called.
    context.remove();
    ipContext.remove();
  }

  /* Set context of IP used */
  public static void setIPContext(NDIPContext ipCtx)
  {
    ipContext.set(ipCtx);
  }

  public static NDIPContext getIPContext()
  {
    return ipContext.get();
  }

  public static void resetIPContext()
  {
    ipContext.remove();
  }

  public static void startTransaction()
  {

  }
  public static void endTransaction()
  {

  }
  /**
   * Returns the thread's existing context, not a new one; if the thread has none yet, the
   * ThreadLocal creates one.
   */
  public static NDTransactionContext newContext()
  {
    return (getContext());
  }
  public static void removeContext()
  {
    reset();
  }
  public static void restoreContext(NDTransactionContext context)
  {
    setContext(context);
  }
  public static void saveContext(NDTransactionContext context)
  {
    // Links the given context as the previous one of this thread's context, creating the thread's
    // context first if it is absent.
    getContext().setPrevContext(context);
  }
  /**
   * Combines two sources: URL, URL parameters, business-transaction object, correlation header and
   * OpenTelemetry ids come from tempContext, while flowpath id and sequence data come from the
   * calling thread's NDSys thread-locals.
   */
  public static ThreadCallOutHandler.ThreadCallOutData captureContext(Object task, NDTransactionContext tempContext)
  {
    ThreadCallOutHandler.ThreadCallOutData threadCallOutData = new ThreadCallOutHandler.ThreadCallOutData();
    threadCallOutData.setLastUsedTimeStamp(System.currentTimeMillis());
    threadCallOutData.setParentThreadID(Thread.currentThread().getId());
    threadCallOutData.setUrlParams(tempContext.getURLParameters());
    threadCallOutData.setUrl(tempContext.getURL());
    threadCallOutData.setParentFlowpath(NDSys.getTrxId());
    threadCallOutData.setSeqNumber(NDSys.getThreadLocalSeqNumber());
    threadCallOutData.setPrevTierSeqNumber(NDSys.getThreadLocalPrevTierSeqNumber());
    threadCallOutData.setTargetDepth(NDSys.getThreadLocalTargetDepth());
    threadCallOutData.setCompleteFlowPath(NDSys.getThreadLocalLogCompleteFlowPath());
    threadCallOutData.setBtObj(tempContext.getBTObj());
    threadCallOutData.setCorrelationIdHdr(tempContext.getCorrelationIdHeader());
    // For example, a context at depth 0 yields a callout depth of 1.
    threadCallOutData.setThreadCalloutDepth(tempContext.getThreadCalloutDepth() + 1);
    threadCallOutData.setIsdumpFlowpath(true);
    threadCallOutData.setInstrLevelMethod(tempContext.getInstrLevelMethod());
    threadCallOutData.setOtelTraceId(tempContext.getOtelTraceID());
    threadCallOutData.setOtelParentId(tempContext.getOtelSpanId());
    threadCallOutData.setMainFPTranxID(tempContext.isMainTranx() ? NDSys.getTrxId() : tempContext.getMainFPTranxID());
    // This value comes from this thread's own context, not from tempContext.
    threadCallOutData.setFirstTierFPID(getContext().getFirstTierFPIDSys());
    // Example: with an empty previous-tier sequence, prefix "3" and sequence number 5 give current
    // sequence "3.5" and prefix "3"; with a previous-tier sequence of "2.1", they give "2.1.5" and
    // prefix "2.1".
    if(NDSys.getThreadLocalPrevTierSeqNumber().isEmpty())
    {
      threadCallOutData.setCurrentSeq(NDSys.getThreadLocalSeqPrefix() + "." + NDSys.getThreadLocalSeqNumber());
      threadCallOutData.setSeqPrefix(NDSys.getThreadLocalSeqPrefix());
    }
    else
    {
      threadCallOutData.setCurrentSeq(NDSys.getThreadLocalPrevTierSeqNumber() + "." + NDSys.getThreadLocalSeqNumber());
      threadCallOutData.setSeqPrefix(NDSys.getThreadLocalPrevTierSeqNumber());
    }
    return threadCallOutData;
  }
  public static void cloneContext()
  {
    
  }
  
  public static boolean shouldAvoidContextPropagation()
  {
    return (true);
  } 
  public static void startTaskScope()
  {
    
  }
  public static void endTaskScope()
  {
    
  }
  public static void cancelTask()
  {
  }
/* To get NFContext */
  public static ThreadLocal<NDNFContext> nfContext = new ThreadLocal<NDNFContext>()
  {
    @Override
    protected NDNFContext initialValue()
    {
      return new NDNFContext();
    }
  };

  public static NDNFContext getNFContext()
  {
    return nfContext.get();
  }
  
/* To set NFContext */
  public static void setNFContext(NDNFContext nfCtx)
  {
    nfContext.set(nfCtx);
  }

  public static void resetNFContext()
  {
    nfContext.remove();
  }

  /**
   * The ids are written into whatever NF context the thread already holds, including one placed by
   * setNFContext, and a new one is created only if none exists.
   */
  public static void initNFContext(NDTransactionContext transContext)
  {
    getNFContext().setTrxId(transContext.getTrxId());
    getNFContext().setFirstTierFPIDSys(transContext.getFirstTierFPIDSys());
    getNFContext().setNdSid(transContext.getNdSid());
    getNFContext().setNVPid(transContext.getNVPid());
    getNFContext().setNdSid(transContext.getNdSid());
  }
 
}
