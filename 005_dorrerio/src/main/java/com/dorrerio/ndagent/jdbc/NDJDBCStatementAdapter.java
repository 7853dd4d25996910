/*
 * Rewrites the bytecode of SQL-string execute, executeQuery and executeUpdate methods as ASM
 * streams a class through it: visit records the class name, and visitMethod picks the matching
 * methods by name and descriptor and wraps their writer in a MethodProcessor. At method entry the
 * injected code takes a start time and a nanosecond time. It hands both, the SQL argument and a
 * connection looked up from the receiver to NDSQLProcessor. At every return, and in a catch-all
 * handler that rethrows, it calls the exit callout. The local slots of the two times and the
 * return-type code live on the outer adapter, so each MethodProcessor overwrites them for the
 * method it is rewriting.
 */
package com.dorrerio.ndagent.jdbc;

import com.dorrerio.ndagent.TryCatchLocalAdapter;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

public class NDJDBCStatementAdapter extends ClassVisitor implements Opcodes {

  /**
   * Internal class name with slashes turned to dots, used as the prefix of fqname; className keeps
   * the slash form.
   */
  private String class_name;
  /**
   * Dotted class name, method name and descriptor of the method last passed to visitMethod; class
   * a/b/Stmt with execute(Ljava/lang/String;)Z gives a.b.Stmt.execute(Ljava/lang/String;)Z.
   */
  private String fqname = "";
  private String className;

  /**
   * These hold local-variable slot numbers, not times; newLocal fills them in visitCode for the
   * method being rewritten.
   */
  private int startTime;
  private int startTimeInNano;
  /**
   * Return-type code set by setReturnTypeMethod: one of the RTYPE constants, or 5 for any other
   * leading character.
   */
  private int methRetType = 0;
  private int sqlId;
  private int backendId;
  private static final int RTYPE_OBJECT = 0;
  private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
  private static final int RTYPE_LONG = 2;
  private static final int RTYPE_FLOAT = 3;
  private static final int RTYPE_DOUBLE = 4;

