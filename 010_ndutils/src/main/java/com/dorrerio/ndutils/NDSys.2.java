/*
 * Holds process-wide instrumentation settings and per-thread request state as static fields, for
 * callers elsewhere to read and update. Setter methods parse keyword strings. A bad value either
 * keeps the previous setting or restores a default. The thread locals carry one thread's flowpath
 * id, session and page ids, service-method counters and the current backend callout. The trxId
 * thread local builds each thread's flowpath id from a fixed high bit, a masked timestamp and a
 * shared sequence counter. The cookie parser fills the session and page thread locals. The backend
 * overloads prefix and derive a backend name, optionally register the URL as a resource, and pass
 * everything to the core save methods.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

public class NDSys {
	// Flowpath segments.
	private static long flowPathInstanceInitialID = (1l << 62);
	/**
	 * Keeps the low 38 bits of the millisecond timestamp, so the timestamp part wraps after 2^38
	 * ms, about 8.7 years.
	 */
	private static long timeStampMask = (1l << 38) - 1;
	private static long seqNoDigits = 8;
	/**
	 * With 8 digits the mask is 255, so only the low 8 bits of the shared counter enter an id. The
	 * timestamp is shifted left by the same 8 bits so the two fields never overlap.
	 */
	private static long seqNumMask = (1l << seqNoDigits) - 1;

	public static boolean enableErrorRedirectionPage = false; 
	public static boolean enableExecuteBatch = false;
	public static boolean isTransformThreadSubClass = true;

	/**
	 * Shared by all threads. The atomic increment gives each thread initialising trxId its own
	 * counter value.
	 */
	private static AtomicInteger rSeq = new AtomicInteger(0);

	public static int logNonNSFlowpath = 0;

	public static int fpCounter = 0;
  private static int bciUriMaxLength = 1024;
  private static int bciUriLogLevel = 0;

	private static int generateExceptionPct = 0;
	private static String methodForException = "";
	private static int exceptionType = 0;
	private static String exceptionMessage = "Exception generated for testing in Cav_NV environment";

	private static int unhandledMinExpectedStatusCode = 200;
	private static int unhandledStatusCode = 500;
	/**
	 * Restored to 120 when setWaitTimeInSecs cannot parse its input.
	 */
	private static int waitTimeInSecs = 120; // Max wait time for waiting threads to restart
  
  private static long resourceID = 0;
  /**
   * Holds milliseconds despite the name: the setter multiplies its seconds input by 1000. The
   * default 1800000 therefore equals 1800 seconds.
   */
  private static long ndSessionIdleTimeOutSecs = 1800000;
  private static int maxFPCountInSession = 1000;
	/**
	 * Caps error logging from cookie parsing at 100 entries for the process lifetime. It is never
	 * reset here.
	 */
	public static int coookiecorruptCount = 0;

	public static ThreadLocal<String> tlNVSid = new ThreadLocal<String>() {
		protected String initialValue() {
			return "";
		}
	};

	public static ThreadLocal<Short> tlNVPid = new ThreadLocal<Short>() {
		protected Short initialValue() {
			return 0;
		}
	};

	public static int bciTraceLevel;

  /**
   * Reads cookies through reflection (getName, then getCookieValue), so any cookie class with
   * those methods works. Returns the value of the cookie named by getFPHeaderName; if it appears
   * twice, the last one wins. Other recognised cookies only update tlNVSid and tlNVPid as a side
   * effect. A null array returns null. Any reflection or parsing failure outside the inner try
   * blocks ends the loop, so later cookies are skipped and null is returned.
   */
  private static String fetchCavNvCookieValue(Object[] cookies){

    try{
      String CavNVCookeValue = null;
      String value = null;

      if (cookies != null) {
        for (Object cookie: cookies) {
          Method getName = cookie.getClass().getMethod("getName");
          String name = (String)getName.invoke(cookie);
          if (name == null) continue;

          if(name.equals(getFPHeaderName())){
            value = getCookieValue(cookie);
            if(getBCITrace() > 2){
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "fetchCavNvCookieValue called , Cookie having name: " + name + ", value: " + value);
            }
            CavNVCookeValue = value;
          } else if (name.equals(NDSettings.ndHttpCaptureSettings.getNVSidCookie())) { 
            value = getCookieValue(cookie);
            if(getBCITrace() > 2){
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "fetchCavNvCookieValue, Cookie having name: " + name +", value: " + value);
            }
            // Keeps the text before the first dash: "abc-12" sets sid "abc", while "abc" with no
            // dash is kept whole. A null value throws here and falls to the outer catch.
            int dashIdx = value.indexOf("-");
            if (dashIdx == -1) dashIdx = value.length();
            value = value.substring(0, dashIdx);
            tlNVSid.set(value);
            if(getBCITrace() > 2){
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "fetchCavNvCookieValue, Cookie having name: " + name +", Sid value: " + value);
            }
          } else if (name.equals(NDSettings.ndHttpCaptureSettings.getNVPidCookie())) { 
            value = getCookieValue(cookie);
            if(getBCITrace() > 2){
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "fetchCavNvCookieValue called , Cookie having name: " + name + ", value: " + value);
            }
            // A non-numeric or out-of-range page id leaves the thread's previous tlNVPid in place.
            try {
              tlNVPid.set(Short.parseShort(value));
            } catch (Exception ex) {
              if(getEnableBCIErrorlog() > 0 && coookiecorruptCount < 100) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "fetchCavNvCookieValue ", "Invalid value in CavPI cookie.", ex);
                coookiecorruptCount++;
              }    
            }
          } else if(name.equals(NDSettings.ndHttpCaptureSettings.getNVCookie())){
            value = getCookieValue(cookie);
            if(getBCITrace() > 2){
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "fetchCavNvCookieValue called , Cookie having name: " + name + ", value: " + value);
            }
            // The combined cookie is "sid-pid". For example, "abc-7" sets sid "abc" and pid 7.
            // With no dash, the sid is already stored before tmpNVC[1] throws, so only the pid
            // stays unchanged.
            try {
              String[] tmpNVC = value.split("-");
              tlNVSid.set(tmpNVC[0]);
              tlNVPid.set(Short.parseShort(tmpNVC[1]));
            } catch (Exception ex) {
              if(getEnableBCIErrorlog() > 0 && coookiecorruptCount < 100) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "fetchCavNvCookieValue ", "Invalid value in CavPI cookie.", ex);
                coookiecorruptCount++;
              }    
            }
          }	
        }
      }
      return CavNVCookeValue;
    }catch(Exception e){
      if(getEnableBCIErrorlog() > 0 && coookiecorruptCount < 100) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "fetchCavNvCookieValue ", "Exception : ",e);
        coookiecorruptCount++;
      }
    }
    return null;
  }
  

	//meta resource record 
	public static class NDResourceDetails implements Comparable<NDResourceDetails> {

		private long rID;
		private long lastInsertTime;

		public long getrID() {
			return rID;
		}

		public void setrID(long rID) {
			this.rID = rID;
		}

		public long getLastInsertTime() {
			return lastInsertTime;
		}

		public void setLastInsertTime(long lastInsertTime) {
			this.lastInsertTime = lastInsertTime;
		}

		public int compareTo(NDResourceDetails ndResourceDetailss) {

			NDResourceDetails ndResourceDetails = ndResourceDetailss;
			if (lastInsertTime > ndResourceDetails.lastInsertTime) {
				return 1;
			} else if (lastInsertTime < ndResourceDetails.lastInsertTime) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Writes the line "metaRecordId,resourceID,escapeURL\n" into the thread's reusable byte buffer
	 * and dispatches the first count bytes. For example, ids 5 and 42 with URL "/a" give
	 * "5,42,/a\n" and a count of 8. Each char is cast to a byte, so only its low 8 bits are kept.
	 * A resourceID of -1 writes nothing. A record longer than 16384 bytes throws mid-copy and is
	 * only logged, so nothing is dispatched.
	 */
	public static void dumpResourceMetaRecord(long resourceID, String escapeURL, int metaRecordId) {
		try {
			if(resourceID == -1) return;
			byte[] byteRecord = byteArray.get();
			int count = 0;
			String metaRecordIdStr = ""+metaRecordId;
			for (int i = 0; i < metaRecordIdStr.length(); i++) {
				byteRecord[count] = (byte) metaRecordIdStr.charAt(i);
				count++;
			}
			byteRecord[count] = (byte) ',';
			count++;
			String idStr = ""+resourceID;
			for (int i = 0; i < idStr.length(); i++) {
				byteRecord[count] = (byte) idStr.charAt(i);
				count++;
			}
			byteRecord[count] = (byte) ',';
			count++;

			for (int i = 0; i < escapeURL.length(); i++) {
				byteRecord[count] = (byte) escapeURL.charAt(i);
				count++;
			}
			byteRecord[count] = '\n';
			count++;

			NDDataDispatcher.dumpData(byteRecord, count);
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpResourceMetaRecord", "Error in dumping Resource meta record.", e);
		}
	}

	public static void parseAndSetEnableErrorRedirectionPageValue(String value ){
		try{
			// Only the integer 1 enables the page. Any other number disables it, and non-numeric
			// input keeps the previous setting and logs.
			enableErrorRedirectionPage = Integer.parseInt(value) == 1;
		}catch(Exception e){
			NDListener.logBCIError(Server.TestRunIDValue,"parseAndSetEnableErrorRedirectionPageValue | Unable to set parseAndSetEnableErrorRedirectionPageValue mode. Passed value by user : " + value);
		}
	}

	public static void parseAndSetTransformThreadSubClass(String value ){
    try{
      // Same rule as above: 1 enables, other integers disable, and unparsable text leaves the flag
      // unchanged.
      isTransformThreadSubClass = Integer.parseInt(value) == 1;
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue,"parseAndSetTransformThreadSubClass | Unable to set parseAndSetTransformThreadSubClass mode. Passed value by user : " + value);
    }
  }
	 
  public static int getWaitTimeInSecs() {
		return waitTimeInSecs;
	}
	
	/**
	 * Invalid input falls back to the 120-second default instead of keeping the previous value.
	 */
	public static void setWaitTimeInSecs(String waitTimeInSecs) {
		try {
			NDSys.waitTimeInSecs = Integer.parseInt(waitTimeInSecs);
			if(bciTraceLevel > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ASThread max restart wait time has been modified to - " + NDSys.waitTimeInSecs); 
		} catch (Exception ex) {
			NDListener.logBCIErrorRuntimeOnly(Server.TestRunIDValue, "NDSys", "setWaitTimeInSecs", "Exception while setting max wait time while restarting AS Threads - ", ex);
			NDSys.waitTimeInSecs = 120;
		}
	}
	
	/**
	 * Expects two integers joined by the literal "%20": "200%20500" sets a minimum of 200 and a
	 * status of 500. Any failure, including a missing second part, resets both to 200 and 500,
	 * even if the first value parsed.
	 */
	public static void setUnhandleExceptionStatusConf(String unhandleExceptionStatusConf){
		try{
			String[] arrValue = unhandleExceptionStatusConf.split("%20");
			unhandledMinExpectedStatusCode = Integer.parseInt(arrValue[0]);
			unhandledStatusCode = Integer.parseInt(arrValue[1]);
		}catch(Exception e){
			unhandledMinExpectedStatusCode = 200;
			unhandledStatusCode = 500;
		}
	}
	
	public static int getLogNonNSFlowpath() {
		return logNonNSFlowpath;
	}

  public static int getBCIURILogLevel(){
   return bciUriLogLevel;
  }
  public static void setBCIURILogLevel(int bciUriLogLevel){
    NDSys.bciUriLogLevel = bciUriLogLevel;
  }

  public static int getBCIURIMaxLen(){
   return bciUriMaxLength;
  }

  public static long getNdSessionIdleTimeOutSecs () {
    return ndSessionIdleTimeOutSecs;
  }
  
  /**
   * Converts seconds to milliseconds: "1800" stores 1800000. Unparsable input keeps the previous
   * value.
   */
  public static void setNdSessionIdleTimeOutSecs (String ndSessionIdleTimeOutSecs) {
    try{
    NDSys.ndSessionIdleTimeOutSecs = Long.parseLong(ndSessionIdleTimeOutSecs) * 1000;
    }catch(Exception ex){
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "", "Keyword parsing fail for ndSessionIdleTimeOutSecs - ", ex);
    }
  }
  
  public static int getMaxFPCountInSession () {
    return maxFPCountInSession;
  }
  
  public static void setMaxFPCountInSession (String maxFPCountInSession) {
    try{
      // Blank, "-" and "NA" leave the limit unchanged. The check trims, but the parse uses the raw
      // string, so a padded number such as " 5" fails and is logged. Null input throws and is
      // logged.
      if(!"".equals(maxFPCountInSession.trim()) && !"-".equals(maxFPCountInSession.trim()) && !"NA".equals(maxFPCountInSession.trim()))
        NDSys.maxFPCountInSession = Integer.parseInt(maxFPCountInSession);
    }catch(Exception ex){
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setMaxFPCountInSession", "Keyword parsing fail for MaxFPCountInSession - ", ex);
    }
  }

  /**
   * Resets only the calling thread's callout state. The type becomes 0, not its initial -1.
   * remove() makes the next get return the initial "" and -1L.
   */
  public static synchronized void clearAllCalloutThreadLocalsInMongoDBCase(){
    tlTierStartTime.set(0L);
    tlTierBackendName.remove();
    tlTierBackendType.set(0);
    tlBackendSubType.remove();
  }
  public static void parseAndSetExecuteBatchFlag(String mode) {

    try {
      // The value is trimmed before parsing, so " 1 " enables batching. Anything other than 1,
      // including unparsable input, disables it.
      int value = Integer.parseInt(mode.trim());

      if (value == 1) {
        enableExecuteBatch = true;
      } else {
        enableExecuteBatch = false;
      }
    } catch (Exception ex) {
      if (bciTraceLevel > 1) {
        NDListener.logBCIError("NA", "Inalid Value provided for enableExecuteBatch flag in nd.conf. BCI will ignore this");
      }
      enableExecuteBatch = false;
    }
  }

  public static void setBCIURIMaxLen(int bciUriMaxLength){    
    NDSys.bciUriMaxLength = bciUriMaxLength;
  }

  public static ThreadLocal<Boolean> tlSyntheticMonitor = new ThreadLocal<Boolean>() {
		protected Boolean initialValue() {
			return false;
		}
	};

  //Service method Depth and service method Id thread locals		
	public static ThreadLocal<Integer> tlServiceMethodDepth = new ThreadLocal<Integer>() {
		// Takes the value of fpCounter at the moment each thread first reads this variable. Later
		// changes to fpCounter do not affect threads that already read it.
		protected Integer initialValue() {
			return fpCounter;
		}
	};	

	public static ThreadLocal<Integer> tlServiceMethodId = new ThreadLocal<Integer>() {
		protected Integer initialValue() {
			return 0;
		}
	};

	private static ThreadLocal<Integer> tlServiceMethodCount = new ThreadLocal<Integer>() {
		protected Integer initialValue() {
			return 0;
		}
	};

	public static ThreadLocal<Integer> tlNonServiceMethodCount = new ThreadLocal<Integer>() {
		protected Integer initialValue() {
			return 0;
		}
	};	

	/**
	 * One 16384-byte buffer per thread, reused by dumpResourceMetaRecord without clearing. Only
	 * the bytes up to the count passed on are meaningful.
	 */
	public static ThreadLocal<byte[]> byteArray = new ThreadLocal<byte[]>() {
		protected byte[] initialValue() {
			return new byte[16384];
		}
	};

	public static ThreadLocal<StringBuilder> methodRecord = new ThreadLocal<StringBuilder>() {
		protected StringBuilder initialValue() {
			return new StringBuilder(16384);
		}
	};

	public static ThreadLocal<StringBuilder> backendMetaRecord = new ThreadLocal<StringBuilder>() {
		protected StringBuilder initialValue() {
			return new StringBuilder(16384);
		}
	};

	//Thread Local for FP
	public static ThreadLocal<String> trxId = new ThreadLocal<String>() {
		protected String initialValue() {
			// Computed once per thread on first get, using a timestamp relative to
			// Server.originalCavEpochDiffTime. The id then stays fixed until the thread local is
			// set or removed.
			long currTimeStamp = System.currentTimeMillis() - Server.originalCavEpochDiffTime;
			// Sum of 2^62, the masked timestamp shifted left 8 bits, and the low 8 bits of the
			// counter. For example, a masked timestamp of 1000 and counter 3 give
			// 4611686018427387904 + 256000 + 3 = 4611686018427643907.
			String trxid = flowPathInstanceInitialID + ((currTimeStamp & timeStampMask)  << (int)seqNoDigits) + ((rSeq.incrementAndGet()) & seqNumMask) + "";
			if (bciTraceLevel > 5) {
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", " getting trxId: " + trxid + " id: " + Thread.currentThread().getId());
			}
			return trxid;
		}
	};


  public static ThreadLocal<String> tlFPInstanceForFPHdr = new ThreadLocal<String>() {
    protected String initialValue() {
      return "";
    }
  };
  
  //current test run number
  public static ThreadLocal<Long> tlTestRunNumber = new ThreadLocal<Long>() {
    protected Long initialValue() {
      return 0L;
    }
  };

	public static ThreadLocal<Integer> tlIntegrationPointStatusCode = new ThreadLocal<Integer>() {
		protected Integer initialValue() {
			return 0;
		}
	};	

	public static ThreadLocal<String> prevTierSeq = new ThreadLocal<String>() {
		protected String initialValue() {
			return "";
		}
	};	

	public static ThreadLocal<String> seqPfx = new ThreadLocal<String>() {
		protected String initialValue() {		
			// The prefix is the thread id in decimal, so prefixes differ between live threads.
			Thread cThread = Thread.currentThread();
			long threadId = cThread.getId();
			return String.valueOf(threadId);//Prefix here defines the thread id
		}
	};

	public static ThreadLocal<Long> seqNum = new ThreadLocal<Long>() {
		protected Long initialValue() {		
			return new Long(0);
		}
	};

	public static ThreadLocal<NDBTConfigModel.BTThreashold> tlBTObj = new ThreadLocal<NDBTConfigModel.BTThreashold>() {
		protected NDBTConfigModel.BTThreashold initialValue() {		
			return null;
		}
	};


	public static ThreadLocal<Integer> tlTierBackendType = new ThreadLocal<Integer>() {
		protected Integer initialValue() {		
			// -1 means no backend type has been recorded for this thread yet.
			// clearAllCalloutThreadLocalsInMongoDBCase sets 0 instead.
			return -1;
		}		
	};

	public static ThreadLocal<String> tlTierBackendName = new ThreadLocal<String>() {
		protected String initialValue() {		
			return "";
		}		
	};

	public static ThreadLocal<Long> tlTierStartTime = new ThreadLocal<Long>() {
		protected Long initialValue() {		
			return 0L;
		}		
	};

	public static ThreadLocal<Long> tlTierStartTimeInNano = new ThreadLocal<Long>() {
		protected Long initialValue() {		
			return 0L;
		}		
	};

	public static ThreadLocal<Long> tlBackendSubType = new ThreadLocal<Long>() {
		protected Long initialValue() {		
			// -1L is the unset subtype. It returns after the thread local is removed.
			return -1L;
		}		
	};

	public static ThreadLocal<Boolean> isHttpCallOut = new ThreadLocal<Boolean>() {
		protected Boolean initialValue() {		
			return true;
		}		
	};

	public static ThreadLocal<String> tlInBoundBackendName = new ThreadLocal<String>() {
		protected String initialValue() {		
			return "";
		}		
	};

	public static ThreadLocal<Long> tlTierBackendURL = new ThreadLocal<Long>() {
		protected Long initialValue() {		
			return 0L;
		}		
	};

  public static long currentTestRun = 0;

  /**
   * Defaults to 10000 until setMaxSeqNumberForEveryFlowpath replaces it. A null argument would be
   * stored as is.
   */
  private static Long maxSeqNumberForEveryFlowpath = 10000L;
  
  public static Integer enableForcedFlowpathChainMode = 1;

  public static Long getMaxSeqNumberForEveryFlowpath() {
    return maxSeqNumberForEveryFlowpath;
  }
  
  public static void setMaxSeqNumberForEveryFlowpath(Long maxSeqNumberForEveryFlowpath) {
    NDSys.maxSeqNumberForEveryFlowpath = maxSeqNumberForEveryFlowpath;
  }
 
  /**
   * Plain holder for per-instance exception settings. Its defaults repeat the static fields at the
   * top of NDSys.
   */
  static class NDExceptionListFields{
	  private int generateExceptionPct = 0;
	  
	  private String methodForException = "";
	  
	  private int exceptionType = 0;
	  
	  private String exceptionMessage = "Exception generated for testing in Cav_NV environment";

	  public int getgenerateExceptionPct() {
		return generateExceptionPct;
	  }

	  public void setgenerateExceptionPct(int generateExceptionPct) {
		this.generateExceptionPct = generateExceptionPct;
	  }

	  public String getmethodForException() {
		return methodForException;
	  }

	  public void setmethodForException(String methodForException) {
		this.methodForException = methodForException;
	  }

	  public int getexceptionType() {
		return exceptionType;
	  }

	  public void setexceptionType(int exceptionType) {
		this.exceptionType = exceptionType;
	  }

	  public String getexceptionMessage() {
		return exceptionMessage;
	  }

	  public void setexceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	  }
  }


  /**
   * Builds the backend name as prefix plus a name derived from the URI. It escapes the URI text
   * into NDSQLProcessor.sqlRecord, looks up or creates a resource id for it, and hands both to the
   * overload that takes a resource id. The builder belongs to the thread and is shared with other
   * users, so setLength(0) must come before escaping. Any failure drops the callout and only logs
   * it.
   */
  private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String prefix, int backendType, URI uri){
    try{
    String backendName = prefix + NDBackendManager.generateHttpBackendName(uri);
    String backendResourceURL = uri.toString();

    long resourceID = 0L;
    if(null != backendResourceURL){
      StringBuilder sbb = NDSQLProcessor.sqlRecord.get();
      // Without this reset, text left from earlier use of the same thread's builder would prefix
      // the escaped URL.
      sbb.setLength(0);
      escapeHTML(sbb, backendResourceURL);
      String escapeURL = sbb.toString();
      resourceID = checkAndProcessResourceURl(escapeURL);
    }
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, backendType, backendName); 
    }catch(Exception e){
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "Ignoring current HTTP Callout, due to exception in generating backendName.", e); 
    }
  }
  
  /**
   * Delegates first and then sets the subtype. This keeps the subtype written after the other
   * callout fields for this thread.
   */
  private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String backendName, int type, long subType){
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, type);
    tlBackendSubType.set(subType);
  }

  private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String prefix, int backendType, String backendName) {
    try{    
    // A null prefix is concatenated as the text "null", because Java string concatenation converts
    // it.
    backendName = prefix + backendName;
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, backendType);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "saving thread local with starttime ,prefix,backendType and backendname.", e);
    }
  }

  private static void saveBackendInfoInThreadLocalAtExit(long startTime, long startTimeInNano, String prefix, int backendType, String backendName) {
    try{    
    backendName = prefix + backendName;
    // Identical to the entry overload above except that it delegates to the exit-time save. The
    // logged message text is also the same.
    saveBackendInfoInThreadLocalAtExit(startTime, startTimeInNano, backendName, backendType);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "saving thread local with starttime ,prefix,backendType and backendname.", e);
    }
  }

  private static void saveBackendInfoInThreadLocal(String prefix, int backendType, String backendName) {
    try{   
    backendName = prefix + backendName;
    // Variant without timing: only the name and type are passed on.
    saveBackendInfoInThreadLocal(backendName, backendType);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "saving thread local with starttime ,prefix,backendType and backendname.", e);
    }
  }

  private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String prefix, int backendType, String host, int port){
    try{
      // Derives the name from host and port alone and registers no resource URL, unlike the URI
      // and scheme variants.
      String backendName = prefix + NDBackendManager.generateHttpBackendName(host, port);
      saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, backendType);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "saving threadLocal with host,port,start time and backendType.", e);
    }
  }

  private static void saveBackendInfoInThreadLocal(long startTime, long startTimeInNano, String prefix, int backendType, String host, int port, String scheme){
    try{
      // The URL is assembled from scheme, host and port. If it comes back null, the resource id
      // stays 0 and the name is still saved.
      String url = convertToURLFromHostAndPort(scheme, host, port);
      String backendName = prefix + NDBackendManager.generateHttpBackendName(url, host, port);
  
    
    long resourceID = 0L;
    if(null != url){
      StringBuilder sbb = NDSQLProcessor.sqlRecord.get();
      // Same builder reset as in the URI variant, for the same reason: the per-thread builder may
      // hold earlier text.
      sbb.setLength(0);
      escapeHTML(sbb, url);
      String escapeURL = sbb.toString();
      resourceID = checkAndProcessResourceURl(escapeURL);
    }
    saveBackendInfoInThreadLocal(startTime, startTimeInNano, resourceID, backendType, backendName);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "saveBackendInfoInThreadLocal", "saving threadLocal with host,port,scheme and prefix.", e);
    }
  }

}
