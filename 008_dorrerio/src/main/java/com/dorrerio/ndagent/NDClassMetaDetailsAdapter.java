/*
 * Collects source-level metadata about a class while passing the class on. visit creates fresh
 * field and method lists on one ClassMetaDetails object, and visitField records each field's name
 * and simplified type. visitMethod buffers each selected method in a MethodNode. That node's
 * visitEnd records the method's name, descriptor, first and last line numbers, and its arguments
 * versus other locals, then replays the method to the downstream visitor. Constructors and static
 * initializers are skipped, and isCapturingReqForMethod narrows the remaining methods using the
 * pending request that NDClassMetaDetailsProvider holds for this class. The class-level visitEnd
 * hands the collected details to NDClassMetaDetailsProvider.sendMetaDataResp, so it has to run
 * after every method's visitEnd.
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
import java.util.List;
import java.util.ListIterator;

/**
 * NDClassMetaDetailsAdapter
 * 
 * 
 */
public class NDClassMetaDetailsAdapter extends ClassVisitor
{
  private String class_name;
  private String fqname = "";
  private ClassMetaDetails clsMetaDetails;
  /**
   * These are the display names getType returns; no other type string is ever produced.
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

    // The object is created once per adapter, and visit replaces its lists, so a second visit on
    // the same adapter would discard anything collected before.
    clsMetaDetails = new ClassMetaDetails();
  }

  /**
   * Call Back for class visit
   */
  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    cv.visit(version, access, name, signature, superName, interfaces);
    class_name = name.replace('/', '.');
    clsMetaDetails.setFqc(class_name);
    // Both lists must exist before visitField and visitMethod run, because both append to them.
    clsMetaDetails.classFields = new ArrayList<VariableDetails>();
    clsMetaDetails.methods = new ArrayList<MethodMetaDetails>();
  }

  @Override
  public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) 
  { 
    // Every field is recorded, static or not; its access flags and initial value are ignored.
    VariableDetails varDet = new VariableDetails(); //variable fields
    varDet.setName(name);
    varDet.setType(getType(descriptor));
    clsMetaDetails.classFields.add(varDet);
    return super.visitField(access, name, descriptor, signature, value);
  }
  
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    MethodVisitor methodVisitor;
    methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
    // For example, method find(I)Ljava/lang/Object; in com.x.Dao gives
    // com.x.Dao.find(I)Ljava/lang/Object;.
    fqname = class_name + "." + name + "" + desc;
    
    if(isCapturingReqForMethod(fqname) && !name.startsWith("<clinit>") && !name.startsWith("<init>"))
    {
      // MethodNode holds the whole method in memory so its line and local-variable tables can be
      // scanned once the body is complete; the downstream visitor receives nothing until accept
      // runs in visitEnd.
      MethodNode MethodVisitor = new MethodNode(Opcodes.ASM7, access, name, desc, signature, exceptions)
      {
         // Slot numbers that hold parameters, filled by getAgrIndexes before the local table is
         // classified.
         List<Integer> argIndex = new ArrayList<>();
         boolean firstLine = true;
         MethodMetaDetails mDetails = new MethodMetaDetails();
        
        @Override
        public void visitEnd()
        {
          int startLine = 0;
          int endLine = 0;
          // The details object is added first and filled afterwards; the list holds the same
          // reference, so it sees the later values.
          clsMetaDetails.methods.add(mDetails); //method fields
          mDetails.setName(this.name);
          mDetails.setSignature(this.desc);
          mDetails.methodArgs = new ArrayList<VariableDetails>();
          mDetails.localVar = new ArrayList<VariableDetails>();
          ListIterator<AbstractInsnNode> insn = instructions.iterator();
          while(insn.hasNext())
          {
            AbstractInsnNode node = insn.next();
            if(node.getType() == AbstractInsnNode.LINE)
            {
              LineNumberNode lineNumberNode = ((LineNumberNode)node);
              if(firstLine)
              {
                startLine = lineNumberNode.line;
                endLine = lineNumberNode.line;
                firstLine = !firstLine;
              }
              else
                endLine = lineNumberNode.line;
            }
          }
          mDetails.setStartLineNo(startLine);
          mDetails.setEndLineNo(endLine);
          getArgsAndLocalVarDetails();
          // The buffered method is replayed into the downstream visitor; without this step the
          // method would be absent from the output class.
          accept(methodVisitor);
        }
        
        private void getArgsAndLocalVarDetails()
        {
          getAgrIndexes();

          // Without a local variable table, for example in a class compiled without debug info,
          // both lists stay empty.
          if (null == localVariables)
          {
            return;
          }

          for (Object localObject : localVariables)
          {
            LocalVariableNode localVariableNode = (LocalVariableNode) localObject;
            // Locals named ndMethodSeqNum are left out of both lists.
            if(localVariableNode.name.equals("ndMethodSeqNum"))
              continue;

            // Classification goes by slot number only, so any table entry in a parameter slot goes
            // to methodArgs, and "this" in slot 0 of an instance method goes to localVar because
            // slot 0 is never in argIndex.
            if (argIndex.contains(localVariableNode.index))
            {
              //Argument is present
              VariableDetails varDet = new VariableDetails();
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
          } // for (Object localObject : localVariables)
        } // private void getArgsAndLocalVarDetails()

        // Follows JVM slot numbering: an instance method starts at 1 because slot 0 holds this,
        // and long and double take two slots each, so instance method (JLjava/lang/String;I)V
        // gives indexes 1, 3 and 4.
        private void getAgrIndexes()
        {
          int argumentIndex = 0;
          if ((access & Opcodes.ACC_STATIC) == 0)
          {
            argumentIndex++;
          }

          Type[] argumentsTypes = Type.getArgumentTypes(desc);
          for (Type argumentsType : argumentsTypes)
          {
            argIndex.add(argumentIndex);
            String descriptor = argumentsType.getDescriptor();
            if (descriptor.equals("D") || descriptor.equals("J"))
              argumentIndex += 2;
            else
              argumentIndex++;
          }
        }
      };
      
      return MethodVisitor;
    }
    else
    {
      return methodVisitor;
    }
  } // public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  

  @Override
  public void visitEnd()
  {
    // The details are sent before visitEnd is forwarded, after every method's own visitEnd has
    // filled the lists.
    NDClassMetaDetailsProvider.sendMetaDataResp(class_name, this.clsMetaDetails);
    super.visitEnd();
  }
  
  /**
   * To get name of data type of object
   * @param desc
   * @return 
   */
  public String getType(String desc)
  {
    String dataType;
    switch(desc)
    {
      case "Z": 
        dataType = TYPE_BOOLEAN;
        break;
      
      case "B": 
        dataType = TYPE_BYTE;
        break;
        
      case "C": 
        dataType = TYPE_CHAR;
        break;
      
      case "S":
        dataType = TYPE_SHORT;
        break;
      
      case "I":
        dataType = TYPE_INT;
        break;
      
      case "J":
        dataType = TYPE_LONG;
        break;
        
      case "F":
        dataType = TYPE_FLOAT;
        break;
      
      case "D":
        dataType = TYPE_DOUBLE;
        break;
        
      case "Ljava/lang/String;":
        dataType = TYPE_STRING;
        break;
        
      default:
        dataType = TYPE_OBJECT;
        break;
    }
    return dataType;
  }
  
  /**
   * An empty pending entry for this class selects every method; otherwise the fqname must start
   * with the stored text, so com.x.Dao.find selects both find(I)... and findAll(...).
   */
  public boolean isCapturingReqForMethod(String method)
  {
    if(NDClassMetaDetailsProvider.pendingMetaDataReq.get(class_name).isEmpty())
      return true;
    
    if(method.startsWith(NDClassMetaDetailsProvider.pendingMetaDataReq.get(class_name)))
      return true;

    return false;
  }
  
} //public class NDClassMetaDetailsAdapter extends ClassVisitor
