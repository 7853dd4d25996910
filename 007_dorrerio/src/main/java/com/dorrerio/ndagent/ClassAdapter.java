/*
 * Builds the chain of ASM visitors that will instrument a class, starting when the class header is
 * visited. In visit, the class name is tested against many configuration predicates. For each
 * match, a new adapter is wrapped around the current downstream visitor `cv` and becomes the new
 * `cv`. The header is then forwarded, so the adapter added last receives events first and passes
 * them inward. The state shared across the steps is okToInstrument and isDBClass. Both can be
 * raised by the interface scan at the start of visit, and they are read near the end, when
 * MethodAdapter and DBAdapter are chosen.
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
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.tree.ClassNode;

public class ClassAdapter extends ClassVisitor 
{                    
  /**
   * Dotted form of the class being visited, set at the start of visit and used by every predicate
   * in the chain-building logic.
   */
  private String class_name;             
  /**
   * Passed with classNode to the NDSysEx interface tests, which decide the JDBC, JMS and OkHttp3
   * callback adapters.
   */
  private Class clazz;
  /**
   * Permission for MethodAdapter. It is true from construction when interface checking is off;
   * otherwise it is set only when an implemented interface matches NDHelper.isInInterfaces.
   */
  private boolean okToInstrument; 
  /**
   * When false, checkForInterfacesToInstrument still loops over the interfaces but changes
   * nothing.
   */
  private boolean chkInterfaces;
  /**
   * When true, RemoveJSRAdapter becomes the first wrapper around the downstream visitor.
   */
  private boolean jsrInlinerRequired;  
  /**
   * Package-private and reset at each visit. It is raised either by the interface scan or by
   * NDClassTypeConfig.isDBClass, and it selects DBAdapter.
   */
  boolean isDBClass;               
  private ClassNode classNode;
                          
  /**
   * cv is the downstream visitor that every adapter added in visit will ultimately delegate to.
   */
  public ClassAdapter(int api, ClassVisitor cv, boolean chkIntf, boolean jsrInlinerRequired, Class clazz, ClassNode cNode) 
  {
    super(api, cv);
    // These defaults are overwritten just below. The only one that survives is okToInstrument =
    // false, and only when chkIntf is true.
    this.okToInstrument = false;
    this.chkInterfaces = false;
    this.jsrInlinerRequired = true;
    this.isDBClass = false;

    chkInterfaces = chkIntf;
    this.jsrInlinerRequired = jsrInlinerRequired;
    this.clazz = clazz;
    // With chkIntf false, every class is allowed MethodAdapter, apart from generic callout
    // classes, which visit excludes. With it true, permission waits for the interface scan.
    if(!chkIntf)
      okToInstrument = true;
    
    classNode = cNode;
  }                                  
                                                                                           
  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) 
  {                            
    // ASM gives internal names with slashes, so "java/lang/Object" becomes "java.lang.Object".
    // That dotted form is what the predicates and the equals test below compare against.
    class_name=name.replace('/','.');
    
    //log trace
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ClassAdaptor class_name : " + class_name);
    
    //reset value for dbclass
    this.isDBClass = false;            
                
    // Must run before the MethodAdapter and DBAdapter decisions further down, because it can set
    // okToInstrument and isDBClass.
    checkForInterfacesToInstrument(interfaces, name);              
    
    if(this.jsrInlinerRequired)
    {
      // Wrapped first, so this adapter sits innermost, next to the original downstream visitor.
      // Every event passes through it after all later adapters.
      cv = new RemoveJSRAdapter(Opcodes.ASM7, cv);
    }
    
    //Flow : AWS LAMBDA Flow
    if(NDClassTypeConfig.isLambdaFunctionCollection(class_name))
    {
      if(NDSys.getBCITrace() > 0)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ClassAdapter |calling AwsAdapter class_name : " + class_name);
      }
      // Each matching flow follows this pattern: the new adapter delegates to the current cv and
      // replaces it. Two matches, A then B, give B → A → previous cv.
      AwsAdapter ha = new AwsAdapter(Opcodes.ASM7, cv);
      this.cv = ha;
    }
     
    //Flow : PLAY FLOW
    if(NDClassTypeConfig.isPlayServiceEntry(class_name))   
    {
      //log info
      if(NDSys.getBCITrace() > 0) 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayScalaAdaptor class_name : " + class_name);
      
      PlayScalaAdaptor sa = new PlayScalaAdaptor(Opcodes.ASM7, cv);
      this.cv = sa; 
    }
    
    //Flow : AKKA FLOW
    if(NDClassTypeConfig.isAkkaEntry(class_name))
    {
      AkkaAdapter akkaAdapter = new AkkaAdapter(Opcodes.ASM7, cv);
      this.cv = akkaAdapter;
    }
  
    //Memory Analyser logic   
    //Adapter for object :  
    if((NDHeapProfilerManager.heapProfilerSessionPass1 || NDHeapProfilerManager.memoryleakProfilerSessionPass1) && class_name.equals("java.lang.Object"))
    {            
      MemoryAnalyserAdapter ma = new MemoryAnalyserAdapter(Opcodes.ASM7, cv);
      this.cv = ma;
    }      
     
    //Adapter for constructor classes in heap profiler pass 2
    if(NDHeapProfilerManager.heapProfilerSessionPass2 && (NDHeapProfilerManager.isConstructorClass(class_name)))
    {            
      MemoryAnalyserAdapter ma = new MemoryAnalyserAdapter(Opcodes.ASM7, cv);
      this.cv = ma;
    } 
    
    //Flow for Reactor So instrument the Reactor classes
    if(NDSysEx.enableReactorLibSupport && NDSysEx.isReactorClass(class_name))  
    {
      ReactorAdapter  ra = new ReactorAdapter(Opcodes.ASM7, cv);
      this.cv = ra;
    }
    
    //Flow for Netty :  So instrument the Netty client  code  
    if(NDClassTypeConfig.isNettyClass(class_name)) 
    {
      NettyAdapter na = new NettyAdapter(Opcodes.ASM7, cv);
      this.cv = na;
    }

     //Flow for Handler for Generic Callout :  So instrument the Generic  code 
    if(NDClassTypeConfig.isGenericCalloutClass(class_name))  
    {
      GenericIntegrationPointAdapter  gia = new GenericIntegrationPointAdapter(Opcodes.ASM7, cv);
      this.cv = gia;
    }     
    
    //Flow for Spring Web Flux: So instrument the Spring classes  
    if(NDClassTypeConfig.isSpringWebFluxClass(class_name))  
    {
      SpringWebFluxAdapter swf = new SpringWebFluxAdapter(Opcodes.ASM7, cv);
      this.cv = swf;
    } 
    
    //Flow for Handler for Under Tow :  So instrument the UnderTow code  
    if(NDClassTypeConfig.isUnderTowClass(class_name) && !NDClassTypeConfig.isGenericCalloutClass(class_name))  
    {
      UnderTowAdapter ua = new UnderTowAdapter(Opcodes.ASM7, cv);
      this.cv = ua;
    }
     
    //Flow for Handler for Under Tow :  So instrument the UnderTow code  
    if(NDSysEx.UnderTowClassMap.containsKey(class_name)&& !NDClassTypeConfig.isGenericCalloutClass(class_name)) 
    {
      HttpHandlerAdapter hha = new HttpHandlerAdapter(Opcodes.ASM7, cv);
      this.cv = hha;
    }
                             
    //Flow for Database Interface :  So instrument the database code   
    if(!isDBClass && NDClassTypeConfig.isDBClass(class_name))
      isDBClass = true;
    
            
    //Flow : SPANNER FLOW
    if(NDClassTypeConfig.isSpannerClass(class_name))                                                           
    {
      SpannerAdapter sa = new SpannerAdapter(Opcodes.ASM7, cv);
      this.cv = sa;
    }
    
    //Flow : Play Flow : service method entry
    if(NDClassTypeConfig.isPlaycollection(class_name) && NDSys.enableAutoDetectPlayEntryPoint)                                                           
    {
      //log info
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayCollectionAdaptor class_name : " + class_name);
      
      PlayCollectionAdapter ha = new PlayCollectionAdapter(Opcodes.ASM7, cv);
      this.cv = ha;
    }
    
    //Flow : httpserver flow , JMS , NON SERVICE METHOD
    if(NDClassTypeConfig.isClassEntry(class_name))
    {
      // A JMS entry class gets only JMSAdapter. Otherwise a service or non-service entry gets the
      // Jakarta or the classic servlet adapter, depending on NDInstrument.isJakartaClass.
      if(NDClassTypeConfig.isJMSCall(class_name))
      {                  
        JMSAdapter eA = new JMSAdapter(Opcodes.ASM7, cv);
        this.cv = eA;
      }
      else if(NDClassTypeConfig.isServiceMethodEntry(class_name) || NDClassTypeConfig.isNonServiceMethodEntry(class_name))   
      {                                                             
        if(NDInstrument.isJakartaClass()) 
        {
          JakartaHttpServletAdapter jk = new JakartaHttpServletAdapter(Opcodes.ASM7, cv);
          this.cv = jk; 
        }
        else
        {
           HttpServletAdapter ha = new HttpServletAdapter(Opcodes.ASM7, cv);
           this.cv = ha;
        } 
      }
    }                 
    
     // && binds tighter than ||, so the OkHttp3 callback test alone adds MethodCalloutAdapter even
     // when JDBC interface capturing is off.
     if(NDSysEx.isJdbcInterfaceCapturingEnabled && NDClassTypeConfig.isGenericJdbcClass(class_name) ||
        NDSysEx.isJdbcInterfaceCapturingEnabled && NDSysEx.isClassContainsJdbcIntefaces(class_name, clazz, classNode)
        || NDSysEx.isClassContainsOkHttp3CallbackIntefaces(class_name, clazz, classNode))                                                           
    {
      MethodCalloutAdapter ma = new MethodCalloutAdapter(Opcodes.ASM7, cv);
      this.cv = ma;
    }     
    
    
    //Flow : LOG FLOW
    if(NDClassTypeConfig.isLogClass(class_name))
    {
        LogAdapter la = new LogAdapter(Opcodes.ASM7, cv);  
        this.cv = la;
    }
    else if(NDClassTypeConfig.isClassImplentedSLF4jInterface(class_name))
    {
        LoggerAdapter Ia = new LoggerAdapter(Opcodes.ASM7, cv);  
        this.cv = Ia;
    }
    else if(NDClassTypeConfig.isClassImplentedLog4j2xInterface(class_name))
    {
        Log4jLoggerAdapter Ia = new Log4jLoggerAdapter(Opcodes.ASM7, cv);  
        this.cv = Ia;
    }
    else if(NDClassTypeConfig.isClassCustomLoggerType(class_name) ||
            NDClassTypeConfig.isClassCustomErrorLoggerType(class_name))
    {
        CustomLogAdapter cl = new CustomLogAdapter(Opcodes.ASM7, cv);
        this.cv = cl;
    }
    else if(NDClassTypeConfig.isClassMDCLoggerType(class_name))
    {
       LoggerMdcAdapter cl = new LoggerMdcAdapter(Opcodes.ASM7, cv);
       this.cv = cl;
    }
    
    //Flow : THREAD FLOW  
    if(NDClassTypeConfig.isClassThreadType(class_name)) 
    {
      if(NDSys.isEnableNewThreadCallout())
      {
        JavaConcurrencyAdapter ja = new JavaConcurrencyAdapter(Opcodes.ASM7, cv);
        this.cv = ja;
      }
      else
      {
        ThreadAdapter ta = new ThreadAdapter(Opcodes.ASM7, cv);
        this.cv = ta;
      }
    }
    
    //Flow : EXECUTOR flow
    else if(NDClassTypeConfig.isClassExecutorType(class_name))  
    {
      if(NDSys.isEnableNewThreadCallout())
      {
        JavaCustomExecutorAdapter cexa = new JavaCustomExecutorAdapter(Opcodes.ASM7, cv);
        this.cv = cexa;
      }
      else
      {
        ExecutorAdapter exa = new ExecutorAdapter(Opcodes.ASM7, cv);
        this.cv = exa;
      }
    }
    
    //Flow : EXCEPTION FLOW
    if(NDClassTypeConfig.isClassExceptionType(class_name))  
    {
      ExceptionAdapter ea = new ExceptionAdapter(Opcodes.ASM7, cv);
      this.cv = ea;
      
    }
    
     //Flow : Play Flow : Async method entry
    if(NDClassTypeConfig.isPlayAsyncClass(class_name, "playAsyncEntryPoint") && NDSys.enableAutoDetectPlayEntryPoint)                                                           
    {
      //log info
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayAsyncAdaptor class_name : " + class_name);
      
      PlayAsyncAdapter ha = new PlayAsyncAdapter(Opcodes.ASM7, cv);
      this.cv = ha;
    } 
    //Flow : Play Flow : service method entry
    else if(NDClassTypeConfig.isPlaycollection(class_name) && NDSys.enableAutoDetectPlayEntryPoint)                                                           
    {
      //log info
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayAdaptor class_name : " + class_name);
      
      PlayAdapter ha = new PlayAdapter(Opcodes.ASM7, cv);
      this.cv = ha;
    }  
            
    //Flow : For Kafka Consumer client instrumentation as Inbound calls
    if (NDClassTypeConfig.isKafkaConsumerClass(class_name) || NDClassTypeConfig.isKafkaCustomClass(class_name)) {
      NDKafkaConsumerAdapter aca = new NDKafkaConsumerAdapter(Opcodes.ASM7, cv);
      this.cv = aca;
    }  
            
     //Flow for Request Capturing Body in TOP Level Flow
    if(NDClassTypeConfig.isReqResBodyCapturing(class_name))
    {
      ReqResBodyCapturingAdapter rs = new ReqResBodyCapturingAdapter(Opcodes.ASM7, cv);
      this.cv = rs;
    }
            
    //Flow: Method Instrument for Business Transaction
    if (NDBTRuleExecutor.getMethodDataBT().getAllMethodFQC().contains(class_name)) 
    {
      MethodBusinessTrxAdapter mbta = new MethodBusinessTrxAdapter(Opcodes.ASM7, cv);
      this.cv = mbta;
    }        
            
            
    //Flow: Method Instrument for custom data
    if (CaptureCustomData.getCaptureCustomData().getAllMethodFQC().contains(class_name)) {
      CaptureCustomMethodDataAdapter cmda = new CaptureCustomMethodDataAdapter(Opcodes.ASM7, cv);
      this.cv = cmda;
    }

    // Added only while a metadata request for this class is still pending in
    // NDClassMetaDetailsProvider.
    if (NDClassMetaDetailsProvider.isClassMetaDataReqPending(class_name)) {
      NDClassMetaDetailsAdapter ndcmd = new NDClassMetaDetailsAdapter(Opcodes.ASM7, cv);
      this.cv = ndcmd;
    }
    
    //Flow: trace points
    if(NDClassTypeConfig.isTracePointClass(class_name)) 
    {
       TracePointAdapter dla = new TracePointAdapter(Opcodes.ASM7, cv); 
       this.cv = dla; 
    }
    
    //Flow: for js auto injection
     if(NDClassTypeConfig.isJsAutoInject(class_name))
     {
        JSAutoInjectAdapter js= new JSAutoInjectAdapter(Opcodes.ASM7, cv);
         this.cv =js;
     }
     
     // Both the global try/catch capture setting and the per-class test must hold.
     if(NDTryCatchCaptureSetting.isTryCatchCapturingEnable() && NDClassTypeConfig.isHandledExcepClass(class_name))
     {
        HandledExceptionAdapter hea = new HandledExceptionAdapter(Opcodes.ASM7, cv);
        this.cv =hea;
     }
    
    
    //Adding methodCallback unit to execute only if permission is given
    if(okToInstrument && !NDClassTypeConfig.isGenericCalloutClass(class_name))
    {
      MethodAdapter mcv = new MethodAdapter(Opcodes.ASM7, cv);
      this.cv = mcv;          
    }
    
     //Flow : For JDBC Call PreparedStatement and Statement Capturing
    if (NDSysEx.isJdbcInterfaceCapturingEnabled) {
      if (NDClassTypeConfig.isGenericJdbcClass(class_name) ||
              NDSysEx.isClassContainsJdbcIntefaces(class_name, clazz, classNode)) {
        NDJDBCConnectionAdapter ca = new NDJDBCConnectionAdapter(Opcodes.ASM7, cv);
        this.cv = ca;

        NDJDBCPreparedStatementAdapter pa = new NDJDBCPreparedStatementAdapter(Opcodes.ASM7, cv);
        this.cv = pa;

        NDJDBCStatementAdapter sa = new NDJDBCStatementAdapter(Opcodes.ASM7, cv);
        this.cv = sa;
      }
    }
    
    //Flow : For JMS Message Consumer and Message Producer Capturing
    if (NDSysEx.isJmsInterfaceCapturingEnabled) {
      // Both JMS adapters are added together, with the producer adapter outer to the consumer
      // adapter.
      if (NDClassTypeConfig.isGenericJmsClass(class_name) ||
              NDSysEx.isClassContainsJmsIntefaces(class_name, clazz, classNode)) {
        NDJMSMessageConsumerAdapter mc = new NDJMSMessageConsumerAdapter(Opcodes.ASM7, cv);
        this.cv = mc;

        NDJMSMessageProducerAdapter mp = new NDJMSMessageProducerAdapter(Opcodes.ASM7, cv);
        this.cv = mp;
      }
    }
    
    
    //call DB  adaptor after adding methodCallback adaptor
    if(isDBClass || NDClassTypeConfig.isOracleDB(class_name))
    {                             
      DBAdapter da = new DBAdapter(Opcodes.ASM7, cv);
      this.cv = da;  
    }
    //for mongo async callback
    if(NDClassTypeConfig.isMongoAsyncClass(class_name))
    {
      MongoAsyncCallbackAdapter maa = new MongoAsyncCallbackAdapter(Opcodes.ASM7, cv);
      this.cv = maa;
    }
    
    // Flow : for outbound of postgres
    if(NDClassTypeConfig.isPostgresClass(class_name))
    {
      PostgresAdapter pga = new PostgresAdapter(Opcodes.ASM7, cv);
      this.cv = pga;
    }

    //call IntegrationPoint adaptor after DB adaptor to add callback unit for IntegrationPoint instrumentation 
    if (NDClassTypeConfig.isHttpCallout(class_name) || NDClassTypeConfig.isClassCustomCalloutType(class_name)
            || NDClassTypeConfig.isFTPCallout(class_name) 
            || NDClassTypeConfig.isClassAdvanceCustomCalloutType(class_name) 
            || NDClassTypeConfig.isLDAPCallout(class_name)) 
    {
      IntegrationPointAdapter ia = new IntegrationPointAdapter(Opcodes.ASM7, cv);
      this.cv = ia;
    }
    else if(NDClassTypeConfig.isJdkHttpClient(class_name))
    {
      JdkHttpClientAdapter ja = new JdkHttpClientAdapter(Opcodes.ASM7, cv);
      this.cv = ja;
    }
    
    //for async clients
    if (NDClassTypeConfig.isAsyncCallout(class_name)) 
    {
      AsyncIntegrationPointAdapter aia = new AsyncIntegrationPointAdapter(Opcodes.ASM7, cv);
      this.cv = aia;
    }  

    //Flow : OkHttp3 callback classes
    if (NDSysEx.isClassContainsOkHttp3CallbackIntefaces(class_name, clazz, classNode))
    {
      OkHttp3Adaptor oh = new OkHttp3Adaptor(Opcodes.ASM7, cv);
      this.cv = oh;
    }
    //NoSQL adaptor
    else if(NDClassTypeConfig.isNoSQLClass(class_name))
    {
      NoSQLAdapter na = new NoSQLAdapter(Opcodes.ASM7, cv);
      this.cv = na;
    }
   
    //call ASYNC adaptor after IntegrationPoint adaptor to add callback unit for async instrumentation
    
    if(NDClassTypeConfig.isAsyncClass(class_name))
    {
      AsyncAdapter aa = new AsyncAdapter(Opcodes.ASM7, cv);
      this.cv = aa;
    }
     else if(NDClassTypeConfig.isAsync_Callout_Class(class_name)) 
    {
      AsyncCalloutAdapter aca = new AsyncCalloutAdapter(Opcodes.ASM7, cv);
      this.cv = aca;
    } 
    else if(NDClassTypeConfig.isKafkaProducerAsyncClass(class_name))
    {
      NDKafkaProducerAdapter aca = new NDKafkaProducerAdapter(Opcodes.ASM7, cv);
      this.cv = aca;
    }
    
    
    // ASM's ClassVisitor.visit delegates to this.cv, which is now the outermost adapter. The
    // header therefore travels through the whole chain before reaching the original visitor.
    super.visit(version, access, name, signature, superName, interfaces);                           
  }
  
  /**
   * Sets okToInstrument and isDBClass to true on matches and never clears them.
   * NDHelper.isInInterfaces receives the dotted name, while isDBInterface receives the raw slash
   * form; "java/sql/Connection" is tested as "java.sql.Connection" and as "java/sql/Connection"
   * respectively.
   */
  private void checkForInterfacesToInstrument(String[] interfaces,String name)
  {
    for(String interface_name:interfaces)
    {
      // The check sits inside the loop, so with chkInterfaces false every interface is visited
      // without effect.
      if(chkInterfaces) 
      {   
        String intfname=interface_name.replace('/','.');
        if(NDHelper.isInInterfaces(intfname))
          okToInstrument = true;
          
         // set flag for particular interface
        if(NDClassTypeConfig.isDBInterface(interface_name))
          isDBClass = true;
      }
    }
  }
   
 
}
