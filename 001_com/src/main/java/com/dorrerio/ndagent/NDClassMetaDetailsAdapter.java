/*
 * Collects source-level metadata for a class while passing its bytecode on: field names and types,
 * and for each selected method its name, descriptor, first and last line numbers, argument names
 * and local variable names. Selected methods are buffered in a MethodNode whose visitEnd reads the
 * line-number and local-variable tables and then replays the method into the downstream visitor.
 * visit must run first to set the class name and create the lists. The class-level visitEnd hands
 * the filled ClassMetaDetails to NDClassMetaDetailsProvider.sendMetaDataResp.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.sourcecode.ClassMetaDetails;
import com.dorrerio.ndutils.sourcecode.MethodMetaDetails;
import com.dorrerio.ndutils.sourcecode.NDClassMetaDetailsProvider;
import com.dorrerio.ndutils.sourcecode.VariableDetails;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.FieldVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.tree.AbstractInsnNode;
import com.dorrerio.org.objectweb.asm.tree.LineNumberNode;
import com.dorrerio.org.objectweb.asm.tree.LocalVariableNode;
import com.dorrerio.org.objectweb.asm.tree.MethodNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class NDClassMetaDetailsAdapter extends ClassVisitor
{
  private String class_name;
  private String fqname = "";
  private ClassMetaDetails clsMetaDetails;
  /**
   * These are the simplified type names returned by getType; anything that is not a primitive or
   * String is reported as Object.
   */
  String TYPE_BYTE = "byte";
  String TYPE_SHORT = "short";
  String TYPE_INT = "int";
  String TYPE_LONG = "long";
  String TYPE_FLOAT = "float";
  String TYPE_DOUBLE = "double";
  String TYPE_BOOLEAN = "boolean";
  String TYPE_CHAR = "char";          
  String TYPE_STRING = "String";
  String TYPE_OBJECT = "Object";

  public NDClassMetaDetailsAdapter(int api, ClassVisitor classVisitor)
  {
    super(api, classVisitor);
    clsMetaDetails = new ClassMetaDetails();
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    cv.visit(version, access, name, signature, superName, interfaces);
    class_name = name.replace('/', '.');
    clsMetaDetails.setFqc(class_name);
    // The lists are created here, so visitField and visitMethod depend on visit having been called
    // first.
    clsMetaDetails.classFields = new ArrayList<VariableDetails>();
    clsMetaDetails.methods = new ArrayList<MethodMetaDetails>();
  }

  @Override
  public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value)
  {
    VariableDetails varDet = new VariableDetails();

    varDet.setName(name);
    varDet.setType(getType(descriptor));
    clsMetaDetails.classFields.add(varDet);
    return super.visitField(access, name, descriptor, signature, value);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    // The downstream method visitor is obtained up front so the buffered MethodNode can replay
    // into it from its visitEnd.
    MethodVisitor mv2 = cv.visitMethod(access, name, desc, signature, exceptions);
    fqname = class_name + "." + name + desc;
    
    // Constructors and static initializers are never buffered, even when the request matches them.
    if(isCapturingReqForMethod(fqname) && !(name.startsWith("<clinit>") || name.startsWith("<init>")))
    {      
      // Buffering the whole method lets visitEnd scan the line and local-variable tables, which
      // arrive at different points in the visit, before anything is forwarded.
      return new MethodNode(Opcodes.ASM7, access, name, desc, signature, exceptions)
      {
        List<Integer> argIndex = new ArrayList<Integer>();
        boolean firstLine = true;
        MethodMetaDetails mDetails = new MethodMetaDetails();
        @Override
        public void visitEnd()
        {
          int startLine = 0;
          int endLine = 0;
          // The object is added before it is filled, and the same object is completed below, so
          // the class list ends up with the final values.
          clsMetaDetails.methods.add(mDetails);
          mDetails.setName(this.name);
          mDetails.setSignature(this.desc);
          mDetails.methodArgs = new ArrayList<VariableDetails>();
          mDetails.localVar = new ArrayList<VariableDetails>();
          
          ListIterator<AbstractInsnNode> insn = this.instructions.iterator();
          while(insn.hasNext())
          {
            AbstractInsnNode node = insn.next();
            
            if(node.getType() == AbstractInsnNode.LINE)
            {   
              LineNumberNode lineNumberNode = (LineNumberNode) node;  
              if(firstLine)
              {
                startLine = lineNumberNode.line;
                endLine   = lineNumberNode.line;
                firstLine = !firstLine;
              }
              else  
              {
                endLine = lineNumberNode.line;
              }
            }
          }
          mDetails.setStartLineNo(startLine);
          mDetails.setEndLineNo(endLine);
          getArgsAndLocalVarDetails();
          // Replays the buffered method into mv2; the downstream visitor receives the method's
          // body only through this call.
          this.accept(mv2);
        }

        private void getArgsAndLocalVarDetails()
        {
          getAgrIndexes();        
          // With no local-variable table, no argument or local names are recorded.
          if(null == this.localVariables)
          {
            return;
          }

          Iterator iterator = this.localVariables.iterator();
          while(iterator.hasNext())
          {
            LocalVariableNode localVariableNode = (LocalVariableNode) iterator.next();
            // ndMethodSeqNum is skipped by name, which keeps it out of both lists.
            if(localVariableNode.name.equals("ndMethodSeqNum"))
            {
              continue;
            }
            // A local whose slot is an argument's starting slot counts as an argument. Slot 0 of
            // an instance method is not in argIndex, so the receiver goes to the locals list.
            if(argIndex.contains(localVariableNode.index))
            {
              VariableDetails varDet =new VariableDetails();
              varDet.setName(localVariableNode.name);
              varDet.setType(getType(localVariableNode.desc));
              mDetails.methodArgs.add(varDet);
            }
            else
            {
              VariableDetails varDet = new VariableDetails();
              varDet.setName(localVariableNode.name);
              varDet.setType(getType(localVariableNode.desc));
              mDetails.localVar.add(varDet);
            }
          }
        }

        // Records the starting slot of each parameter; for an instance method (int, double,
        // String) these are slots 1, 2 and 4, because the double takes slots 2 and 3.
        private void getAgrIndexes()
        {
          int argumentIndex = 0;
          if((this.access & Opcodes.ACC_STATIC) == 0)
          {//if not static then increase the argument index by one
            ++argumentIndex;
          }
          Type[] argumentsTypes = Type.getArgumentTypes(desc);
          for(Type argumentsType : argumentsTypes)
          {
            argIndex.add(argumentIndex);
            String descriptor = argumentsType.getDescriptor();
            if(descriptor.equals("D") || descriptor.equals("J"))
            {//long or double
              argumentIndex += 2;
            }
            else
            {
              ++argumentIndex;
            }
          }
        }
      };
    }
    return mv2;
  }
  
  @Override
  public void visitEnd() 
  {
    // Sent once per class, before the end event is forwarded, and carries every field and buffered
    // method collected by then.
    NDClassMetaDetailsProvider.sendMetaDataResp(class_name, clsMetaDetails);
    super.visitEnd();
  }

  public String getType(String desc)
  {    
    switch(desc)
    {
      case "Z" : return TYPE_BOOLEAN;
      case "B" : return TYPE_BYTE;  
      case "C" : return TYPE_CHAR;  
      case "S" : return TYPE_SHORT;
      case "I" : return TYPE_INT;
      case "J" : return TYPE_LONG;
      case "F" : return TYPE_FLOAT;
      case "D" : return TYPE_DOUBLE;
      case "Ljava/lang/String;" : return TYPE_STRING;
      default : return TYPE_OBJECT;
    }
  }
  
  /**
   * An empty pending entry for the class selects every method. Otherwise a method is selected when
   * its class.name+descriptor key starts with the pending string; for example, a.B.run matches
   * both a.B.run(I)V and a.B.runAll()V.
   */
  public boolean isCapturingReqForMethod(String method)
  {
    if(NDClassMetaDetailsProvider.pendingMetaDataReq.get(class_name).isEmpty())
    {
      return true;
    }
    if(method.startsWith(NDClassMetaDetailsProvider.pendingMetaDataReq.get(class_name)))
    {
      return true;
    }
    return false;
  }
}
