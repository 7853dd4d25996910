/*
 * Reads the attributes of a request's existing HTTP session and turns them into meta records
 * through NDHttpCapture.createMetaRecordForHttpSessionAttr, taking the request as Object and
 * calling its methods by reflection. A missing session or attribute enumeration ends the call
 * early. In general mode every attribute is recorded whole. In specific mode only names that are
 * keys of NDSessionCaptureSettings.putInCaptureSessionAttrMap are used, and their SessionBean
 * settings choose the whole value, values cut out between bounds, or both. A failure on one
 * attribute is logged and the loop moves on to the next.
 */
package com.dorrerio.ndutils.session;

import com.dorrerio.ndutils.NDHttpCapture;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;

public class NDSessionCapture {


  public static void handleCapturedSessionAttributes(Object httpServletRequest) {
    Object sessionObj = null;
    Enumeration<String> allSessionAttributes = null;
    
    try {
      Method getSession = httpServletRequest.getClass().getMethod("getSession", boolean.class);
      getSession.setAccessible(true);
      // Passing false asks for the existing session only, so a request without one yields null and
      // the method returns at the check below instead of creating a session.
      sessionObj = getSession.invoke(httpServletRequest, false);
    } catch (Exception ex) {
     NDListener.logBCIError(Server.TestRunIDValue, "NDSessionCapture", "handleCapturedSessionAttributes",
          "Exception in capturing session attributes  Exception ", ex);
    }
    
    if (null == sessionObj) {
      if (NDSys.bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "session object found null so returning from here");
      return;
    }

    
    //capturing all session Attributes into Enumeration object 
    try {
      Method getSessionAttributes = sessionObj.getClass().getMethod("getAttributeNames");
      // The result is cast unchecked; a result that is not an Enumeration throws
      // ClassCastException, which is caught and logged, leaving the enumeration null.
      allSessionAttributes = (Enumeration<String>) getSessionAttributes.invoke(sessionObj);
    	
    } catch (Exception ex) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSessionCapture", "handleCapturedSessionAttributes",
          "Exception in capturing session attributes  Exception ", ex);
    }

    // if sessionAttributes object is null we returning from here 
    if(null == allSessionAttributes){
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSessionCapture", "handleCapturedSessionAttributes",
          "returning due to no session attributes captured");
      return;
    }
    
      // The count is raised before any work is done, so the traced total also counts attributes
      // that were skipped or failed.
      int count = 0;
    // putting each session attribute into current session MetaRecord
      while (allSessionAttributes.hasMoreElements()) {
        
        try{

          count++;
          
          //Fetching each session Attribute name and its value
          String currentAttribute = allSessionAttributes.nextElement();
          
          Method getAttribute = sessionObj.getClass().getMethod("getAttribute",String.class);
          Object currAttributeObj = getAttribute.invoke(sessionObj, currentAttribute);
          // A null attribute value makes toString throw, which the catch at the end of the loop
          // logs, so that attribute gets no record.
          String currAttrVal = currAttributeObj.toString();
          
          if(null == currentAttribute){
            if(NDSessionCaptureSettings.getSessionCapturingTraceLevel() > 2)
              NDListener.logBCIError(Server.TestRunIDValue, "NDSessionCapture", "handleCapturedSessionAttributes(Object)",
                  "currentAttribute object is found null");
            continue;
          }
          
          if (!NDSessionCaptureSettings.isSpecficSessionCapturing) {
            // The -1 stands in for a SessionBean field type when the whole value is recorded.
            NDHttpCapture.createMetaRecordForHttpSessionAttr(currentAttribute, currAttrVal, -1);
          }
          else{
            ArrayList<SessionBean> sessionBeanListObj = NDSessionCaptureSettings.putInCaptureSessionAttrMap.get(currentAttribute);
            
            if(sessionBeanListObj != null) {
              // Only the first bean's mode is read, and it governs every bean in the list; an
              // empty list makes get(0) throw, which the outer catch logs.
              SessionBean firstBeanObj = sessionBeanListObj.get(0);
              if(null == firstBeanObj){
                continue;
              }
              int mode = firstBeanObj.getMode();
              // Modes 2 and above record the whole value; mode 2 then stops, mode 1 or any mode
              // above 2 goes on to field extraction, and a mode below 1 records nothing.
              if(mode >= 2) {
                NDHttpCapture.createMetaRecordForHttpSessionAttr(currentAttribute, currAttrVal, -1);
              }
              
              if(mode == 2) {
                continue;
              }
              for(SessionBean sbObj : sessionBeanListObj){
                if(mode >= 1){
                  String fieldName = sbObj.getName();
                  int fieldType = sbObj.getType();
                  String leftBound = sbObj.getLeftBound();
                  String rightBound = sbObj.getRightBound();

                  if(null != fieldName && !"".equals(fieldName)) {
                    try{

                      // endIndex doubles as the loop cursor, so each pass searches for the next
                      // leftBound from where the previous value ended. With leftBound "id=",
                      // rightBound ";" and value "id=7;id=9;", the first pass finds "id=" at 0,
                      // cuts from 3 to 4 and records "7". The second finds it at 5 and records "9"
                      // from 8 to 9. The third finds none from 9 and breaks.
                      int endIndex = 0;
                      int beginIndex = -1;
                      int valueStartIndex = 0;

                      for(int i = 0; i < currAttrVal.length(); i = endIndex){
                        if(null != leftBound){
                          valueStartIndex = leftBound.length();
                          beginIndex = currAttrVal.indexOf(leftBound, endIndex);
                          valueStartIndex = valueStartIndex + beginIndex;
                        }
                        else{
                          // With no leftBound, beginIndex is still -1 here, so the value starts at
                          // offset 0.
                          valueStartIndex = beginIndex + 1;
                        }

                        if(null != rightBound){
                          // If rightBound does not occur in the rest of the value, endIndex
                          // becomes -1 and substring throws, which the catch below turns into the
                          // end of this bean's extraction.
                          endIndex = currAttrVal.indexOf(rightBound, valueStartIndex);
                        }
                        else{
                          endIndex = currAttrVal.length();
                        }

                        if(-1 == beginIndex && null != leftBound){
                          break;
                        }
                        String fieldValueStr = currAttrVal.substring(valueStartIndex,endIndex);
                        NDHttpCapture.createMetaRecordForHttpSessionAttr(fieldName, fieldValueStr, fieldType);
                        // Without a leftBound only the value from offset 0 is taken.
                        if(null == leftBound){
                          break;
                        }
                      }
                    }
                    catch(StringIndexOutOfBoundsException se){
                      if(NDSettings.ndSessionSettings.sessionCapturingTraceLevel > 1)
                        NDListener.logBCIError(Server.TestRunIDValue, "NDSessionCapture", "handleCapturedSessionAttributes",
                            "Exception in Capturing Specific list of attribute name and values " ,se);
                    }
                  }
                  else {
                    if(NDSettings.ndSessionSettings.sessionCapturingTraceLevel > 1)
                      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Specific value is getting null for fieldName ");
                  }
                }
              }
            }
          }
        }
        catch(Exception e){
          if(NDSettings.ndSessionSettings.sessionCapturingTraceLevel > 1 )
            NDListener.logBCIError(Server.TestRunIDValue, "NDSessionCapture", "handleCapturedSessionAttributes",
                "Exception in fetch session attributes for all and specific case",e);
        }

      }

    if(NDSessionCaptureSettings.getSessionCapturingTraceLevel() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "SessionAttibute Enumeration capturing count : " + count);
  }

}
