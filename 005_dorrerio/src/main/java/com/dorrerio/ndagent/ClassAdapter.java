/*
 * Builds, when ASM reports a class header, a chain of instrumenting visitors in front of the
 * downstream visitor, chosen from the class's dotted name, its interfaces and global agent
 * settings read from NDClassTypeConfig, NDSysEx, NDSys and related classes. Each matching check
 * wraps the current cv in a new adapter, so the adapter added last sits outermost and receives
 * class events first, while the first one added sits next to the original downstream visitor. The
 * interface scan runs before any wrapping because it sets the two flags that later decide whether
 * the DB adapter and the generic MethodAdapter are added. The final super.visit forwards the
 * header into the finished chain.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndagent.generic.GenericIntegrationPointAdapter;
import com.dorrerio.ndagent.jdbc.NDJDBCConnectionAdapter;
import com.dorrerio.ndagent.jdbc.NDJDBCPreparedStatementAdapter;
import com.dorrerio.ndagent.jdbc.NDJDBCStatementAdapter;
import com.dorrerio.ndagent.jms.NDJMSMessageConsumerAdapter;
import com.dorrerio.ndagent.jms.NDJMSMessageProducerAdapter;
import com.dorrerio.ndagent.kafka.NDKafkaConsumerAdapter;
import com.dorrerio.ndagent.kafka.NDKafkaProducerAdapter;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.NDTryCatchCaptureSetting;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.bt.NDBTRuleExecutor;
import com.dorrerio.ndutils.customdata.CaptureCustomData;
import com.dorrerio.ndutils.heapprofiler.NDHeapProfilerManager;
import com.dorrerio.ndutils.sourcecode.NDClassMetaDetailsProvider;
import com.dorrerio.org.objectweb.asm.ClassVisitor;

/**
 * Acts as the head visitor: it adds no bytecode itself, but reassigns the inherited cv field so
 * that every later event this visitor forwards passes through the selected adapters.
 */
public class ClassAdapter extends ClassVisitor {
  /**
   * Dotted form of the class being visited, set at the start of visit and used as the key for
   * every configuration lookup.
   */
  private String class_name;
  /**
   * Gates the MethodAdapter; set true in the constructor when interfaces are not checked, or by
   * the interface scan when a configured interface is found, and never set back to false.
   */
  private boolean okToInstrument = false;
  private boolean chkInterfaces = false;
  /**
   * Overwritten by the constructor argument, so the initial true only matters if a subclass
   * bypasses it.
   */
  private boolean jsrInlinerRequired = true;
  /**
   * Passed to the JMS and JDBC interface checks together with the class name.
   */
  private Class clazz;
  /**
   * Cleared at each visit, then set either by a DB interface in the scan or by the DB class name
   * configuration; when true, one DBAdapter is added.
   */
  boolean isDBClass = false;

  // chkIntf flag: if true, check the implemented interfaces to decide whether to instrument
  public ClassAdapter(int api, ClassVisitor cv, boolean chkIntf, boolean jsrInlinerRequired, Class clazz) {
    super(api, cv);
    this.chkInterfaces = chkIntf;
    this.jsrInlinerRequired = jsrInlinerRequired;
    this.clazz = clazz;
    // Without interface checking, every class visited qualifies for the MethodAdapter.
    if (!chkIntf) {
      okToInstrument = true;
    }
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // ASM supplies internal names with slashes, so "com/foo/Bar" becomes "com.foo.Bar", the form
    // the configuration lookups expect.
    this.class_name = name.replace('/', '.');

    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ClassAdaptor class_name : " + class_name);
    // Reset before the scan so a value left from an earlier visit on this instance cannot add a
    // DBAdapter to this class.
    isDBClass = false;

    // Must run before the wrapping below, because okToInstrument and isDBClass are read near the
    // end of this method.
    checkForInterfacesToInstrument(interfaces, name);

    if (jsrInlinerRequired) {
      // Added first, so it is innermost and receives events after every later adapter has
      // transformed them.
      this.cv = new RemoveJSRAdapter(458752, cv);
    }

    // instrumenting AWS Lambda function classes
    if (NDClassTypeConfig.isLambdaFunctionCollection(this.class_name)) {
      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ClassAdapter |calling AwsAdapter class_name : " + class_name);
      }
      AwsAdapter awsAdapter = new AwsAdapter(458752, cv);
      cv = (ClassVisitor) awsAdapter;
    }

