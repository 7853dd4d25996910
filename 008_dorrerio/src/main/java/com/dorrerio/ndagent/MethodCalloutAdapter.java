/*
 * Picks out methods for call-out instrumentation while passing every class on to the next visitor
 * unchanged. visit records the class name. visitMethod builds a "dotted.Class.name+descriptor"
 * string for each method and tests it against a fixed list of JDBC method signatures and two
 * okhttp3 callback signatures. A matching method is registered with NDInstrumentManager, traced,
 * and wrapped in a MethodProcessor. The processor decodes the method's return type into the
 * adapter's shared methRetType field, delegates its other events, and declares larger max stack
 * and locals.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDInstrumentManager;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * JDBC Connection Class Adapter
 * 
 * 
 */
public class MethodCalloutAdapter extends ClassVisitor implements Opcodes
{
  /**
   * Dotted form of the class name, e.g. com/x/Dao becomes com.x.Dao, and the prefix of every
   * fqname built in visitMethod.
   */
  private String class_name;
  private String fqname = "";
  /**
   * Slash-separated internal name exactly as passed to visit.
   */
  private String className;
  private int sqlId;
  /**
   * Return-type code of the most recently constructed MethodProcessor; it is a single field on the
   * adapter, so each new processor overwrites the previous value, and it holds an RTYPE_ constant
   * or 5 for void.
   */
  private int methRetType = 0;
  /**
   * Every return type that fits one int slot (Z, C, B, S, I) shares code 1, long, float and double
   * each get their own code, and object and array returns share 0.
   */
  private static final int RTYPE_OBJECT = 0;
  private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
  private static final int RTYPE_LONG = 2;
  private static final int RTYPE_FLOAT = 3;
  private static final int RTYPE_DOUBLE = 4;

