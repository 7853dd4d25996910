/*
 * Builds, for each class being loaded, a chain of ASM class visitors that will rewrite it. In
 * visit, the dotted class name is tested against NDClassTypeConfig, NDSysEx, heap-profiler and
 * on-demand rule settings. Each matching test wraps the current downstream visitor cv in another
 * adapter, so the adapter added last receives class events first and passes them inward. Several
 * groups are else-if chains, so only one adapter of such a group applies. The interface check that
 * sets okToInstrument and isDBClass runs before any test, and super.visit forwards the class
 * header only after all wrapping is done.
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

public class ClassAdapter extends ClassVisitor {

  /**
   * Dotted form of the internal name, e.g. "java/util/HashMap" becomes "java.util.HashMap"; every
   * config lookup below uses this form.
   */
  private String class_name;
  /**
   * Class object handed, together with the name, to the NDSysEx interface tests for JDBC, JMS and
   * OkHttp3 callbacks.
   */
  private Class  clazz;
  /**
   * Gates MethodAdapter. It is preset true when interfaces are not checked, otherwise set true
   * only when one of the class's interfaces is listed by NDHelper.isInInterfaces, and never set
   * back to false.
   */
  private boolean okToInstrument = false;
  private boolean chkInterfaces = false;
  private boolean jsrInlinerRequired = true;
  /**
   * Marks the class for DBAdapter; set from a DB interface in the interface check or from the
   * class name.
   */
  boolean isDBClass = false;

  /**
   * chkIntf selects interface-driven instrumentation; jsrInlinerRequired decides whether
   * RemoveJSRAdapter joins the chain.
   */
  public ClassAdapter(int api, ClassVisitor cv, boolean chkIntf, boolean jsrInlinerRequired,  Class clazz) {
    super(api, cv);
    chkInterfaces = chkIntf;
    this.jsrInlinerRequired = jsrInlinerRequired;
    this.clazz = clazz;
    if ( ! chkIntf) // For class, pre-set the instrument mode to OK
      okToInstrument = true;
  }
  
  /**
   * Each cv assignment replaces the inherited delegate, so an instance serves one class: a second
   * visit call would stack new wrappers on the chain already built.
   */
  public void visit(int version, int access, String name, String signature, String superName, String [] interfaces)
  {
    class_name = name.replace('/', '.');
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ClassAdaptor class_name : " + class_name);

    // Must come before checkForInterfacesToInstrument, which may raise the flag from a DB
    // interface; resetting afterwards would lose that result.
    isDBClass = false; //reset for each visited class

    checkForInterfacesToInstrument(interfaces, name);

    // Added first, so it is the innermost wrapper, next to the original visitor, and receives the
    // output of every adapter added later.
    if (jsrInlinerRequired)
      cv = new RemoveJSRAdapter(Opcodes.ASM7, cv);

    if(NDClassTypeConfig.isLambdaFunctionCollection(class_name)) {
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "ClassAdapter |calling AwsAdapter class_name : " + class_name);
      AwsAdapter ha = new AwsAdapter(Opcodes.ASM7, cv);
      cv = ha;
    }

    if(NDClassTypeConfig.isPlayServiceEntry(class_name))
    {
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayScalaAdaptor class_name : " + class_name);
      PlayScalaAdaptor sa = new PlayScalaAdaptor(Opcodes.ASM7, cv);
      cv = sa;
    }

    if(NDClassTypeConfig.isAkkaEntry(class_name)) {
      AkkaAdapter akkaAdapter = new AkkaAdapter(Opcodes.ASM7, cv);
      cv = akkaAdapter;
    }
    
    // In the first profiler pass only java.lang.Object is wrapped; in the second pass the classes
    // chosen by isConstructorClass are.
    if(((NDHeapProfilerManager.heapProfilerSessionPass1 || NDHeapProfilerManager.memoryleakProfilerSessionPass1) && class_name.equals("java.lang.Object"))) {
      MemoryAnalyserAdapter ma = new MemoryAnalyserAdapter(Opcodes.ASM7, cv);
      cv = ma;
    }
    
    if(NDHeapProfilerManager.heapProfilerSessionPass2 && NDHeapProfilerManager.isConstructorClass(class_name)) {
      MemoryAnalyserAdapter ma = new MemoryAnalyserAdapter(Opcodes.ASM7, cv);
      cv = ma;
    }
    
    if(NDSysEx.enableReactorLibSupport && NDSysEx.isReactorClass(class_name))
    {
      ReactorAdapter ra = new ReactorAdapter(Opcodes.ASM7, cv);
      cv = ra;
    }

    if(NDClassTypeConfig.isNettyClass(class_name))
    {
      NettyAdapter na = new NettyAdapter(Opcodes.ASM7, cv);
      cv = na;
    }
    
    //kept just after the reactor and netty adapters
    if(NDClassTypeConfig.isGenericCalloutClass(class_name))
    {
      GenericIntegrationPointAdapter gia = new GenericIntegrationPointAdapter(Opcodes.ASM7, cv);
      cv = gia;    
    }
    
    if(NDClassTypeConfig.isSpringWebFluxClass(class_name))
    {
      SpringWebFluxAdapter swf = new SpringWebFluxAdapter(Opcodes.ASM7, cv);
      cv = swf;
    }
    
    // Classes configured as generic callouts are excluded here and from HttpHandlerAdapter, even
    // when the UnderTow tests match.
    if(NDClassTypeConfig.isUnderTowClass(class_name) && !NDClassTypeConfig.isGenericCalloutClass(class_name))
    {
      UnderTowAdapter ua = new UnderTowAdapter(Opcodes.ASM7, cv);
      cv = ua;  
    }
    
    if(NDSysEx.UnderTowClassMap.containsKey(class_name)  && !NDClassTypeConfig.isGenericCalloutClass(class_name))
    {
      HttpHandlerAdapter hha = new HttpHandlerAdapter(Opcodes.ASM7, cv);
      cv = hha;
    }
    
    // Only records the decision; DBAdapter itself is added further down, after the JDBC and JMS
    // adapters.
    if(!isDBClass && NDClassTypeConfig.isDBClass(class_name)){
      isDBClass = true;
    }
    
    if(NDClassTypeConfig.isSpannerClass(class_name))
    {
      SpannerAdapter sa = new SpannerAdapter(Opcodes.ASM7, cv);
      cv = sa;     
    }
    
    
    
    // A Play collection class gets this adapter and also PlayAdapter from the log chain below when
    // no earlier branch of that chain matches.
    if(NDClassTypeConfig.isPlaycollection(class_name) && NDSys.enableAutoDetectPlayEntryPoint)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayCollectionAdaptor class_name : " + class_name);

      PlayCollectionAdapter ha = new PlayCollectionAdapter(Opcodes.ASM7, cv);
      cv = ha;

    }

    // Inside entry classes JMS wins over servlet handling; servlet entries get
    // JakartaHttpServletAdapter when NDInstrument.isJakartaClass() is true, HttpServletAdapter
    // otherwise.
    if(NDClassTypeConfig.isClassEntry(class_name)) {
        // If JMS then use JMSAdaptor
        if(NDClassTypeConfig.isJMSCall (class_name)) {
          JMSAdapter eA = new JMSAdapter(Opcodes.ASM7, cv);
          cv = eA;
        } 
        else if(NDClassTypeConfig.isServiceMethodEntry(class_name) || NDClassTypeConfig.isNonServiceMethodEntry(class_name)) {
          if(NDInstrument.isJakartaClass()) {
            JakartaHttpServletAdapter jk = new JakartaHttpServletAdapter (Opcodes.ASM7, cv);
            cv = jk;
          }
          else {
            HttpServletAdapter ha = new HttpServletAdapter (Opcodes.ASM7, cv);
            cv = ha;
          }
        }
    }

    // Same JDBC test as the JDBC adapter block further down, but OkHttp3 callback classes also
    // qualify here regardless of the JDBC switch.
    if((NDSysEx.isJdbcInterfaceCapturingEnabled && (NDClassTypeConfig.isGenericJdbcClass(class_name) || NDSysEx.isClassContainsJdbcIntefaces(class_name, clazz))) || NDSysEx.isClassContainsOkHttp3CallbackIntefaces(class_name, clazz, null)) {
      MethodCalloutAdapter ma = new MethodCalloutAdapter(Opcodes.ASM7, cv);
      cv = ma;
    }

    /* log capture*/
    if(NDClassTypeConfig.isLogClass(class_name))
    {
      // Head of an else-if chain: a class receives at most one of the log, SLF4J, Log4j2, custom
      // log, MDC, thread, executor, exception or Play adapters, tested in this order. For example,
      // a class matching both isLogClass and isClassThreadType gets only LogAdapter.
      LogAdapter la = new LogAdapter(Opcodes.ASM7, cv);
      cv = la;
    }
    else if(NDClassTypeConfig.isClassImplentedSLF4jInterface(class_name))
    {
      LoggerAdapter loggerAdapter = new LoggerAdapter(Opcodes.ASM7, cv);
      cv = loggerAdapter;
    }
    else if(NDClassTypeConfig.isClassImplentedLog4j2xInterface(class_name))
    {
      Log4jLoggerAdapter log4jLoggerAdapter = new Log4jLoggerAdapter(Opcodes.ASM7, cv);
      cv = log4jLoggerAdapter;
    }
    else if( NDClassTypeConfig.isClassCustomLoggerType(class_name) || NDClassTypeConfig.isClassCustomErrorLoggerType(class_name))
    {
      CustomLogAdapter cl = new CustomLogAdapter(Opcodes.ASM7, cv);
      cv = cl;
    }

    else if( NDClassTypeConfig.isClassMDCLoggerType(class_name))
    {
      LoggerMdcAdapter cl = new LoggerMdcAdapter(Opcodes.ASM7, cv);
      cv = cl;
    }
    else if( NDClassTypeConfig.isClassThreadType(class_name))
    {
      ThreadAdapter ta = new ThreadAdapter(Opcodes.ASM7, cv);
      cv = ta;
    }
    else if( NDClassTypeConfig.isClassExecutorType(class_name))
    {
      ExecutorAdapter exa = new ExecutorAdapter(Opcodes.ASM7, cv);
      cv = exa;
    }
    else if(NDClassTypeConfig.isClassExceptionType(class_name))
    {
      ExceptionAdapter ea = new ExceptionAdapter(Opcodes.ASM7, cv);
      cv = ea;
    }
    else if(NDClassTypeConfig.isPlayAsyncClass(class_name, "playAsyncEntryPoint") && NDSys.enableAutoDetectPlayEntryPoint)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayAsyncAdaptor class_name : " + class_name);
      PlayAsyncAdapter ha = new PlayAsyncAdapter(Opcodes.ASM7, cv);
      cv = ha;
    }
    else if(NDClassTypeConfig.isPlaycollection(class_name) && NDSys.enableAutoDetectPlayEntryPoint)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayAdaptor class_name : " + class_name);
      PlayAdapter ha = new PlayAdapter(Opcodes.ASM7, cv);
      cv = ha;
    }

    if(NDClassTypeConfig.isKafkaConsumerClass(class_name) || NDClassTypeConfig.isKafkaCustomClass(class_name)) {
      NDKafkaConsumerAdapter aca = new NDKafkaConsumerAdapter(Opcodes.ASM7, cv);
      cv = aca;
    }

    if(NDClassTypeConfig.isReqResBodyCapturing(class_name) ) {
      ReqResBodyCapturingAdapter rs = new ReqResBodyCapturingAdapter(Opcodes.ASM7, cv);
      cv = rs;
    }

    //On Demand method level business transaction capturing
    if(NDBTRuleExecutor.getMethodDataBT().getAllMethodFQC().contains(class_name) ) {
      MethodBusinessTrxAdapter mbta = new MethodBusinessTrxAdapter(Opcodes.ASM7, cv);
      cv = mbta;
    }

    //On Demand custom data on method level
    if(CaptureCustomData.getCaptureCustomData().getAllMethodFQC().contains(class_name) ) {
      CaptureCustomMethodDataAdapter cmda = new CaptureCustomMethodDataAdapter(Opcodes.ASM7, cv);
      cv = cmda;
    }

    if(NDClassMetaDetailsProvider.isClassMetaDataReqPending(class_name) ) {
      NDClassMetaDetailsAdapter ndcmd = new NDClassMetaDetailsAdapter(Opcodes.ASM7, cv);
      cv = ndcmd;
    }

    if(NDClassTypeConfig.isTracePointClass(class_name) ) {
      TracePointAdapter dla = new TracePointAdapter(Opcodes.ASM7, cv);
      cv = dla;
    }

    if(NDClassTypeConfig.isJsAutoInject(class_name) ) {
      JSAutoInjectAdapter js = new JSAutoInjectAdapter(Opcodes.ASM7, cv);
      cv = js;
    }

    if (NDTryCatchCaptureSetting.isTryCatchCapturingEnable() && NDClassTypeConfig.isHandledExcepClass(class_name) ) {
      HandledExceptionAdapter hea = new HandledExceptionAdapter(Opcodes.ASM7, cv);
      cv = hea;
    }
    
    // Generic callout classes never get MethodAdapter, even when okToInstrument is true.
    if(okToInstrument && !NDClassTypeConfig.isGenericCalloutClass(class_name)) {
      MethodAdapter mcv = new MethodAdapter(Opcodes.ASM7, cv);

      cv = mcv;
    }
    
    // Added in the order Connection, PreparedStatement, Statement, so the Statement adapter is
    // outermost and sees events first.
    if(NDSysEx.isJdbcInterfaceCapturingEnabled &&((NDClassTypeConfig.isGenericJdbcClass(class_name) || NDSysEx.isClassContainsJdbcIntefaces(class_name, clazz)))) {
      
      NDJDBCConnectionAdapter ca = new NDJDBCConnectionAdapter(Opcodes.ASM7, cv);
      cv = ca;
      
      NDJDBCPreparedStatementAdapter pa = new NDJDBCPreparedStatementAdapter(Opcodes.ASM7, cv);
      cv = pa;
      
      NDJDBCStatementAdapter sa = new NDJDBCStatementAdapter(Opcodes.ASM7, cv);
      cv = sa;
    }

    // Guarded by its own JMS switch; the producer adapter wraps the consumer adapter.
    if(NDSysEx.isJmsInterfaceCapturingEnabled && ( NDClassTypeConfig.isGenericJmsClass(class_name) || NDSysEx.isClassContainsJmsIntefaces(class_name, clazz))) {
      
      NDJMSMessageConsumerAdapter mc = new NDJMSMessageConsumerAdapter(Opcodes.ASM7, cv);
      cv = mc;
      
      NDJMSMessageProducerAdapter mp = new NDJMSMessageProducerAdapter(Opcodes.ASM7, cv);
      cv = mp;
    }


    // isDBClass may come from the name test above or from a DB interface found in
    // checkForInterfacesToInstrument.
    if(isDBClass || NDClassTypeConfig.isOracleDB(class_name)){
       DBAdapter da = new DBAdapter(Opcodes.ASM7, cv);
        cv = da;
    }

    if(NDClassTypeConfig.isMongoAsyncClass(class_name)) {
      MongoAsyncCallbackAdapter maa = new MongoAsyncCallbackAdapter(Opcodes.ASM7, cv);
      cv = maa;
    }
    
    if(NDClassTypeConfig.isPostgresClass(class_name)) {
      PostgresAdapter pga = new PostgresAdapter(Opcodes.ASM7, cv);
      cv = pga;
    }

    // HTTP, custom, FTP, advanced custom and LDAP callouts share IntegrationPointAdapter; the JDK
    // HTTP client adapter applies only when none of those match.
    if (NDClassTypeConfig.isHttpCallout(class_name) || NDClassTypeConfig.isClassCustomCalloutType(class_name) || NDClassTypeConfig.isFTPCallout(class_name) || NDClassTypeConfig.isClassAdvanceCustomCalloutType(class_name) ||NDClassTypeConfig.isLDAPCallout(class_name)) {
      IntegrationPointAdapter ia = new IntegrationPointAdapter(Opcodes.ASM7, cv);
      cv = ia;
    } else if(NDClassTypeConfig.isJdkHttpClient(class_name)) {
      JdkHttpClientAdapter ja = new JdkHttpClientAdapter(Opcodes.ASM7, cv);
      cv = ja;
    }


    if(NDClassTypeConfig.isAsyncCallout(class_name)) {
      AsyncIntegrationPointAdapter aia = new AsyncIntegrationPointAdapter(Opcodes.ASM7, cv);
      cv = aia;
    }
    
    // The two branches are exclusive, so a callback class that is also a NoSQL class gets only
    // OkHttp3Adaptor.
    if(NDSysEx.isClassContainsOkHttp3CallbackIntefaces(class_name, clazz, null)) {

      OkHttp3Adaptor oh = new OkHttp3Adaptor(Opcodes.ASM7, cv);
      cv = oh;
    }  //OkHttp3 callback classes are checked before the NoSQL classes
    else if((NDClassTypeConfig.isNoSQLClass(class_name))) {
      
      NoSQLAdapter na = new NoSQLAdapter(Opcodes.ASM7, cv);
      cv = na;
    }
    
    // At most one of the async, async callout and Kafka producer adapters is added, with
    // precedence in this order.
    if(NDClassTypeConfig.isAsyncClass(class_name)) {
      AsyncAdapter aa = new AsyncAdapter(Opcodes.ASM7, cv);
      cv = aa;
    } else if(NDClassTypeConfig.isAsync_Callout_Class(class_name)) {
      AsyncCalloutAdapter aca = new AsyncCalloutAdapter(Opcodes.ASM7, cv);
      cv = aca;
    } else if(NDClassTypeConfig.isKafkaProducerAsyncClass(class_name)) {// Kafka producer async
      NDKafkaProducerAdapter aca = new NDKafkaProducerAdapter(Opcodes.ASM7, cv);
      cv = aca;
    }

    // Called last so the header travels through the completed chain; adapters such as
    // CustomLogAdapter record the class name in visit and would otherwise never see it.
    super.visit(version, access, name, signature, superName, interfaces);



  }

  

  /**
   * Does nothing unless chkInterfaces is set. Any listed interface turns okToInstrument on and any
   * DB interface sets isDBClass; flags are only raised, never cleared, and a null array would
   * throw NullPointerException.
   */
  private void checkForInterfacesToInstrument(String[] interfaces, String name){
    for (String interface_name : interfaces)
    {
      if(chkInterfaces)
      {
        String intfname = interface_name.replace ('/', '.');

        if(NDHelper.isInInterfaces(intfname))
        {
          okToInstrument = true;
        }
        // Unlike the test above, this one receives the internal slash-separated name.
        if(NDClassTypeConfig.isDBInterface(interface_name)){
          isDBClass = true;
        }
      } //if
    } //for loop
  }




}
