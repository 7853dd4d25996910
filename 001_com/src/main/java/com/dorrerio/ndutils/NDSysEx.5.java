package com.dorrerio.ndutils;
import com.dorrerio.org.objectweb.asm.tree.ClassNode;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

public class NDSysEx {

  private static String dummyMethodName = "JavaAgentProfiler.Dorrerio.BeginRequest";
  // Undertow request handler classes already retransformed, so a class is not retransformed repeatedly.
  public static Map<String, Object> UnderTowClassMap = Collections.synchronizedMap(new WeakHashMap<String, Object>());
  
  /** Gets the destination (queue/topic) by calling getDestination, walking up the superclass chain.
   * @param obj  - JMS object
   * @return        destination, or null if not found
   */
  public static Object getDestinationName(Object obj) {
    try {
      Object desination = null;
      // A null obj throws here and is caught by the outer handler, so null input returns null
      // rather than propagating.
      Class<?> classObj = obj.getClass();
      int count = 0;
      while (classObj != null && count < 10) {
        try {
          Method method = classObj.getDeclaredMethod("getDestination");
          method.setAccessible(true);
          // The call is made on the original object even when the method was declared in a
          // superclass, so overriding methods and instance state are still honoured.
          desination = method.invoke(obj);
          // getDestination was found; stop even if it returned null
          break;
        } catch (NoSuchMethodException e) {
            // A missing method on one class is expected, not an error; only this case moves to the
            // superclass, and any other failure stops the search at once.
            if(NDSys.bciTraceLevel > 2) 
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "|NDSysEx | getDestinationName | Not able to find destination name in child class, now finding destination name in  the parent class." + classObj.getSuperclass());
          classObj = classObj.getSuperclass();
          count++;
          if(count == 10 && NDSys.getEnableBCIErrorlog() > 2)
          {
              NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getDestinationName", "Threashold value breach for checking connection object ");
          }
        } catch (Exception e) {
            if(NDSys.getEnableBCIErrorlog() > 1)
            {
                NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getDestinationName", "Error in fetching destination name.", e);
            }
            // Failures other than NoSuchMethodException, such as an exception thrown by
            // getDestination itself or a denied access, end the search and leave the destination
            // null.
            break;
        }

      }
      return desination;
    } catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
        {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getDestinationName", "Error in fetching connection object.", e);
        }
      return null;
    }
  }

  /*
   * Checks if given class contains jms interfaces.
   */
  public static boolean isClassContainsJmsIntefaces(String className, Class clazz, ClassNode cNode) {

    try {

      if(null != clazz){
         Class<?>[] interfaceArr = clazz.getInterfaces();

        for (Class<?> interfaceName : interfaceArr) {
          // Only directly implemented interfaces and their immediate super-interfaces are checked,
          // so an interface two levels up or one implemented only by a superclass is not matched.
          if (interfaceName.getName().equals("javax.jms.MessageProducer") || interfaceName.getName().equals("javax.jms.QueueSender") || interfaceName.getName().equals("javax.jms.TopicPublisher") || interfaceName.getName().equals("javax.jms.JMSProducer") || interfaceName.getName().equals("javax.jms.MessageConsumer") || interfaceName.getName().equals("javax.jms.MessageListener") || interfaceName.getName().equals("javax.jms.JMSConsumer")) {
        	if(NDSys.getBCITrace() > 1)
        		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isClassContainsJmsIntefaces | JMS packaging : " + interfaceName + " Class matched with jms package : " + className);
        	return true;
          }
          Class<?>[] superInterfaces = interfaceName.getInterfaces();

          for (Class<?> superInterfaceName : superInterfaces) {
            if (superInterfaceName.getName().equals("javax.jms.MessageProducer") || superInterfaceName.getName().equals("javax.jms.QueueSender") || superInterfaceName.getName().equals("javax.jms.TopicPublisher") || superInterfaceName.getName().equals("javax.jms.JMSProducer") ||  superInterfaceName.getName().equals("javax.jms.MessageConsumer") || superInterfaceName.getName().equals("javax.jms.MessageListener") || superInterfaceName.getName().equals("javax.jms.JMSConsumer")) {
            	if(NDSys.getBCITrace() > 1)
            		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isClassContainsJmsIntefaces | JMS packaging : " + interfaceName + " Class matched with jms package : " + className);
            	return true;
            }
          }
        }
        return false;
      }else{
        // With no loaded Class, the ASM ClassNode is used, and it lists only the interfaces
        // declared directly on the class.
        if(null == cNode)
        return false;

        return isJmsInterfaceMatch(cNode, className);

      }


    } catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "isClassContainsJmsIntefaces", "Error in checking jms class, hence returning false." + e);
      return false;
    }


  }
  
  /*
   * Checks if given class contains jdbc interfaces.
   */
  public static boolean isClassContainsJdbcIntefaces(String className, Class clazz, ClassNode cNode) {
  
   try {

            if(null != clazz){
                Class<?>[] interfaceArr = clazz.getInterfaces();

            for (Class<?> interfaceName : interfaceArr) {
                // Only directly implemented interfaces and their immediate super-interfaces are
                // checked; deeper ancestors and interfaces of superclasses are not matched.
                if (interfaceName.getName().equals("java.sql.Connection") || interfaceName.getName().equals("java.sql.PreparedStatement") || interfaceName.getName().equals("java.sql.Statement")) {
                if(NDSys.getBCITrace() > 1)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isClassContainsJdbcIntefaces | Interface name : " + interfaceName.getName() + " Class contains interface : " + className);
                return true;
                }
                Class<?>[] superInterfaces = interfaceName.getInterfaces();

                for (Class<?> superInterfaceName : superInterfaces) {
                if (superInterfaceName.getName().equals("java.sql.Connection") || superInterfaceName.getName().equals("java.sql.PreparedStatement") || superInterfaceName.getName().equals("java.sql.Statement")) {
                  if(NDSys.getBCITrace() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isClassContainsJdbcIntefaces | Interface name : " + interfaceName + " Class contains interface : " + className);
                  return true;
                }
                }
            }
            return false;
            }else{
            if(null == cNode)
            return false;

            return isJDBCInterfaceMatch(cNode, className);

            }


        } catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "isClassContainsJdbcIntefaces", "Error in checking jms class, hence returning false." + e);
        return false;
        }
  
  }

  /*
   * check whether class implements okhttp3.Callback.
   */
  public static boolean isClassContainsOkHttp3CallbackIntefaces(String className, Class clazz, ClassNode cNode) {
  
   try {

      if(null != clazz){
        Class<?>[] interfaceArr = clazz.getInterfaces();

        for (Class<?> interfaceName : interfaceArr) {
         
          // Only directly implemented interfaces and their immediate super-interfaces are checked;
          // deeper ancestors and interfaces of superclasses are not matched.
          if (interfaceName.getName().equals("okhttp3.Callback")) {
            if(NDSys.getBCITrace() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isClassContainsOkHttp3CallbackIntefaces | Interface name : " + interfaceName.getName() + " Class contains interface : " + className);
            return true;
          }
          Class<?>[] superInterfaces = interfaceName.getInterfaces();

          for (Class<?> superInterfaceName : superInterfaces) {
            if (superInterfaceName.getName().equals("okhttp3.Callback")) {
                if(NDSys.getBCITrace() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | isClassContainsOkHttp3CallbackIntefaces | Interface name : " + interfaceName + " Class contains interface : " + className);
              return true;
            }
          }
        }
        return false;
      }else{
       if(null == cNode)
        return false;

        return isInterfaceMatch(cNode, className);

      }


    } catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "isClassContainsOkHttp3CallbackIntefaces", "Error in checking jms class, hence returning false." + e);
      return false;
    }
  
  }

  private static boolean isInterfaceMatch(ClassNode cn, String className) {
    try {
      List<String> interfaces = cn.interfaces;
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isInterfaceMatch | " + interfaces.toString());
        // ClassNode interface entries are internal names with slashes, so the slash form is
        // matched rather than the dotted form used for loaded classes.
        if (interfaces.contains("okhttp3/Callback")) {
            if(NDSys.getBCITrace() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isInterfaceMatch | true " + interfaces.toString() + " IConstants.lmbdaRequestHandlerInterface " +"com/amazonaws/services/lambda/runtime/RequestHandler");
          return true;
        }
    } catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "isInterfaceMatch", " Execption occured while finding LambdaInterface entry point" + e.getLocalizedMessage());
    }
    return false;

  }
  
  private static boolean isJDBCInterfaceMatch(ClassNode cn, String className) {
    try {
      List<String> interfaces = cn.interfaces;
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isInterfaceMatch | " + interfaces.toString());
      // Internal names with slashes are matched, and only the interfaces listed directly in the
      // class file.
      if (interfaces.contains("java/sql/Connection") || interfaces.contains("java/sql/PreparedStatement") || interfaces.contains("java/sql/Statement")) {
        if(NDSys.getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isInterfaceMatch | true " + interfaces.toString() + " IConstants.lmbdaRequestHandlerInterface " +"com/amazonaws/services/lambda/runtime/RequestHandler");
          return true;
        }
    } catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "isInterfaceMatch", " Execption occured while finding LambdaInterface entry point" + e.getLocalizedMessage());
    }
    return false;

  }

  private static boolean isJmsInterfaceMatch(ClassNode cn, String className) {
    try {
      List<String> interfaces = cn.interfaces;
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isInterfaceMatch | " + interfaces.toString());
        // Internal names with slashes are matched, and only the interfaces listed directly in the
        // class file.
        if (interfaces.contains("javax/jms/MessageProducer") || interfaces.contains("javax/jms/QueueSender") || interfaces.contains("javax/jms/TopicPublisher") || interfaces.contains("javax/jms/JMSProducer") || interfaces.contains("javax/jms/MessageConsumer") || interfaces.contains("javax/jms/MessageListener") || interfaces.contains("javax/jms/JMSConsumer")) {
            if(NDSys.getBCITrace() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "isInterfaceMatch | true " + interfaces.toString() + " IConstants.lmbdaRequestHandlerInterface " +"com/amazonaws/services/lambda/runtime/RequestHandler");
          return true;
        }
    } catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDInstrument", "isInterfaceMatch", " Execption occured while finding LambdaInterface entry point" + e.getLocalizedMessage());
    }
    return false;

  }
  
  public static boolean checkRegExFilterList(String matchElement, List<Pattern> patternfilterList) {
	    try 
		{	
	      for (Pattern currPattern : patternfilterList)
	      {
	  		if(NDSys.getBCITrace() > 2) 
	  			  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkRegExFilterList || patternfilterList  >> " + patternfilterList + " || currPattern >> " + currPattern);
	
	        // matches() requires the whole element to match the pattern, not just part of it; the
	        // first matching pattern wins. A null list or a null element throws and is reported as
	        // no match.
	        if (currPattern.matcher(matchElement).matches())
	        {
	          return true;
	        }
	      }
	      
	      return false;
	    }
	    catch(Exception e)
	    {
	    	if(NDSys.getEnableBCIErrorlog() > 0)
	    	{
	    		NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "checkRegexFilterList ", "Exception - in  " + matchElement + " ", e);
	    	}
	      	return false;
	    }
	  }

  public static void retranformMessageListener(Object obj) {
    if(obj == null)
      return;
    try {
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | retranformMessageListener | Retranforming message listner class name : " +obj.getClass());
      NDSys.instrumentation.retransformClasses(obj.getClass());
    } catch (Exception e) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + obj.getClass() +" Exception - " + e);
    } catch (Error e) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + obj.getClass() +" Error - " + e);
    }

  }
  
  public static void retranformHttpHandlerOrRunnable(Object obj) {
    if(obj == null)
      return;
    try {
      if(NDSys.getBCITrace() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | retranformHttpHandlerOrRunnable | Retranforming HttpHandler or runnable class name : " +obj.getClass());
      // Retransformation goes ahead only while Server.InstrumentationBusy is true; when it is
      // false the call returns without touching the map.
      if(!Server.InstrumentationBusy)
        return;
      String classname = obj.getClass().getName();
      // The class is recorded before retransformClasses is called, so a failed retransform is
      // never retried for that class name. The check and the put are separate calls on the
      // synchronized map, so two threads can both pass the check and retransform the same class
      // twice.
      if(null == UnderTowClassMap.get(classname)){
          if(NDSys.getBCITrace() > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | retranformHttpHandlerOrRunnable | Saving in Map HttpHandler or runnable class name : " + obj.getClass().getName());
          // Keys are class names, and the WeakHashMap lets an entry go once its key string is no
          // longer strongly reachable; a class dropped that way would be retransformed again on
          // its next call.
          UnderTowClassMap.put(classname, obj);
          NDSys.instrumentation.retransformClasses(obj.getClass());
      }
    } catch (Exception e) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName : " + obj.getClass() +" Exception - " + e);
    } catch (Error e) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Error while retransforming. ClassName :  " + obj.getClass() +" Error - " + e);
    }

  }

  public static void resetTransactionContext(Object contextObj) {
      try {
          // getDeclaredField finds the field only when it is declared on the object's own class,
          // not on a superclass; if it is absent the catch still resets the thread-local context.
          Field field = contextObj.getClass().getDeclaredField("cavTransactionContext");
          if(NDSys.getBCITrace() > 4)
          {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | resetTransactionContext | Setting transaction context to null.");
          }
          field.set(contextObj, null);
          // The field is read back only so its value can be traced; the result is not otherwise
          // used.
          Object transxContext = field.get(contextObj);
          if(NDSys.getBCITrace() > 4)
          {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | resetTransactionContext , VALUE:" + transxContext + " Threadlocal context :  " + NDTransactionManager.getContext());
          }
          // The thread-local transaction context is reset on both the success path and the failure
          // path, so the thread never keeps a stale context after this call.
          NDTransactionManager.reset();
      } catch (Exception ex) {
        if(NDSys.getEnableBCIErrorlog() > 0)
        {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "", "Unable to set cavTransactionContext in Transaction Manager context.", ex);
        }
        NDTransactionManager.reset();
      }
    }
  
  public static void callInitMethod() {
	    try
		{
          if(NDSys.getBCITrace() > 1)
		        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx: callInitMethod for undertow Entry method");

			// The begin and the exit calls look up the same dummy method name, so their ids pair
			// up for one request.
			int dummyEntryMethodId = NDHelper.getMethodId(dummyMethodName);
			Thread.currentThread().getId();
			long startTime = System.currentTimeMillis();
			ThreadCallOutHandler.dumpThreadPoolExecutorDummyInitMethod(dummyEntryMethodId, 0L, startTime);
	    }
	    catch(Exception e)
	    {
	    	if(NDSys.getEnableBCIErrorlog() > 0)
	    		NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "callInitMethod",
	    				"Exception in calling callInitMethod");
	    }
  }
  
  public static void printLogForDispatcherHandlerhandleResult() 
  {
    if(NDSys.getBCITrace() > 2)
    	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | printLogForDispatcherHandlerhandleResult |  Thread id :" + Thread.currentThread().getId() + " Thread Name : " + Thread.currentThread().getName());
  }

  public static void callExitMethod()
  {
	  try
		{
          if(NDSys.getBCITrace() > 1)
		        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx: callExitMethod for undertow Entry method");

			int dummyExitMethodId = NDHelper.getMethodId(dummyMethodName);
			Thread.currentThread().getId();
			ThreadCallOutHandler.dumpThreadPoolExecutorDummyExitMethod(dummyExitMethodId, 0L);
	    }
	    catch(Exception e)
	    {
	        if(NDSys.getEnableBCIErrorlog() > 0)
	    		NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "callExitMethod",
	    				"Exception in calling callExitMethod");
	    }
  }

  public static void getAndSetTranxContext(Object obj) {
      if(NDSys.getBCITrace() > 3)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getAndSetTranxContext |  Thread id :" + Thread.currentThread().getId() + " Thread Name : " + Thread.currentThread().getName());
      }
      if(obj == null)
      {
      	if(NDSys.getBCITrace() > 1)
      	{
      		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getAndSetTranxContext | returning object is null");
      	}
        return;
      }
      String className = obj.getClass().getName();

      try {
        if(NDSys.getBCITrace() > 2)
      	{
      		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getAndSetTranxContext | Getting field cavTransactionContext from the exchange object. For Class Name : " + className);
      	}
        // getField needs a public field, which may be inherited. A field value that is not an
        // NDTransactionContext fails the cast and is only logged, leaving the thread-local context
        // unchanged.
        Field field = obj.getClass().getField("cavTransactionContext");
        Object transxContext = field.get(obj);
        // A null context returns without touching the thread-local context, so whatever was
        // already set stays in place.
        if (null == transxContext){
          if(NDSys.getBCITrace() > 1)
        	{
        		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getAndSetTranxContext | returning cavTransactionContext is null For Class Name : " + className);
        	}
          return;
        }

        if(NDSys.getBCITrace() > 2)
      	{
      		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getAndSetTranxContext | Setting context of transaction manager with the field cavTransactionContext :" + transxContext.toString() + " For Class Name : " + className);
      	}
        NDTransactionManager.setContext((NDTransactionContext) transxContext);
        if(NDSys.getBCITrace() > 2)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getAndSetTranxContext | After setting value of transaction context in thread local test run number is : " + NDTransactionManager.getContext().getTestRunNumber() + " Seq Blob : " + NDTransactionManager.getContext().getSequenceBlob());
        }
      } catch (Exception e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
        {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx","getAndSetTranxContext", "Error in getting and setting transaction context in thread local." + e);
        }
      }

    }
  
  
  public static Object getExchangeObject() {
    try {
      // This trace and the two below are written whatever the trace level is, on every call.
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getExchangeObject | Getting exchnage object.");

        // Undertow is loaded by name at run time, so without it on the classpath this method only
        // logs the failure and returns null.
        Class<?> contextClass = Class.forName("io.undertow.servlet.handlers.ServletRequestContext");
        Method method = contextClass.getDeclaredMethod("current");
        method.setAccessible(true);
        // current is static, so the argument passed to invoke is ignored; a null result makes the
        // next line throw, and the method then returns null.
        Object obj = method.invoke(contextClass);

        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getExchangeObject | Able to get ServletRequestContext context from ServletRequestContext by executing current method.");
        
        Method methodex = obj.getClass().getDeclaredMethod("getExchange");
        methodex.setAccessible(true);
        Object exchangeObject = methodex.invoke(obj);
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSysEx | getExchangeObject | Able to get exchnage object from ServletRequestContext getExchange method.");

        return exchangeObject;
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0)
      {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "getExchangeObject", "Error in getting HttpServerExchange object." + e);
      }
      return null;
    }
      
  }

}
