/*
 * Chooses, per class, which instrumentation visitors to put in front of the downstream visitor.
 * visit first runs the interface check, then wraps cv step by step so that each new adapter wraps
 * the chain built so far, and only then forwards the class header. Because super.visit goes to the
 * resulting cv, the last adapter added is the first to see the class. okToInstrument starts true
 * unless interface checking is requested; in that case it becomes true only when an implemented
 * interface is accepted by NDHelper.isInInterfaces.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.heapprofiler.NDHeapProfilerManager;
import com.dorrerio.ndutils.sourcecode.NDClassMetaDetailsProvider;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.tree.ClassNode;

public class ClassAdapterWithOtelAgent extends ClassVisitor
{
  private String class_name;

  private Class clazz = null;
  private boolean okToInstrument = false;
  
  private boolean chkInterfaces = false;
  private boolean jsrInlinerRequired = true;
  /**
   * Set in checkForInterfacesToInstrument, and only when interface checking is on and an
   * implemented interface is a DB interface.
   */
  boolean isDBClass = false;
  private ClassNode classNode; //Keeping reference to the classnode

  public ClassAdapterWithOtelAgent(int api, ClassVisitor cv, boolean chkIntf, boolean jsrInlinerRequired, Class clazz, ClassNode cNode)
  {
    super(api, cv);
    chkInterfaces = chkIntf;
    this.jsrInlinerRequired = jsrInlinerRequired;
    this.clazz = clazz;
    // Without interface checking every class qualifies for MethodAdapter, subject only to the
    // generic-callout check in visit.
    if(!chkIntf)
      okToInstrument = true;
    classNode = cNode;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    class_name = name.replace('/', '.');
    NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "ClassAdapterWithOtelAgent class_name : " + class_name);

    // Must run before the chain is built, because okToInstrument decides whether MethodAdapter is
    // added.
    checkForInterfacesToInstrument(interfaces, name);

    //visit class to remove jsr and ret instructions
    if(jsrInlinerRequired)
        cv = new RemoveJSRAdapter(Opcodes.ASM7, cv);
    
    //java.lang.Object is wrapped with the memory analyser in heap / memory leak profiling pass 1
    if((NDHeapProfilerManager.heapProfilerSessionPass1 || NDHeapProfilerManager.memoryleakProfilerSessionPass1)
       && class_name.equals("java.lang.Object"))
    {
      cv = new MemoryAnalyserAdapter(Opcodes.ASM7, cv);
    }

    //check if constructors class under heap profiling
    if(NDHeapProfilerManager.heapProfilerSessionPass2 && 
       NDHeapProfilerManager.isConstructorClass(class_name))
    {
      cv = new MemoryAnalyserAdapter(Opcodes.ASM7, cv);
    }
    
    // *********************************************************************
    // Adding method specific code 
    if(NDClassMetaDetailsProvider.isClassMetaDataReqPending(class_name))
    {// Handle method parameter and local variable details
      cv = new NDClassMetaDetailsAdapter(Opcodes.ASM7, cv);
    }
    
    if(NDClassTypeConfig.isTracePointClass(class_name))
    {
      cv = new TracePointAdapter(Opcodes.ASM7, cv);
    }

    if(NDClassTypeConfig.isJsAutoInject(class_name)) 
    {
      cv = new JSAutoInjectAdapter(Opcodes.ASM7, cv);
    }

    // MethodAdapter is added last, so it is outermost and sees the class before the other
    // adapters.
    if(okToInstrument && !NDClassTypeConfig.isGenericCalloutClass(class_name))
    {
      cv = new MethodAdapter(Opcodes.ASM7, cv);
    }

    super.visit(version, access, name, signature, superName, interfaces);
  }
  
  private void checkForInterfacesToInstrument(String[] interfaces, String name)
  {
    for (String interface_name : interfaces)
    {
      if(chkInterfaces)
      {
        String intfname = interface_name.replace('/', '.');
        if (NDHelper.isInInterfaces(intfname))
        {
          okToInstrument = true;
        }
        
        // isDBInterface receives the slash-separated internal name, while isInInterfaces receives
        // the dotted one.
        if(NDClassTypeConfig.isDBInterface(interface_name))
        {
          isDBClass = true;
        }
      }
    }
  }
}
