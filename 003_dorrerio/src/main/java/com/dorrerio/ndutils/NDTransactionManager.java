package com.dorrerio.ndutils;

/**
 * This class is used to store information per transaction.
 * It contains Thread local object.
 */
public class NDTransactionManager {

  /**
   * Each thread lazily gets its own fresh context, so getContext never returns null unless null
   * was set explicitly.
   */
  public static ThreadLocal<NDTransactionContext> context = new ThreadLocal<NDTransactionContext>() 
  {
    @Override
    protected NDTransactionContext initialValue() 
    {
      return new NDTransactionContext();
    }
  };
  
  public static ThreadLocal<NDIPContext> ipContext = new ThreadLocal<NDIPContext>() 
  {

    @Override
    protected NDIPContext initialValue()
    {
      return new NDIPContext( );
    }
  };
  public static void setContext(NDTransactionContext transContext) 
  {
    context.set(transContext);
  }

  public static NDTransactionContext getContext() 
  {
    return context.get();
  }
  
  // This method reset the transnction conterxt
  public static void reset() 
  {
    // Removing the value makes the next getContext create a new empty context.
    context.remove();
  }
  
  public static void setIPContext(NDIPContext ipCtx) 
  {
    ipContext.set(ipCtx);
  }

  public static NDIPContext getIPContext() 
  {
    return ipContext.get();
  }
  
  // This method reset the transnction IP conterxt
  public static void resetIPContext() 
  {
    ipContext.remove();
  }
}