  public NDJDBCStatementAdapter(int api, ClassVisitor cv) {
    super(api, cv);
  }
  
  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // The header is forwarded first and unchanged; the names are kept only for building fqname.
    cv.visit(version, access, name, signature, superName, interfaces);
    class_name = name.replace('/', '.');
    className = name;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // The next visitor's method writer is created for every method and returned as is unless the
    // method matches below.
    MethodVisitor mv2 = cv.visitMethod(access, name, desc, signature, exceptions);
    fqname = class_name + "." + name + "" + desc;
    // This is a substring test on the dotted name plus descriptor, so the class part never decides
    // a match: a method in any class with one of these nine name-and-descriptor pairs is
    // rewritten.
    if (fqname.contains("executeQuery(Ljava/lang/String;)Ljava/sql/ResultSet;") ||
            fqname.contains("execute(Ljava/lang/String;)Z") ||
            fqname.contains("execute(Ljava/lang/String;I)Z") ||
            fqname.contains("execute(Ljava/lang/String;[I)Z") ||
            fqname.contains("execute(Ljava/lang/String;[Ljava/lang/String;)Z") ||
            fqname.contains("executeUpdate(Ljava/lang/String;)I") ||
            fqname.contains("executeUpdate(Ljava/lang/String;I)I") ||
            fqname.contains("executeUpdate(Ljava/lang/String;[I)I") ||
            fqname.contains("executeUpdate(Ljava/lang/String;[Ljava/lang/String;)I") ) {
      if (NDSys.bciTraceLevel > 4) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJDBCStatementAdapter | visitMethod | FQM for entry point : " + fqname);
      }
      mv2 = new MethodProcessor(fqname,name, access, desc, mv2);
    }
    return mv2;
  }

  @Override
  public void visitEnd() {
    cv.visitEnd();
  }

  /**
   * Method writer that injects the entry callout ahead of the body, the exit callout before each
   * return, and a rethrowing catch-all over the body.
   */
  private class MethodProcessor extends TryCatchLocalAdapter {

    private String fq_method_name;
    private String method_name;
    /**
     * bodyStart is placed after the entry code, so the catch-all range added in visitMaxs covers
     * only the original body; handler is where throwables from that range land.
     */
    private final Label bodyStart = new Label();
    private final Label bodyEnd = new Label();
    private final Label handler = new Label();

    public MethodProcessor(String fqmname,String method_name, int access, String desc, MethodVisitor mv) {
      super(ASM7,access, method_name, desc, mv);
      // This runs before the name fields are set and writes the outer adapter's methRetType, not a
      // field of this class.
      setReturnTypeMethod(desc);
      this.method_name = method_name;
      this.fq_method_name = fqmname;
    }

    private void setReturnTypeMethod(String desc) {

      NDJDBCStatementAdapter.this.methRetType = RTYPE_OBJECT;
      try {

        // For (Ljava/lang/String;)Z the index lands on Z, giving RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
        // for executeQuery it lands on L, giving RTYPE_OBJECT; a V would take the default of 5.
        int rTypeStartIdx = desc.indexOf(')') + 1;
        switch (desc.charAt(rTypeStartIdx)) {
          case 'L':
            NDJDBCStatementAdapter.this.methRetType = RTYPE_OBJECT;
            break;
          case 'S':
          case 'C':
          case 'B':
          case 'I':
          case 'Z':
            NDJDBCStatementAdapter.this.methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;
          case 'J':
            NDJDBCStatementAdapter.this.methRetType = RTYPE_LONG;
            break;
          case 'F':
            NDJDBCStatementAdapter.this.methRetType = RTYPE_FLOAT;
            break;
          case 'D':
            NDJDBCStatementAdapter.this.methRetType = RTYPE_DOUBLE;
            break;
          case '[':
            NDJDBCStatementAdapter.this.methRetType = RTYPE_OBJECT;
            break;
          default:
            NDJDBCStatementAdapter.this.methRetType = 5;
        }

      } catch (Exception e) {
        // A failed lookup is printed only above log level 5 and leaves the RTYPE_OBJECT set at the
        // start.
        if (NDHelper.logLevel > 5) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void visitCode() {
      super.visitCode();
      super.addTryBlockOnMethodEntry(mv);

      // Both start times are stored and left on the stack as the first two arguments of the callout
      NDJDBCStatementAdapter.this.startTime = newLocal(Type.LONG_TYPE);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");
      mv.visitVarInsn(LSTORE, NDJDBCStatementAdapter.this.startTime);
      mv.visitVarInsn(LLOAD, NDJDBCStatementAdapter.this.startTime);
      
      NDJDBCStatementAdapter.this.startTimeInNano = newLocal(Type.LONG_TYPE);
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
      mv.visitVarInsn(LSTORE, NDJDBCStatementAdapter.this.startTimeInNano);
      mv.visitVarInsn(LLOAD, NDJDBCStatementAdapter.this.startTimeInNano);
            
      // This is the same test as in visitMethod, so it holds for every method wrapped here, and
      // the callout below always consumes the two longs already pushed.
      if (fq_method_name.contains("executeQuery(Ljava/lang/String;)Ljava/sql/ResultSet;") ||
            fq_method_name.contains("execute(Ljava/lang/String;)Z") ||
            fq_method_name.contains("execute(Ljava/lang/String;I)Z") ||
            fq_method_name.contains("execute(Ljava/lang/String;[I)Z") ||
            fq_method_name.contains("execute(Ljava/lang/String;[Ljava/lang/String;)Z") || 
            fq_method_name.contains("executeUpdate(Ljava/lang/String;)I") ||
            fq_method_name.contains("executeUpdate(Ljava/lang/String;I)I") ||
            fq_method_name.contains("executeUpdate(Ljava/lang/String;[I)I") ||
            fq_method_name.contains("executeUpdate(Ljava/lang/String;[Ljava/lang/String;)I")) {
        
        // Slot 1 is the first parameter, the SQL String, because slot 0 of an instance method is
        // this. The receiver then goes to getConnectionObject, whose result becomes the fourth
        // callout argument after the two longs and the SQL.
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getConnectionObject", "(Ljava/lang/Object;)Ljava/lang/Object;");                
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpSQLQueryAndProcessDBCallout", "(JJLjava/lang/String;Ljava/lang/Object;)V");
      }  
      super.addCatchBlockOnMethodEntry(mv);
      // The original body begins here, after all entry code, and this label starts the catch-all
      // range.
      mv.visitLabel(bodyStart);
    }

    @Override
    public void visitInsn(int opcode) {
      // IRETURN through RETURN covers every return opcode, so the exit record is written on each
      // normal exit path; a throw, the method's own or a called method's, reaches the handler
      // added in visitMaxs.
      if (opcode >= IRETURN && opcode <= RETURN) {
          if (fq_method_name.contains("executeQuery(Ljava/lang/String;)Ljava/sql/ResultSet;") ||
                  fq_method_name.contains("execute(Ljava/lang/String;)Z") ||
                  fq_method_name.contains("execute(Ljava/lang/String;I)Z") ||
                  fq_method_name.contains("execute(Ljava/lang/String;[I)Z") ||
                  fq_method_name.contains("execute(Ljava/lang/String;[Ljava/lang/String;)Z") || 
                  fq_method_name.contains("executeUpdate(Ljava/lang/String;)I") ||
                  fq_method_name.contains("executeUpdate(Ljava/lang/String;I)I") ||
                  fq_method_name.contains("executeUpdate(Ljava/lang/String;[I)I") ||
                  fq_method_name.contains("executeUpdate(Ljava/lang/String;[Ljava/lang/String;)I") ) {
          // The call takes no arguments and returns nothing, so the return value already on the
          // stack reaches the return opcode untouched.
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForExit", "()V");
        }
      }
        mv.visitInsn(opcode);
    }

    @Override
    public void visitEnd() {
      mv.visitEnd();
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
      // Every matched method is an execute method: whatever its body throws also writes the exit
      // record, then is thrown on unchanged.
      mv.visitLabel(bodyEnd);
      // A catch type of Throwable covers every exception and error thrown inside the body.
      mv.visitTryCatchBlock(bodyStart, bodyEnd, handler, "java/lang/Throwable");
      mv.visitLabel(handler);
      // At the handler the caught throwable is on the stack; the no-argument call leaves it there
      // for ATHROW to rethrow.
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForExit", "()V");
      mv.visitInsn(ATHROW);
      // The entry code peaks at six stack words, two longs plus two references, so eight extra
      // words cover it.
      super.visitMaxs(maxStack + 8, maxLocals + 2);
    }
  }
}
