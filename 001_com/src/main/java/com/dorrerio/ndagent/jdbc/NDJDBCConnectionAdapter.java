/*
 * Rewrites JDBC connection classes at load time so that each prepared or callable statement they
 * return is recorded with its SQL text. visitMethod builds a qualified name from the class name
 * saved by visit plus the method name and descriptor. It wraps the matching createStatement,
 * prepareStatement or prepareCall overloads in MethodProcessor. Before each return of a prepare
 * overload, the processor passes the returned object and the first argument to
 * NDSysEx.saveQueryInMap.
 */
package com.dorrerio.ndagent.jdbc;

import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

public class NDJDBCConnectionAdapter extends ClassVisitor implements Opcodes {

 private String fqname = "";
 private String className;
 /**
  * Dotted form used to build fqname; className keeps the slash-separated internal name.
  */
 private String class_name;
 /**
  * Written by every MethodProcessor constructor, so it holds the code of the most recently wrapped
  * method.
  */
 private int methRetType = RTYPE_OBJECT;
 private int sqlId;

 private static final int RTYPE_OBJECT = 0;
 private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
 private static final int RTYPE_LONG = 2;
 private static final int RTYPE_FLOAT = 3;
 private static final int RTYPE_DOUBLE = 4;

 public NDJDBCConnectionAdapter(int api, ClassVisitor cv) {
  super(api, cv);
 }

 public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
  cv.visit(version, access, name, signature, superName, interfaces);
  className = name;
  class_name = name.replace('/', '.');
 }

 public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

  MethodVisitor mVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
  fqname = class_name + "." + name + "" + desc;

  // Matching is by substring on the qualified name: a method of any class matches if its name ends
  // with one of these names and its descriptor is the listed one.
  if ( fqname.contains("createStatement()Ljava/sql/Statement;") ||
		  fqname.contains("createStatement(II)Ljava/sql/Statement;") || 
		  fqname.contains("createStatement(III)Ljava/sql/Statement;") ||
		  fqname.contains("prepareStatement(Ljava/lang/String;)Ljava/sql/PreparedStatement;") ||
		  fqname.contains("prepareStatement(Ljava/lang/String;I)Ljava/sql/PreparedStatement;") ||
		  fqname.contains("prepareStatement(Ljava/lang/String;II)Ljava/sql/PreparedStatement;") ||
		  fqname.contains("prepareStatement(Ljava/lang/String;III)Ljava/sql/PreparedStatement;") ||
		  fqname.contains("prepareStatement(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;") ||
		  fqname.contains("prepareStatement(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;") ||
		  fqname.contains("prepareCall(Ljava/lang/String;)Ljava/sql/CallableStatement;") ||
		  fqname.contains("prepareCall(Ljava/lang/String;II)Ljava/sql/CallableStatement;") )
  {
      // createStatement is wrapped here as well, but visitInsn injects code only for the
      // prepareStatement and prepareCall descriptors.
      mVisitor = new MethodProcessor(fqname, name, access, desc, mVisitor);
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJDBCConnectionAdapter.java | visitMethod | fqname is "+ fqname);
  }
  
  return mVisitor;
 }

 private class MethodProcessor extends LocalVariablesSorter {
  private String fq_method_name;
  private String method_name;
  private String returnType;
  
  public MethodProcessor(String fqmname, String method_name, int access, String desc,
   MethodVisitor mv) {
   super(Opcodes.ASM7, access, desc, mv);
   // Copied here because the outer fqname is replaced when the next method is visited.
   this.fq_method_name = fqmname;
   setReturnTypeMethod(desc);
  }

  /**
   * Reads the character after ')'. "(Ljava/lang/String;)Ljava/sql/PreparedStatement;" gives 'L'
   * and RTYPE_OBJECT, while "()V" falls to the default and stores 5; if charAt throws,
   * RTYPE_OBJECT stays.
   */
  private void setReturnTypeMethod(String desc) {
    methRetType = RTYPE_OBJECT;
    try {
      int rTypeStartIdx = desc.indexOf(')') + 1;

      char firstChar = desc.charAt(rTypeStartIdx);
      switch(firstChar) {
      case 'L':
        methRetType = RTYPE_OBJECT;
        break;
      case 'Z':
      case 'I':
      case 'B':
      case 'C':
      case 'S':
        methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
        break;
      case 'J':
        methRetType = RTYPE_LONG;
        break;
      case 'F':
        methRetType = RTYPE_FLOAT;
        break;
      case 'D':
        methRetType = RTYPE_DOUBLE;
        break;
        
      case '[':  // Array
        methRetType = RTYPE_OBJECT;
        break;
        
      default:
        methRetType = 5;
        break;
      }
    } catch(Exception ex) {
      // The trace is printed only above level 5, which NDMain sets with spLogs=6.
      if(NDHelper.logLevel > 5)
        ex.printStackTrace();
    }
  }
  
  @Override
  public void visitCode() {
   super.visitCode();
  }


  @Override
  public void visitInsn(int opcode) {
    // IRETURN to RETURN spans every return opcode; for the matched descriptors it is ARETURN, with
    // the statement on top of the stack.
    if ((opcode >= Opcodes.IRETURN) && (opcode <= Opcodes.RETURN)) {
      if(fq_method_name.contains("prepareStatement(Ljava/lang/String;)Ljava/sql/PreparedStatement;") || 
	  		  fq_method_name.contains("prepareStatement(Ljava/lang/String;I)Ljava/sql/PreparedStatement;") ||
	  		  fq_method_name.contains("prepareStatement(Ljava/lang/String;II)Ljava/sql/PreparedStatement;") ||
	  		  fq_method_name.contains("prepareStatement(Ljava/lang/String;III)Ljava/sql/PreparedStatement;") ||
	  		  fq_method_name.contains("prepareStatement(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;") ||
	  		  fq_method_name.contains("prepareStatement(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;") ||
	  		  fq_method_name.contains("prepareCall(Ljava/lang/String;)Ljava/sql/CallableStatement;") ||
	  		  fq_method_name.contains("prepareCall(Ljava/lang/String;II)Ljava/sql/CallableStatement;") )
	  	  {
    	// The stack goes from [stmt] to [stmt, stmt] after DUP, then [stmt, stmt, sql] after ALOAD
    	// 1, and the static call pops two, leaving [stmt] for the return. In an instance method,
    	// slot 1 is the first parameter, which is the SQL String in each matched descriptor.
    	mv.visitInsn(Opcodes.DUP);//put return value in stack DUP it
    	mv.visitVarInsn(Opcodes.ALOAD, 1);//Put SQL String in stack
    	//pass the copied statement and the SQL string to saveQueryInMap
    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "saveQueryInMap", "(Ljava/lang/Object;Ljava/lang/String;)V");

      }
     }
    mv.visitInsn(opcode);
   }
  
  @Override
  public void visitEnd() {
    	mv.visitEnd();
  }
  
  /**
   * The injected code needs at most two extra stack slots and no new locals.
   */
  public void visitMaxs(int maxStack, int maxLocals) {
    // Leave room for the injected instructions
    super.visitMaxs(maxStack+8, maxLocals+2);
  }
 }
}
