/*
 * Forwards each response-injection call, by reflection, to the class of the same name that NDSys's
 * custom class loader resolves. init must run first. It copies the loader and the logging flag
 * from NDSys, loads the class and fills the static Method fields that every wrapper reads. Each
 * wrapper invokes its cached Method with the loaded Class as receiver and, when logging is on,
 * reports success through NDSys.ndlistener. On any exception it prints the stack trace and returns
 * a default: false for boolean, 0 for int, null for arrays and String.
 */
package com.dorrerio.ndutils;

import java.lang.reflect.Method;
import java.net.URLClassLoader;

/**
 * Every member is static, and each public wrapper has the same parameter types as the method it
 * looks up in init.
 */
public class NDNVTagInjectProcessor {
//custom Classloader Instance
     public static URLClassLoader customclassloader = null;
// Logs file enable/disable
    static boolean enableclassloaderlogs = false;

// Class class Object    
    static Class clndnv;

//Requiered Methods    
    static Method  isEnableNVInjectViaJavaAgent , ValidateLengthForInjectNVTag , changePayLoadLength  , changeContentLengthHeader , injectNVAgentV3  , checkContentType , checkApi ,isPatternFoundForInjectNVTag , injectNVTag , injectNVAgentChar , injectNVAgent , checkContentTypewebSphere ,changePayLoadLengthForWebSphere , checkContentTypeJboss , checkContentTypeWeblogic;
 
 

// Loads the same-named class through the custom class loader and caches its methods for delegation
public static void init(){
    // One try covers every lookup, so the first failure (a null loader, a class the loader cannot
    // find, or a NoSuchMethodException) skips the rest. Fields looked up before it stay set and
    // later ones stay null. Wrappers over a null field then fail inside their own catch and return
    // the default.
    try{

        // Both values are read from NDSys only here, so NDSys must already hold them, and later
        // changes there are not seen until init runs again.
        customclassloader =  NDSys.customclassloader;
	enableclassloaderlogs = NDSys.enableclassloaderlogs;
        // The class is loaded by name through the custom loader, so the methods found below belong
        // to whatever class that loader returns for this name.
        clndnv = customclassloader.loadClass("com.dorrerio.ndutils.NDNVTagInjectProcessor");
       
       
        // Java Method Initialization    
       isEnableNVInjectViaJavaAgent = clndnv.getDeclaredMethod("isEnableNVInjectViaJavaAgent");
       // getDeclaredMethod matches exact parameter types, so each list must equal the target's
       // signature; for example, int.class will not match a parameter declared as Integer.
       ValidateLengthForInjectNVTag = clndnv.getDeclaredMethod("ValidateLengthForInjectNVTag", Object.class, int.class, int.class, String.class, String.class);

       changePayLoadLength = clndnv.getDeclaredMethod("changePayLoadLength", int.class);

       changeContentLengthHeader = clndnv.getDeclaredMethod("changeContentLengthHeader", Object.class, int.class, String.class);

       injectNVAgentV3 = clndnv.getDeclaredMethod("injectNVAgentV3", String.class);
       
       checkContentType = clndnv.getDeclaredMethod("checkContentType", Object.class);

        checkApi = clndnv.getDeclaredMethod("checkApi", String.class);

        isPatternFoundForInjectNVTag = clndnv.getDeclaredMethod("isPatternFoundForInjectNVTag", int.class);

        injectNVTag = clndnv.getDeclaredMethod("injectNVTag", Object.class);

        injectNVAgentChar = clndnv.getDeclaredMethod("injectNVAgentChar", char[].class);

        injectNVAgent = clndnv.getDeclaredMethod("injectNVAgent", byte[].class);
        
        checkContentTypewebSphere = clndnv.getDeclaredMethod("checkContentTypewebSphere", Object.class);

        changePayLoadLengthForWebSphere = clndnv.getDeclaredMethod("changePayLoadLengthForWebSphere", int.class, Object.class);

        checkContentTypeJboss = clndnv.getDeclaredMethod("checkContentTypeJboss", Object.class);

        checkContentTypeWeblogic = clndnv.getDeclaredMethod("checkContentTypeWeblogic", Object.class);
    
    }catch(Exception e){
        e.printStackTrace();
    }
}

public static boolean isEnableNVInjectViaJavaAgent(){
  // Null marks a failed call, and the return line turns it into false instead of unboxing null.
  Boolean  result = null;

  try{
          // The Class object is passed as receiver, which Method.invoke ignores for a static
          // target. Exceptions thrown by the target arrive wrapped in InvocationTargetException
          // and end in the catch below.
          result  =(Boolean) isEnableNVInjectViaJavaAgent.invoke(clndnv);
          // The listener call sits inside the try after the result is stored, so if logging
          // throws, the exception is caught and the result already obtained is still returned.
          if(enableclassloaderlogs) {
                   NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "", "", "isEnableNVInjectViaJavaAgent() invocation successful ");
          }
        }catch(Exception e){
                e.printStackTrace();
         }
          // For example, if init never ran, the Method field is null, so invoke throws
          // NullPointerException, result stays null and this yields false.
          return result != null && result;
}