    // play auto-detect instrumentation
    if (NDClassTypeConfig.isPlayServiceEntry(this.class_name)) {
      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayScalaAdaptor class_name : " + class_name);
      }
      PlayScalaAdaptor playScalaAdapter = new PlayScalaAdaptor(458752, cv);
      cv = (ClassVisitor) playScalaAdapter;
    }

    // akka auto-detect instrumentation
    if (NDClassTypeConfig.isAkkaEntry(this.class_name)) {
      AkkaAdapter akkaAdapter = new AkkaAdapter(458752, cv);
      cv = (ClassVisitor) akkaAdapter;
    }

    // Memory Leak Finder functionality
    // check if heap profiling is running
    // FOR FIRST PASS
    if (((NDHeapProfilerManager.heapProfilerSessionPass1) || (NDHeapProfilerManager.memoryleakProfilerSessionPass1)) && this.class_name.equals("java.lang.Object")) {
      MemoryAnalyserAdapter memoryAnalyserAdapter = new MemoryAnalyserAdapter(458752, cv);
      cv = (ClassVisitor) memoryAnalyserAdapter;
    }
    // FOR SECOND PASS
    if (NDHeapProfilerManager.heapProfilerSessionPass2) {
      if (NDHeapProfilerManager.isConstructorClass(this.class_name)) {
        MemoryAnalyserAdapter memoryAnalyserAdapter = new MemoryAnalyserAdapter(458752, cv);
        cv = (ClassVisitor) memoryAnalyserAdapter;
      }
    }

    // instrument reactor lib
    if (NDSysEx.enableReactorLibSupport) {
      if (NDSysEx.isReactorClass(this.class_name)) {
        ReactorAdapter reactorAdapter = new ReactorAdapter(458752, cv);
        cv = (ClassVisitor) reactorAdapter;
      }
    }

    // for making Netty fork flow TT
    if (NDClassTypeConfig.isNettyClass(class_name)) {
      NettyAdapter nettyAdapter = new NettyAdapter(458752, cv);
      cv = (ClassVisitor) nettyAdapter;
    }

    // instrumentation of generic out call
    if(NDClassTypeConfig.isGenericCalloutClass(this.class_name)) {      
      GenericIntegrationPointAdapter gia = new GenericIntegrationPointAdapter(458752, cv); 
      cv = (ClassVisitor)gia; 
    }
    
    // for making spring web flux servlet flow TT
    if(NDClassTypeConfig.isSpringWebFluxClass(this.class_name)) {      
      SpringWebFluxAdapter swf = new SpringWebFluxAdapter(458752, cv); 
      cv = (ClassVisitor)swf; 
    }
    
    // for making Undertow servlet flow TT
    if(NDClassTypeConfig.isUnderTowClass(this.class_name) && !NDClassTypeConfig.isGenericCalloutClass(this.class_name)) {
      UnderTowAdapter ua = new UnderTowAdapter(458752, cv); 
      cv = (ClassVisitor)ua; 
    }

    if (NDSysEx.UnderTowClassMap.containsKey(this.class_name) && !NDClassTypeConfig.isGenericCalloutClass(this.class_name)) {
      HttpHandlerAdapter hha = new HttpHandlerAdapter(458752, cv);
      cv = (ClassVisitor) hha;
    }

    if (NDSysEx.isJmsInterfaceCapturingEnabled) {
      // JMS message Consumer & Producer (Jms interface call)
      if (NDClassTypeConfig.isGenericJmsClass(this.class_name) || NDSysEx.isClassContainsJmsIntefaces(this.class_name, clazz)) {
        NDJMSMessageConsumerAdapter mc = new NDJMSMessageConsumerAdapter(458752, cv);
        cv = (ClassVisitor) mc;
        NDJMSMessageProducerAdapter mp = new NDJMSMessageProducerAdapter(458752, cv);
        cv = (ClassVisitor) mp;
      }
    }

    if (NDSysEx.isJdbcInterfaceCapturingEnabled) {
      if (NDClassTypeConfig.isGenericJdbcClass(this.class_name) || NDSysEx.isClassContainsJdbcIntefaces(this.class_name, clazz)) {
        // Three JDBC adapters are stacked in order, leaving the statement adapter outermost of the
        // three.
        NDJDBCConnectionAdapter ca = new NDJDBCConnectionAdapter(458752, cv);
        cv = (ClassVisitor) ca;
        NDJDBCPreparedStatementAdapter pa = new NDJDBCPreparedStatementAdapter(458752, cv);
        cv = (ClassVisitor) pa;
        NDJDBCStatementAdapter statementAdapter = new NDJDBCStatementAdapter(458752, cv);
        cv = (ClassVisitor) statementAdapter;
      }
    }

    // Both paths into isDBClass (interface scan or name configuration) lead to exactly one
    // DBAdapter.
    if (!isDBClass) {
      if (NDClassTypeConfig.isDBClass(class_name)) {
        isDBClass = true;
      }
    }
    if (isDBClass) {
      DBAdapter da = new DBAdapter(458752, cv);
      cv = (ClassVisitor) da;
    }

    // for making mongo async callback flow TT
    if (NDClassTypeConfig.isMongoAsyncClass(class_name)) {
      MongoAsyncCallbackAdapter maa = new MongoAsyncCallbackAdapter(458752, cv);
      cv = (ClassVisitor) maa;
    }

    // for getting sql in flow table while using postgres sql
    if (NDClassTypeConfig.isPostgresClass(class_name)) {
      PostgresAdapter pga = new PostgresAdapter(458752, cv);
      cv = (ClassVisitor) pga;
    }

    // for getting spanner query in flow table
    if (NDClassTypeConfig.isSpannerClass(class_name)) {
      SpannerAdapter spannerAdapter = new SpannerAdapter(458752, cv);
      cv = (ClassVisitor) spannerAdapter;
    }

    // play auto-detect instrumentation
    if (NDClassTypeConfig.isPlaycollection(this.class_name) && NDSys.enableAutoDetectPlayEntryPoint) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayCollectionAdaptor class_name : " + class_name);
      PlayCollectionAdapter playCollectionAdapter = new PlayCollectionAdapter(458752, cv);
      cv = (ClassVisitor) playCollectionAdapter;
    }

    // decorate JMS, callout and servlet entry classes
    if (NDClassTypeConfig.isClassEntry(this.class_name)) {
      if (NDClassTypeConfig.isJMSCall(this.class_name)) {
        JMSAdapter jmsAdapter = new JMSAdapter(458752, cv);
        cv = (ClassVisitor) jmsAdapter;
      }
      // callout adaptor
      else if (NDClassTypeConfig.isHttpCallout(this.class_name) || NDClassTypeConfig.isClassCustomCalloutType(this.class_name) || NDClassTypeConfig.isFTPCallout(this.class_name) || NDClassTypeConfig.isClassAdvanceCustomCalloutType(this.class_name) || NDClassTypeConfig.isLDAPCallout(this.class_name)) {
        IntegrationPointAdapter integrationPointAdapter = new IntegrationPointAdapter(458752, cv);
        cv = (ClassVisitor) integrationPointAdapter;
      } else if (NDClassTypeConfig.isJdkHttpClient(this.class_name)) {
        JdkHttpClientAdapter jdkHttpClientAdapter = new JdkHttpClientAdapter(458752, cv);
        cv = (ClassVisitor) jdkHttpClientAdapter;
      } else if (NDClassTypeConfig.isAsyncCallout(this.class_name)) {
        AsyncIntegrationPointAdapter asyncIntegrationPointAdapter = new AsyncIntegrationPointAdapter(458752, cv);
        cv = (ClassVisitor) asyncIntegrationPointAdapter;
      } else if (NDClassTypeConfig.isServiceMethodEntry(this.class_name) || NDClassTypeConfig.isNonServiceMethodEntry(this.class_name)) {
        // The servlet adapter variant follows NDInstrument.isJakartaClass, so exactly one of the
        // two is added for a servlet entry class.
        if (NDInstrument.isJakartaClass()) {
          JakartaHttpServletAdapter jakartaHttpServletAdapter = new JakartaHttpServletAdapter(458752, cv);
          cv = (ClassVisitor) jakartaHttpServletAdapter;
        } else {
          HttpServletAdapter httpServletAdapter = new HttpServletAdapter(458752, cv);
          cv = (ClassVisitor) httpServletAdapter;
        }
      }
    }
    
    // At most one adapter from this else-if chain is added, the first match winning; a class
    // configured both as a log class and as a thread type gets only LogAdapter.
    if (NDClassTypeConfig.isLogClass(this.class_name)) {
      LogAdapter logAdapter = new LogAdapter(458752, cv);
      cv = (ClassVisitor) logAdapter;
    } 
    else if (NDClassTypeConfig.isClassImplentedSLF4jInterface(this.class_name)) {
      LoggerAdapter slf4jAdapter = new LoggerAdapter(458752, cv);
      cv = (ClassVisitor) slf4jAdapter;
    } 
    else if (NDClassTypeConfig.isClassImplentedLog4j2xInterface(this.class_name)) {
      Log4jLoggerAdapter log4jAdapter = new Log4jLoggerAdapter(458752, cv);
      cv = (ClassVisitor) log4jAdapter;
    } 
    else if (NDClassTypeConfig.isClassCustomLoggerType(this.class_name) || NDClassTypeConfig.isClassCustomErrorLoggerType(this.class_name)) {
      CustomLogAdapter customLogAdapter = new CustomLogAdapter(458752, cv);
      cv = (ClassVisitor) customLogAdapter;
    } 
    else if (NDClassTypeConfig.isClassMDCLoggerType(this.class_name)) {
      LoggerMdcAdapter loggerMdcAdapter = new LoggerMdcAdapter(458752, cv);
      cv = (ClassVisitor) loggerMdcAdapter;
    } 
    else if (NDClassTypeConfig.isClassThreadType(this.class_name)) {
      ThreadAdapter threadAdapter = new ThreadAdapter(458752, cv);
      cv = (ClassVisitor) threadAdapter;
    } 
    else if (NDClassTypeConfig.isClassExecutorType(this.class_name)) {
      ExecutorAdapter executorAdapter = new ExecutorAdapter(458752, cv);
      cv = (ClassVisitor) executorAdapter;
    } 
    else if (NDClassTypeConfig.isClassExceptionType(this.class_name)) {
      ExceptionAdapter exceptionAdapter = new ExceptionAdapter(458752, cv);
      cv = (ClassVisitor) exceptionAdapter;
    } 
    else if (NDClassTypeConfig.isPlayAsyncClass(this.class_name, "playAsyncEntryPoint") && NDSys.enableAutoDetectPlayEntryPoint) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayAsyncAdaptor class_name : " + class_name);
      PlayAsyncAdapter playAsyncAdapter = new PlayAsyncAdapter(458752, cv);
      cv = (ClassVisitor) playAsyncAdapter;
    }
    // play auto-detect instrumentation
    else if (NDClassTypeConfig.isPlaycollection(this.class_name) && NDSys.enableAutoDetectPlayEntryPoint) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayAdaptor class_name : " + class_name);
      PlayAdapter playAdapter = new PlayAdapter(458752, cv);
      cv = (ClassVisitor) playAdapter;
    } 
    else if(NDClassTypeConfig.isNoSQLClass(this.class_name)) {
      NoSQLAdapter noSQLAdapter = new NoSQLAdapter(458752, cv);
      cv = (ClassVisitor)noSQLAdapter;
    }
    

    // decorate Async class to support async transaction
    if (NDClassTypeConfig.isAsyncClass(this.class_name)) {
      AsyncAdapter aa = new AsyncAdapter(458752, cv);
      cv = (ClassVisitor) aa;
    }

    // for making async callout flow TT
    if (NDClassTypeConfig.isAsync_Callout_Class(this.class_name)) {
      AsyncCalloutAdapter aca = new AsyncCalloutAdapter(458752, cv);
      cv = (ClassVisitor) aca;
    }

    // for making kafka adapter entry point TT
    if (NDClassTypeConfig.isKafkaProducerAsyncClass(this.class_name)) {
      NDKafkaProducerAdapter kafkaProducerAdapter = new NDKafkaProducerAdapter(458752, cv);
      cv = (ClassVisitor) kafkaProducerAdapter;
    }

    // for making Kafka Consumer TT
    if (NDClassTypeConfig.isKafkaConsumerClass(this.class_name) || NDClassTypeConfig.isKafkaCustomClass(this.class_name)) {
      NDKafkaConsumerAdapter kafkaConsumerAdapter = new NDKafkaConsumerAdapter(458752, cv);
      cv = (ClassVisitor) kafkaConsumerAdapter;
    }

    if (NDClassTypeConfig.isReqResBodyCapturing(class_name)) {
      ReqResBodyCapturingAdapter reqResBodyCapturingAdapter = new ReqResBodyCapturingAdapter(458752, cv);
      cv = (ClassVisitor) reqResBodyCapturingAdapter;
    }

    // checking whether the class has method entries configured for BT
    if(NDBTRuleExecutor.getMethodDataBT().getAllMethodFQC().contains(this.class_name)) {
      MethodBusinessTrxAdapter mbta = new MethodBusinessTrxAdapter(458752, cv); 
      cv = (ClassVisitor)mbta;
    }

    // checking whether the class has custom data capture methods configured
    if(CaptureCustomData.getCaptureCustomData().getAllMethodFQC().contains(this.class_name)) {
      CaptureCustomMethodDataAdapter cmda = new CaptureCustomMethodDataAdapter(458752, cv); 
      cv = (ClassVisitor)cmda;
    }
    
    // Source Code Details functionality
    if(NDClassMetaDetailsProvider.isClassMetaDataReqPending(this.class_name))
    {
      NDClassMetaDetailsAdapter ndcmd = new NDClassMetaDetailsAdapter(458752, cv);
      cv = (ClassVisitor)ndcmd;
    }

    // trace point adapter
    if (NDClassTypeConfig.isTracePointClass(this.class_name)) {
      TracePointAdapter tracePointAdapter = new TracePointAdapter(458752, cv);
      cv = (ClassVisitor) tracePointAdapter;
    }

    // JSAutoInjectAdapter
    if (NDClassTypeConfig.isJsAutoInject(this.class_name)) {
      JSAutoInjectAdapter js = new JSAutoInjectAdapter(458752, cv);
      cv = (ClassVisitor) js;
    }
    
    // HandledExceptionAdapter
    if (NDTryCatchCaptureSetting.isTryCatchCapturingEnable()) { // if TryCatch Capturing Setting is true
      if(NDClassTypeConfig.isHandledExcepClass(this.class_name)) {
        HandledExceptionAdapter hea = new HandledExceptionAdapter(458752, cv); 
        cv = (ClassVisitor)hea;
      }
    }

    // MethodAdapter is added last, making it the outermost adapter and the first to see each
    // forwarded event.
    if (okToInstrument) {

      if (NDClassTypeConfig.isGenericCalloutClass(this.class_name)) {
        // generic callout classes are not wrapped by MethodAdapter
      } else {
        MethodAdapter methodAdapter = new MethodAdapter(458752, cv);
        cv = (ClassVisitor) methodAdapter;
      }
    }

    // The inherited visit forwards to this.cv, which is now the head of the chain, so every
    // selected adapter receives the header, and later events such as visitMethod follow the same
    // path.
    super.visit(version, access, name, signature, superName, interfaces);
  }

  /**
   * Does nothing when interface checking is off or the class implements no interfaces; otherwise
   * each directly declared interface is tested, and any single match is enough to set a flag.
   */
  private void checkForInterfacesToInstrument(String[] interfaces, String name) {
    String intfname;
    for (String interface_name : interfaces) {
      if (chkInterfaces) {
        // The instrumentation check receives the dotted name, while the DB interface check below
        // receives the raw slash-separated name.
        intfname = interface_name.replace('/', '.');
        // For governing whether to enable instrumentation class or not
        if (NDHelper.isInInterfaces(intfname)) {
          // One configured interface is enough; later interfaces that do not match leave the flag
          // true.
          okToInstrument = true;
        }
        if (NDClassTypeConfig.isDBInterface(interface_name)) {
          isDBClass = true;
        }
      }
    }
  }
}