  /**
   * api is passed to ASM's ClassVisitor, and cv becomes the downstream visitor that receives every
   * forwarded event.
   */
  protected MethodCalloutAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);
  }
  
  /**
   * The header is forwarded with the same arguments before the names are stored.
   */
  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) 
  {
    cv.visit(version, access, name, signature, superName, interfaces);
    this.className = name;
    
    class_name = name.replace('/', '.');
  }
  
  /**
   * The downstream method visitor is always obtained first, so a method that is not selected
   * reaches the output unchanged by this adapter, and a selected one gets the processor layered on
   * top of it.
   */
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    MethodVisitor methodVisitor;
    methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
    fqname = class_name + "." + name + ""+ desc;
    // This is a substring test on the whole fqname, so the owning class is never checked:
    // com.a.Stmt.execute()Z matches through "execute()Z", and so does a method named reexecute
    // with the same descriptor.
    if (fqname.contains("createStatement()Ljava/sql/Statement;") || 
        fqname.contains("createStatement(II)Ljava/sql/Statement;") || 
        fqname.contains("createStatement(III)Ljava/sql/Statement;") || 
        fqname.contains("prepareStatement(Ljava/lang/String;)Ljava/sql/PreparedStatement;") || 
        fqname.contains("prepareStatement(Ljava/lang/String;I)Ljava/sql/PreparedStatement;") || 
        fqname.contains("prepareStatement(Ljava/lang/String;II)Ljava/sql/PreparedStatement;") || 
        fqname.contains("prepareStatement(Ljava/lang/String;III)Ljava/sql/PreparedStatement;") || 
        fqname.contains("prepareStatement(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;") || 
        fqname.contains("prepareStatement(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;") || 
        fqname.contains("prepareCall(Ljava/lang/String;)Ljava/sql/CallableStatement;") || 
        fqname.contains("prepareCall(Ljava/lang/String;II)Ljava/sql/CallableStatement;") ||
        fqname.contains("executeQuery()Ljava/sql/ResultSet;") || 
        fqname.contains("executeUpdate()I") || 
        fqname.contains("execute()Z") || 
        fqname.contains("executeBatch()[I") || 
        fqname.contains("addBatch(Ljava/lang/String;)V") || 
        fqname.contains("setInt(II)V") || 
        fqname.contains("setString(ILjava/lang/String;)V") || 
        fqname.contains("setDate(ILjava/sql/Date;)V") || 
        fqname.contains("setLong(IJ)V") || 
        fqname.contains("setFloat(IF)V") || 
        fqname.contains("setBoolean(IZ)V") || 
        fqname.contains("setTimestamp(ILjava/sql/Timestamp;)V") || 
        fqname.contains("executeQuery(Ljava/lang/String;)Ljava/sql/ResultSet;") || 
        fqname.contains("execute(Ljava/lang/String;)Z") || 
        fqname.contains("execute(Ljava/lang/String;I)Z") || 
        fqname.contains("execute(Ljava/lang/String;[I)Z") || 
        fqname.contains("execute(Ljava/lang/String;[Ljava/lang/String;)Z") || 
        fqname.contains("executeUpdate(Ljava/lang/String;)I") || 
        fqname.contains("executeUpdate(Ljava/lang/String;I)I") || 
        fqname.contains("executeUpdate(Ljava/lang/String;[I)I") || 
        fqname.contains("executeUpdate(Ljava/lang/String;[Ljava/lang/String;)I") ||
        fqname.contains("onResponse(Lokhttp3/Call;Lokhttp3/Response;)V") ||
        fqname.contains("onFailure(Lokhttp3/Call;Ljava/io/IOException;)V")) 
    {
      // Registration happens before wrapping and uses the same fqname string that the processor
      // receives.
      NDInstrumentManager.addMethodInCurrentInstrMap(fqname);
      // The processor wraps the downstream visitor, so every event it forwards still reaches the
      // rest of the chain.
      methodVisitor = new MethodProcessor(fqname, name, access, desc, methodVisitor);
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJDBCConnectionAdapter.java | visitMethod | fqname is " + fqname);
    }
    return methodVisitor;
  }

  /**
   * 
   * The Method Processor class which in turn is a LocalVariablesSorter.
   */
  private class MethodProcessor extends LocalVariablesSorter
  {
    private String fq_method_name, method_name, returnType;


    /**
     * access and desc go to LocalVariablesSorter, which uses them to find where the argument slots
     * end; the return type is classified at once, so methRetType describes this method from
     * construction onward.
     */
    public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv)
    {
      super(Opcodes.ASM7, access, desc, mv);

      this.fq_method_name = fqmname;
      setReturnTypeMethod(desc);
    }

    /**
     * Set return type of method
     * @param desc 
     */
    private void setReturnTypeMethod(String desc)
    {
      // Object is the default before parsing, so a descriptor whose lookup throws is treated as
      // returning an object.
      methRetType = RTYPE_OBJECT;
      int rTypeStartIdx;
      char firstChar;
      try
      {
        // The return descriptor begins right after ')': for (Ljava/lang/String;I)Z the index lands
        // on 'Z' and gives code 1, and for (IJ)V it lands on 'V', which falls to the default.
        rTypeStartIdx = desc.indexOf(')') + 1;

        firstChar = desc.charAt(rTypeStartIdx);
        switch (firstChar)
        {
          case 'Z':
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;

          case 'C':
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;

          case 'B':
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;

          case 'S':
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;

          case 'I':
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

          case 'L':
          case '[':
            methRetType = RTYPE_OBJECT;
            break;

          // Any other character, which in a valid descriptor can only be 'V', yields 5, a
          // no-return code outside the RTYPE_ constants.
          default://V
            methRetType = 5;   //no return
        }
      }
      catch (Exception e)
      {
        // The failure is swallowed and its stack printed only when NDHelper.logLevel is above 5,
        // so a bad descriptor never stops the visit.
        if (NDHelper.logLevel > 5) e.printStackTrace();
      }
    }

    /**
     * This function will call in the begining of a method.
     */
    @Override
    public void visitCode()
    {
      // This override only delegates; it inserts nothing at method entry.
      super.visitCode();
    }

    @Override
    public void visitInsn(int opcode)
    {
        super.visitInsn(opcode);
    }

    /**
     * After finishing of a method this call back will be called
     */
    @Override
    public void visitEnd()
    {
      // The method is ended directly on the wrapped visitor mv.
      mv.visitEnd();
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals)
    {
      // The declared sizes are raised by 8 stack slots and 2 locals: maxStack 3 and maxLocals 4
      // are forwarded as 11 and 6.
      super.visitMaxs(maxStack + 8, maxLocals + 2);
    }

  }

}