public static boolean ValidateLengthForInjectNVTag(Object outputBuffer, int offSet, int length, String htmlContent , String fieldName){
  Boolean  result = null;
  try{
          // The five arguments are boxed into invoke's varargs array in the same order as the
          // lookup in init.
          result  =(Boolean) ValidateLengthForInjectNVTag.invoke(clndnv,outputBuffer , offSet , length , htmlContent , fieldName);
          if(enableclassloaderlogs) {
                   NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "", "", "ValidateLengthForInjectNVTag(Object outputBuffer, int offSet, int length, String htmlContent , String fieldName) invocation successful ");
          }
        }catch(Exception e){
                e.printStackTrace();
         }
          return result != null && result;
}

public static byte[] injectNVAgent(byte actualByteArray[]) {     
  byte[] result = null;
  try{
           // The array is wrapped in its own Object[] so it is passed as the single argument; the
           // wrapper returns null if the call fails.
           result  =(byte[]) injectNVAgent.invoke(clndnv,new Object[]{actualByteArray});
          if(enableclassloaderlogs) {
                   NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "", "", "injectNVAgent(byte[] actualByteArray) invocation successful ");
          }
        }catch(Exception e){
                e.printStackTrace();
         }
   return result;
}

public static int changePayLoadLength(int length){
  // The result starts at 0, so a failed call returns 0 instead of unboxing null.
  Integer result = 0;
  try{
          result  =(Integer) changePayLoadLength.invoke(clndnv,length);
          if(enableclassloaderlogs) {
                   NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "", "", "changePayLoadLength(int length) invocation successful ");
          }
        }catch(Exception e){
                e.printStackTrace();
         }
        
        return result;
}

public static void changeContentLengthHeader(Object outputBuffer , int newLength , String fieldName){
  try{
           // The target returns nothing here, so a failure only prints its stack trace and the
           // caller receives no signal.
           changeContentLengthHeader.invoke(clndnv , outputBuffer , newLength , fieldName);
          if(enableclassloaderlogs) {
                   NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "", "", "changeContentLengthHeader(Object outputBuffer, int newLength, String fieldName) invocation successful ");
          }
        }catch(Exception e){
                e.printStackTrace();
         }
}

public static String injectNVAgentV3(String res){
  String  str = null;
  try{
           // If the call fails, null is returned rather than the unchanged input string.
           str  =(String) injectNVAgentV3.invoke(clndnv , res);
          if(enableclassloaderlogs) {
                   NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "", "", "injectNVAgentV3(String res) invocation successful ");
          }
        }catch(Exception e){
                e.printStackTrace();
         }
  return str;
}

public static boolean checkContentType(Object outputBuffer){
    Boolean  result = null;
  try{
        // Same null-to-false handling as the other boolean wrappers.
        result  =(Boolean) checkContentType.invoke(clndnv,outputBuffer);
          if(enableclassloaderlogs) {
                   NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "", "", "checkContentType(Object outputBuffer) invocation successful ");
          }
        }catch(Exception e){
                e.printStackTrace();
         }
          return result != null && result;
}

