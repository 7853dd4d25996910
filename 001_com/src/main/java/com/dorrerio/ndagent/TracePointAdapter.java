/*
 * Rewrites the bytecode of methods that have trace points configured in
 * TracePointProcessor.tracePointConfMap, which is keyed by dotted class name plus method name and
 * descriptor, and then by source line. As the class passes through, the adapter records the class
 * name, superclass and fields. For each configured method it returns a MethodNode that buffers the
 * whole method. In visitEnd it inserts, at each configured line, code that fills a HashMap with
 * the initialized locals, parameters and class fields and calls
 * TracePointProcessor.processContent; before each value-returning instruction it adds a
 * processRetValue call. The rewritten method is then replayed into the next visitor, and other
 * methods pass straight through.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.tracePointLogging.TracePoint;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;
import com.dorrerio.ndutils.tracePointLogging.VarDetail;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.FieldVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.tree.AbstractInsnNode;
import com.dorrerio.org.objectweb.asm.tree.FieldInsnNode;
import com.dorrerio.org.objectweb.asm.tree.InsnList;
import com.dorrerio.org.objectweb.asm.tree.InsnNode;
import com.dorrerio.org.objectweb.asm.tree.JumpInsnNode;
import com.dorrerio.org.objectweb.asm.tree.LabelNode;
import com.dorrerio.org.objectweb.asm.tree.LdcInsnNode;
import com.dorrerio.org.objectweb.asm.tree.LineNumberNode;
import com.dorrerio.org.objectweb.asm.tree.LocalVariableNode;
import com.dorrerio.org.objectweb.asm.tree.MethodInsnNode;
import com.dorrerio.org.objectweb.asm.tree.MethodNode;
import com.dorrerio.org.objectweb.asm.tree.TryCatchBlockNode;
import com.dorrerio.org.objectweb.asm.tree.TypeInsnNode;
import com.dorrerio.org.objectweb.asm.tree.VarInsnNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class TracePointAdapter extends ClassVisitor {

  /**
   * Dotted class name, such as com.example.Foo, used to build fqname and passed as the logger
   * name.
   */
  private String class_name;
  private String fqname = "";
  private String methodName = "";
  /**
   * Internal name of the direct superclass, matched against superclass constructor calls to decide
   * when this becomes usable; null when the class has no superclass.
   */
  Type superType = null;
  /**
   * Slash-separated internal name, used as the owner in the GETSTATIC and GETFIELD instructions
   * that read class fields.
   */
  private String className;
  /**
   * Fields seen by visitField; every trace point reads all of them, so this relies on ClassReader
   * visiting fields before any method reaches visitEnd.
   */
  List<ClsFld> clsFlds = new ArrayList<ClsFld>();

  /**
   * Descriptor (Object, String, int, HashMap, long, boolean) returning void, matching the order in
   * which createTracePoint pushes the logger object, fqname, line, map, sequence number and isVoid
   * flag.
   */
  static final String processContentDescriptor = Type.getMethodDescriptor(Type.VOID_TYPE, new Type[]{Type.getType(Object.class), Type.getType(String.class), Type.INT_TYPE, Type.getType(HashMap.class), Type.LONG_TYPE, Type.BOOLEAN_TYPE});

  public TracePointAdapter(int api, ClassVisitor cv) {
    super(api, cv);
  }

  /**
   * Name, descriptor and static flag of one declared field, used to emit the load that puts the
   * field into each trace point's map.
   */
  class ClsFld {

    public boolean isStatic;
    public String name;
    public String desc;
    public boolean isPrimitive = false;
  }

  @Override
  public void visit(final int version, final int access, final String name, final String signature, final String superName, final String[] interfaces) {
    cv.visit(version, access, name, signature, superName, interfaces);

    // For example com/example/Foo becomes com.example.Foo here, while className keeps the slash
    // form.
    class_name = name.replace('/', '.');
    className = name;
    superType = superName == null ? null : Type.getObjectType(superName);
  }

  @Override
  public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
    ClsFld cf = new ClsFld();
    cf.name = name;
    cf.desc = descriptor;

    // Static fields are read with GETSTATIC in any method; instance fields also need a usable
    // this.
    if ((access & Opcodes.ACC_STATIC) != 0) {
      cf.isStatic = true;
    }
    clsFlds.add(cf);

    return super.visitField(access, name, descriptor, signature, value);
  }

  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String desc, String signature, String[] exceptions) {
    // The downstream visitor is obtained first so an unconfigured method can be returned unchanged
    // and a configured one can later be replayed into it.
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);

    // Method bar(I)V of com.example.Foo gives com.example.Foo.bar(I)V, the configuration key. The
    // buffered method's visitEnd reads this shared field, which still holds that method's key
    // because ClassReader finishes each method before visiting the next.
    fqname = class_name + "." + name + "" + desc;
    methodName = name;

    // Only methods with at least one configured line are buffered; a missing or empty entry lets
    // the method pass through untouched.
    if (null != TracePointProcessor.tracePointConfMap.get(fqname) && !TracePointProcessor.tracePointConfMap.get(fqname).isEmpty()) {
      // Buffers every instruction of the method so that visitEnd can edit the complete list before
      // it is written out.
      return new MethodNode(Opcodes.ASM7, access, name, desc, signature, exceptions) {

        // Slot of the local named ndMethodSeqNum, found while scanning scopes for a trace point;
        // it stays -1 until then, in which case -1L is passed as the sequence number.
        int methodSeqIndx = -1;
        private String methRetType;
        boolean voidRT = false;

        boolean isConstructor() {
          return name.equals("<init>");
        }

        class LocalVar {

          /**
           * True if debug information puts a named variable in this slot at the trace point.
           */
          public boolean inScope;
          // True if the slot holds a value at the trace point
          public boolean isStore;
          // True if the slot belongs to a method parameter
          public boolean isArgument;
          public String name;
          public String desc;
        }

        @Override
        public void visitEnd() {

          // Takes the text after ')', so (IJ)Ljava/lang/String; gives Ljava/lang/String;.
          int rTypeStartIdx = desc.indexOf(')') + 1;
          methRetType = desc.substring(rTypeStartIdx);

          if (null != methRetType && methRetType.equals("V")) {
            voidRT = true;
          }

          // Collect list of all line numbers for tracepoints configured for this method
          Set<Integer> traceLines = TracePointProcessor.tracePointConfMap.get(fqname).keySet();

          boolean isInstrumented = false;
          // Recording instrumented lines means that a line appearing several times in the
          // bytecode, as a loop header can, is instrumented only at its first occurrence.
          ArrayList<Integer> instrLines = new ArrayList<>();
          ListIterator<AbstractInsnNode> insn = instructions.iterator();
          while (insn.hasNext()) {
            AbstractInsnNode node = insn.next();

            if (node.getType() == AbstractInsnNode.LINE) {
              LineNumberNode lineNumberNode = (LineNumberNode) node;

              // Skip line numbers which are already instrumented
              if (instrLines.contains(lineNumberNode.line)) {
                continue;
              }

              // The trace code goes after the line marker, so it runs before that line's own
              // instructions.
              if (traceLines.contains(lineNumberNode.line)) {
                // If a label follows the line number, insert after that label
                if (instructions.get(insn.nextIndex()).getType() == AbstractInsnNode.LABEL)
                  node = insn.next(); // this will return LABEL node

                InsnList buildInsns = createTracePoint(lineNumberNode);
                instructions.insert(node, buildInsns);
                isInstrumented = true;
                instrLines.add(lineNumberNode.line);
              }
            }

            if (node.getType() == AbstractInsnNode.INSN) {
              InsnNode insnNode = (InsnNode) node;
              // Report the return value before each value-returning instruction
              if (insnNode.getOpcode() >= Opcodes.IRETURN && insnNode.getOpcode() < Opcodes.RETURN) {
                InsnList insnList = new InsnList();
                // long and double values take two stack slots and need DUP2. The copy is consumed
                // by processRetValue, and the original stays for the return instruction.
                insnList.add(new InsnNode(methRetType.equals("J") || methRetType.equals("D") ? Opcodes.DUP2 : Opcodes.DUP));
                // Boxes a primitive copy; for an object or array descriptor nothing is added.
                insnList.add(convertPrimitives(methRetType));
                insnList.add(new LdcInsnNode(fqname));
                // methodSeqIndx is known only if a trace point earlier in instruction order found
                // the ndMethodSeqNum local, so a return that precedes every configured line passes
                // -1L.
                if(-1 != methodSeqIndx) {
                  insnList.add(new VarInsnNode(Opcodes.LLOAD, methodSeqIndx));
                } else {
                  insnList.add(new LdcInsnNode(-1L));
                }
                insnList.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/tracePointLogging/TracePointProcessor", "processRetValue", "(Ljava/lang/Object;Ljava/lang/String;J)V", false));
                // Inserting after the previous instruction places the call immediately before the
                // return.
                instructions.insert(node.getPrevious(), insnList);
                isInstrumented = true;

              }
            }
          }

          if (isInstrumented)
            maxStack = maxStack + 6; // Room for the values pushed by the inserted instructions
          // Replays the modified instructions, try-catch blocks and maxima into the downstream
          // visitor; edits made after this point would be lost.
          accept(methodVisitor);
        }

        // Emits the logger object, fqname, the line and a new HashMap, fills the map, then pushes
        // the sequence number and isVoid flag and calls processContent, which consumes all six
        // values.
        private InsnList createTracePoint(LineNumberNode traceNode) {
          InsnList insnList = new InsnList();

          // This is to get logger obj
          insnList.add(getLoggerObj(traceNode.line));

          // Load the remaining processContent arguments
          insnList.add(new LdcInsnNode(fqname));
          insnList.add(new LdcInsnNode(traceNode.line));
          insnList.add(new TypeInsnNode(Opcodes.NEW, Type.getInternalName(HashMap.class)));
          insnList.add(new InsnNode(Opcodes.DUP));
          insnList.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, Type.getInternalName(HashMap.class), "<init>", "()V", false));

          // One entry per local slot; maxLocals is already set because visitMaxs precedes
          // visitEnd.
          LocalVar[] variables = new LocalVar[maxLocals];

          // We assume that everything is not in scope and not a parameter at the begining
          int i;
          for (i = 0; i < variables.length; i++) {
            variables[i] = new LocalVar();
          }

          // Arguments are marked first, then the scan runs, since the scan can also set or clear
          // flags on argument slots.
          captArgsDetails(variables);

          getScopeForLocalVars(traceNode, variables);

          for (i = 0; i < variables.length; i++) {
            // Reports only slots that debug info names and that are written before the trace
            // point; without a local variable table no slot is in scope, so no locals or
            // parameters are reported. The && order keeps name from being read while it is null.
            if (variables[i].inScope && variables[i].isStore && !variables[i].name.equals("this")) {
              insnList.add(new InsnNode(Opcodes.DUP));

              // Parameters and local variables are reported with different types
              int type;
              // Codes passed to VarDetail.setType: 1 for parameters, 3 for other locals, 5 for
              // class fields.
              if (variables[i].isArgument) {
                type = 1;
              } else {
                type = 3;
              }

              insnList.add(loadVarInfo(variables[i].name, type));
              insnList.add(loadLocalVars(variables[i].desc, i));
              insnList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, Type.getInternalName(HashMap.class), "put", Type.getMethodDescriptor(Type.getType(Object.class), new Type[]{Type.getType(Object.class), Type.getType(Object.class)}), false));
              // Discards the previous value that put returns, leaving the map on top for the next
              // entry.
              insnList.add(new InsnNode(Opcodes.POP));
            }
          }

          // Now add each class field to the map
          if (null != clsFlds && clsFlds.size() > 0) {
            for (ClsFld cf : clsFlds) {

              if (cf.isStatic) {
                insnList.add(new InsnNode(Opcodes.DUP));
                insnList.add(loadVarInfo(cf.name, 5));
                insnList.add(new FieldInsnNode(Opcodes.GETSTATIC, className, cf.name, cf.desc));
                insnList.add(getClassField(cf));
              } else {
                /*
                 * Load instance fields only when it is not a static method and this is initialized
                 */
                if (!isStatic(access) && variables[0].isStore) {
                  insnList.add(new InsnNode(Opcodes.DUP));
                  insnList.add(loadVarInfo(cf.name, 5));
                  insnList.add(new VarInsnNode(Opcodes.ALOAD, 0)); // load 0, as it has reference of this
                  insnList.add(new FieldInsnNode(Opcodes.GETFIELD, className, cf.name, cf.desc));
                  insnList.add(getClassField(cf));
                }
              }
            }
          }

          // Now we pass it to the TracePointProcessor
          if(-1 != methodSeqIndx) {
            insnList.add(new VarInsnNode(Opcodes.LLOAD, methodSeqIndx));
          } else {
            insnList.add(new LdcInsnNode(-1L));
          }

          // Tells processContent whether the method returns void.
          if (voidRT)
            insnList.add(new InsnNode(Opcodes.ICONST_1)); // to pass isVoid True into processContent
          else
            insnList.add(new InsnNode(Opcodes.ICONST_0));// to pass isVoid False into processContent

          insnList.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/tracePointLogging/TracePointProcessor", "processContent", processContentDescriptor, false));

          return insnList;
        }

        // Leaves a new VarDetail on the stack with the given name and type set; a DUP before each
        // setter call keeps the object itself for use as the map key.
        private InsnList loadVarInfo(String name, int type) {
          InsnList insnList = new InsnList();
          insnList.add(new TypeInsnNode(Opcodes.NEW, Type.getInternalName(VarDetail.class)));
          insnList.add(new InsnNode(Opcodes.DUP));
          insnList.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, Type.getInternalName(VarDetail.class), "<init>", "()V", false));
          insnList.add(new InsnNode(Opcodes.DUP));
          insnList.add(new LdcInsnNode(name));
          insnList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/dorrerio/ndutils/tracePointLogging/VarDetail", "setName", "(Ljava/lang/String;)V", false));
          insnList.add(new InsnNode(Opcodes.DUP));
          insnList.add(new LdcInsnNode(type));
          insnList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/dorrerio/ndutils/tracePointLogging/VarDetail", "setType", "(I)V", false));

          return insnList;
        }

        public boolean isStatic(int access) {
          if ((access & Opcodes.ACC_STATIC) != 0) {
            return true;
          }
          return false;
        }

        // Slots follow JVM numbering: for an instance method (IJLjava/lang/String;)V, this is 0,
        // the int is 1, the long is 2 and 3, and the String is 4.
        private void captArgsDetails(LocalVar[] variables) {
          int argumentIndex = 0;          // Variable slot indices

          // In a constructor this starts unusable; getScopeForLocalVars marks it once the
          // superclass constructor has been called.
          if ((this.access & Opcodes.ACC_STATIC) == 0) {
            // Save 'this' parameter
            // Don't save this when we are in constructor
            variables[argumentIndex].isStore = !isConstructor();
            argumentIndex += 1;
          }

          // Mark the slots of the method's arguments
          Type[] argumentsTypes = Type.getArgumentTypes(desc);
          for (Type argumentsType : argumentsTypes) {
            variables[argumentIndex].isStore = true;
            variables[argumentIndex].isArgument = true;
            String descriptor = argumentsType.getDescriptor();
            // long and double arguments occupy two slots.
            if (descriptor.equals("D") || descriptor.equals("J"))
              argumentIndex += 2;
            else
              argumentIndex += 1;
          }
        }

        // Scans from the method start to the trace point's line marker in list order, without
        // following jumps. A store therefore counts if it appears earlier in the list, even on a
        // path that skips it.
        private void getScopeForLocalVars(LineNumberNode hookNode, LocalVar[] variables) {

          ListIterator<AbstractInsnNode> it = instructions.iterator();
          while (it.hasNext()) {
            AbstractInsnNode insnIterator = it.next();

            /*
             * Stop scanning when we reach the line of the tracepoint. Local variable debug information tells which
             * variables are in scope, store instructions tell which have been initialized.
             */
            if (insnIterator == hookNode)
              break;

            // At each label, variables whose range starts there come into scope, and those whose
            // range ends there are cleared.
            if (insnIterator.getType() == AbstractInsnNode.LABEL) {
              for (Object iterator : localVariables) {
                LocalVariableNode localVariableNode = (LocalVariableNode) iterator;
                if (localVariableNode.start == insnIterator) {
                  variables[localVariableNode.index].inScope = true;
                  variables[localVariableNode.index].name = localVariableNode.name;
                  variables[localVariableNode.index].desc = localVariableNode.desc;
                  // Local holding the method sequence number
                  if(localVariableNode.name.equals("ndMethodSeqNum")) {
                    methodSeqIndx = localVariableNode.index;
                  }

                } else if (localVariableNode.end == insnIterator) {
                  variables[localVariableNode.index].inScope = false;
                  variables[localVariableNode.index].isStore = false;
                  variables[localVariableNode.index].name = null;
                  variables[localVariableNode.index].desc = null;
                }
              }
            } else if (insnIterator.getType() == AbstractInsnNode.VAR_INSN) {
              VarInsnNode varInsnNode = (VarInsnNode) insnIterator;
              // int-like, float and reference stores mark one slot.
              if (varInsnNode.getOpcode() == Opcodes.ISTORE || varInsnNode.getOpcode() == Opcodes.FSTORE || varInsnNode.getOpcode() == Opcodes.ASTORE) {
                variables[varInsnNode.var].isStore = true;
              } else if (varInsnNode.getOpcode() == Opcodes.DSTORE || varInsnNode.getOpcode() == Opcodes.LSTORE) {
                // double and long needs 2 vars. Lets keep the second one unassigned
                variables[varInsnNode.var].isStore = true;
                // The slot above a long or double holds its second half, so it is never loaded as
                // a value of its own.
                variables[varInsnNode.var + 1].isStore = false;
              }
            } else if (insnIterator.getOpcode() == Opcodes.INVOKESPECIAL && isConstructor() && variables[0].isStore == false) {
              /*
               * When we are in constructor, we first loads a var and then call the super function with that var If that var is this then we store it. That will
               * help us later in variable collection
               */

              MethodInsnNode methodInsnNode = (MethodInsnNode) insnIterator;
              // Only a call to the direct superclass constructor counts; a this(...) call has this
              // class as its owner and does not match.
              if (methodInsnNode.name.equals("<init>") && methodInsnNode.owner.equals(superType.getInternalName())) {
                // Starting at the instruction just before the call, the loop steps back once per
                // argument after the first, treating each argument as one instruction. With zero
                // or one argument, the instruction right before the call is checked; with three,
                // the one two steps further back.
                AbstractInsnNode maybeFirstArgument = methodInsnNode.getPrevious();

                // Walk back over the arguments of the super constructor call
                for (int i = 1; i < Type.getArgumentTypes(methodInsnNode.desc).length; i++) {
                  if (null != maybeFirstArgument)
                    maybeFirstArgument = maybeFirstArgument.getPrevious();
                }

                // Slot 0 becomes usable only if the checked instruction loads slot 0.
                if (null != maybeFirstArgument && maybeFirstArgument.getOpcode() == Opcodes.ALOAD) {
                  VarInsnNode varInsnNode = (VarInsnNode) maybeFirstArgument;
                  if (varInsnNode.var == 0)
                    variables[0].isStore = true;
                }
              }
            }
          }
        }

        // Pushes the slot's value as an object: primitives are loaded with their load opcode and
        // boxed with valueOf. short, boolean, char and byte use ILOAD because the JVM keeps them
        // as int in slots.
        private InsnList loadLocalVars(String desc, int index) {

          switch (desc) {
            case "I":
              return primitiveToObject(index, Type.INT_TYPE, Integer.class, Opcodes.ILOAD);

            case "S":
              return primitiveToObject(index, Type.SHORT_TYPE, Short.class, Opcodes.ILOAD);

            case "Z":
              return primitiveToObject(index, Type.BOOLEAN_TYPE, Boolean.class, Opcodes.ILOAD);

            case "C":
              return primitiveToObject(index, Type.CHAR_TYPE, Character.class, Opcodes.ILOAD);

            case "F":
              return primitiveToObject(index, Type.FLOAT_TYPE, Float.class, Opcodes.FLOAD);

            case "D":
              return primitiveToObject(index, Type.DOUBLE_TYPE, Double.class, Opcodes.DLOAD);

            case "J":
              return primitiveToObject(index, Type.LONG_TYPE, Long.class, Opcodes.LLOAD);
            case "B":
              return primitiveToObject(index, Type.BYTE_TYPE, Byte.class, Opcodes.ILOAD);
            default:
              InsnList valueGetter = new InsnList();
              if (desc.startsWith("L") || desc.startsWith("[")) {
                valueGetter.add(new VarInsnNode(Opcodes.ALOAD, index));
              } else {
                // A string is pushed in place of the value, so the map put still finds a key and a
                // value on the stack.
                NDListener.logBCIError(Server.TestRunIDValue, "DynamicLoggingAdapter", "GetValue", "Unknown variable desc: " + desc);
                valueGetter.add(new LdcInsnNode("NDAgent: Unsupported Primitive Type: " + desc));
              }
              return valueGetter;
          }
        }

        // For an int in slot 2, this emits ILOAD 2 and then Integer.valueOf(I)Ljava/lang/Integer;.
        private InsnList primitiveToObject(int index, Type primitiveType, Class classType, int loadOpcode) {
          InsnList insnList = new InsnList();
          insnList.add(new VarInsnNode(loadOpcode, index));
          insnList.add(new MethodInsnNode(Opcodes.INVOKESTATIC, Type.getInternalName(classType), "valueOf", Type.getMethodDescriptor(Type.getType(classType), primitiveType), false));
          return insnList;
        }

        // Expects the map, a VarDetail key and the field value on the stack; boxes the value if it
        // is primitive, calls put and pops the result.
        private InsnList getClassField(ClsFld cf) {
          InsnList insnList = new InsnList();

          insnList.add(convertPrimitives(cf.desc));
          insnList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, Type.getInternalName(HashMap.class), "put", Type.getMethodDescriptor(Type.getType(Object.class), new Type[]{Type.getType(Object.class), Type.getType(Object.class)}), false));
          insnList.add(new InsnNode(Opcodes.POP));

          return insnList;
        }

        // Boxes the primitive already on top of the stack; object and array descriptors fall to
        // the default case and get no instructions.
        public InsnList convertPrimitives(String desc) {
          InsnList insnList = new InsnList();

          switch (desc) {
            case "I":
              insnList.add(primitiveFldToObject(Type.INT_TYPE, Integer.class, Opcodes.ILOAD));
              break;

            case "S":
              insnList.add(primitiveFldToObject(Type.SHORT_TYPE, Short.class, Opcodes.ILOAD));
              break;

            case "Z":
              insnList.add(primitiveFldToObject(Type.BOOLEAN_TYPE, Boolean.class, Opcodes.ILOAD));
              break;

            case "C":
              insnList.add(primitiveFldToObject(Type.CHAR_TYPE, Character.class, Opcodes.ILOAD));
              break;

            case "F":
              insnList.add(primitiveFldToObject(Type.FLOAT_TYPE, Float.class, Opcodes.FLOAD));
              break;

            case "D":
              insnList.add(primitiveFldToObject(Type.DOUBLE_TYPE, Double.class, Opcodes.DLOAD));
              break;

            case "J":
              insnList.add(primitiveFldToObject(Type.LONG_TYPE, Long.class, Opcodes.LLOAD));
              break;
            case "B":
              insnList.add(primitiveFldToObject(Type.BYTE_TYPE, Byte.class, Opcodes.ILOAD));
              break;
            default:

              break;
          }

          return insnList;
        }

        private InsnList primitiveFldToObject(Type primitiveType, Class classType, int getOpcode) {
          InsnList insnList = new InsnList();
          insnList.add(new MethodInsnNode(Opcodes.INVOKESTATIC, Type.getInternalName(classType), "valueOf", Type.getMethodDescriptor(Type.getType(classType), primitiveType), false));
          return insnList;
        }

        // Pushes one Object for processContent: either a logger from the configured library or the
        // result of TracePointProcessor.getDummyObj.
        private InsnList getLoggerObj(int line) {
          LabelNode startNode = new LabelNode();
          LabelNode tryEndNode = new LabelNode();
          LabelNode handlerNode = new LabelNode();
          LabelNode handlerEndNode = new LabelNode();

          InsnList insnList = new InsnList();
          TracePoint tracePoint = null;
          if (null != TracePointProcessor.tracePointConfMap.get(fqname).get(line)) {
            tracePoint = TracePointProcessor.tracePointConfMap.get(fqname).get(line);
          }

          // Create try catch block @ start to tryEnd
          TryCatchBlockNode blockNode = new TryCatchBlockNode(startNode, tryEndNode, handlerNode, null);
          // The JVM uses the first matching entry in the exception table, so adding at index 0
          // makes this handler take precedence over the method's own handlers that cover the same
          // code.
          tryCatchBlocks.add(0, blockNode);

          insnList.add(startNode);
          insnList.add(new LdcInsnNode(class_name));

          // null or OTHER uses getDummyObj; SLF4J and LOGBACK use the SLF4J factory, while LOG4J
          // and LOG4J2 use their own. For any other value no call is emitted, and the class-name
          // string itself is left as the logger argument.
          if (null != NDSysEx.getLoggerType() && !NDSysEx.getLoggerType().equalsIgnoreCase("OTHER")) {
            if (NDSysEx.getLoggerType().equalsIgnoreCase("SLF4J") || NDSysEx.getLoggerType().equalsIgnoreCase("LOGBACK")) {
              insnList.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/slf4j/LoggerFactory", "getLogger", "(Ljava/lang/String;)Lorg/slf4j/Logger;", false));
            } else if (NDSysEx.getLoggerType().equalsIgnoreCase("LOG4J")) {
              insnList.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/apache/log4j/Logger", "getLogger", "(Ljava/lang/String;)Lorg/apache/log4j/Logger;", false));
            } else if (NDSysEx.getLoggerType().equalsIgnoreCase("LOG4J2")) {
              insnList.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/apache/logging/log4j/LogManager", "getLogger", "(Ljava/lang/String;)Lorg/apache/logging/log4j/Logger;", false));
            }
          } else
            insnList.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/tracePointLogging/TracePointProcessor", "getDummyObj", "(Ljava/lang/String;)Ljava/lang/Object;", false));

          insnList.add(tryEndNode);
          // The normal path skips the handler; both paths reach handlerEndNode with one Object on
          // the stack.
          insnList.add(new JumpInsnNode(Opcodes.GOTO, handlerEndNode));
          insnList.add(handlerNode);
          // The caught throwable is discarded and replaced by a dummy object; for example, a
          // linkage error when the chosen library is not on the application's class path.
          insnList.add(new InsnNode(Opcodes.POP));
          insnList.add(new LdcInsnNode(class_name));
          insnList.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/tracePointLogging/TracePointProcessor", "getDummyObj", "(Ljava/lang/String;)Ljava/lang/Object;", false));
          insnList.add(handlerEndNode);

          return insnList;
        }
      };
    }
    // Unconfigured methods use the downstream visitor directly.
    return methodVisitor;
  }
}