public static void checkApi(String fqName){
  try{
          // Any value the target returns is discarded; only its effects inside the loaded class
          // matter.
          checkApi.invoke(clndnv, fqName);
          if(enableclassloaderlogs) {
                   NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "", "", "checkApi(String fqName) invocation successful ");
          }
        }catch(Exception e){
                e.printStackTrace();
         }
}


public static boolean isPatternFoundForInjectNVTag(int i){
  Boolean  result = null;
  try{
        // invoke boxes i to Integer, and reflection unboxes it back to int for the target.
        result  = (Boolean) isPatternFoundForInjectNVTag.invoke(clndnv, i);
          if(enableclassloaderlogs) {
                   NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "", "", "isPatternFoundForInjectNVTag(int i) invocation successful ");
          }
        }catch(Exception e){
                e.printStackTrace();
         }
          return result != null && result;
}


public static void injectNVTag(Object outputBuffer){
  try{
          // The buffer object is handed over as is; a failure only prints its stack trace.
          injectNVTag.invoke(clndnv, outputBuffer);
          if(enableclassloaderlogs) {
                   NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "", "", "injectNVTag(Object outputBuffer) invocation successful ");
          }
        }catch(Exception e){
                e.printStackTrace();
         }
}


public static char[] injectNVAgentChar(char originalContent[]){
  char result[] = null;
  try{
        // As in the byte variant, wrapping keeps the char array as one argument, and null comes
        // back on failure.
        result  =(char[]) injectNVAgentChar.invoke(clndnv,new Object[]{originalContent});
          if(enableclassloaderlogs) {
                   NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "", "", "injectNVAgentChar(char originalContent[]) invocation successful ");
          }
        }catch(Exception e){
                e.printStackTrace();
         }
         return result;
}

public static boolean checkContentTypewebSphere(Object HttpOutputStreamImpl){
  Boolean  result = null;
  try{
       // The stream object is passed through untyped, so the target must accept whatever object
       // the caller supplies.
       result = (Boolean) checkContentTypewebSphere.invoke(clndnv, HttpOutputStreamImpl);
          if(enableclassloaderlogs) {
                   NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "", "", "checkContentTypewebSphere(Object HttpOutputStreamImpl) invocation successful ");
          }
        }catch(Exception e){
                e.printStackTrace();
         }
          return result != null && result;
}

public static int changePayLoadLengthForWebSphere(int length , Object outputStreamImplObject){
  Integer result = 0;
  try{
          // Both the length and the stream object go to the target; on failure 0 is returned,
          // whatever length was passed in.
          result  = (Integer) changePayLoadLengthForWebSphere.invoke(clndnv, length , outputStreamImplObject);
          if(enableclassloaderlogs) {
                   NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "", "", "changePayLoadLengthForWebSphere(int length, Object outputStreamImplObject) invocation successful ");
          }
        }catch(Exception e){
                e.printStackTrace();
         }
        
        return result;
}

public static boolean checkContentTypeJboss(Object servletClassObject ){
  Boolean  result = null;
  try{
       // A failed call, including one made before init, yields false.
       result = (Boolean) checkContentTypeJboss.invoke(clndnv, servletClassObject);
          if(enableclassloaderlogs) {
                   NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "", "", "checkContentTypeJboss(Object servletClassObject ) invocation successful ");
          }
        }catch(Exception e){
                e.printStackTrace();
         }
          return result != null && result;
}

public static boolean checkContentTypeWeblogic(Object chunkOutputWrapper){
  Boolean  result = null;
  try{
        // The wrapper object is passed through untyped; a null or failed result yields false.
        result = (Boolean) checkContentTypeWeblogic.invoke(clndnv, chunkOutputWrapper);
          if(enableclassloaderlogs) {
                   NDSys.ndlistener.invoke(NDSys.clndlistener, NDSys.TRNum, "", "", "checkContentTypeWeblogic(Object chunkOutputWrapper) invocation successful ");
          }
        }catch(Exception e){
                e.printStackTrace();
         }
          return result != null && result;
}

}
