/*
 * Rewrites the bytecode of classes as ASM visits them, adding calls into monitoring helpers to
 * prepared-statement methods that are picked out by method name and descriptor. visitMethod builds
 * a key from the dotted class name, the method name and the descriptor. When that key contains one
 * of the listed patterns, it wraps the downstream method visitor in MethodProcessor. For the four
 * execute methods, the processor injects an entry hook that records start times, the query and the
 * connection, and an exit hook that runs on every return and on any throw. For setter methods it
 * passes the parameter index and value to a dump helper, and for addBatch(String) it saves the
 * query text. The outer fields are shared by all processors, and visitMethod overwrites fqname on
 * each call.
 */
package com.dorrerio.ndagent.jdbc;

import com.dorrerio.ndagent.TryCatchLocalAdapter;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

/**
 * Passes every class event on to the next visitor and replaces only the method visitors of matched
 * methods, so all other bytecode reaches the output unchanged.
 */
public class NDJDBCPreparedStatementAdapter extends ClassVisitor implements Opcodes{
  /**
   * Dotted form of the internal class name, for example com/x/Stmt becomes com.x.Stmt; it is the
   * prefix of fqname.
   */
  private String class_name;
  /**
   * Key of the latest visitMethod call, such as com.x.Stmt.setInt(II)V. MethodProcessor reads it
   * in its executeBatch tests, so those tests depend on ASM's ClassReader delivering each method's
   * body before the next visitMethod call.
   */
  private String fqname = "";
  /**
   * Internal slash-separated class name, as it is given to visit.
   */
  private String className;
  /**
   * Holds a local-variable slot index from newLocal, not a time; the generated code stores the
   * getStartTime result in that slot.
   */
  private int startTime;
  /**
   * Slot index of the local that receives System.nanoTime() at method entry.
   */
  private int startTimeInNano;
  private int sqlId;
  private int backendId;
  /**
   * Return-type category written by setReturnTypeMethod; because it is an outer field, each new
   * MethodProcessor overwrites it.
   */
  private int methRetType = RTYPE_OBJECT;

  /**
   * The categories follow the JVM's return opcode families: the int-like types share one, while
   * long, float, double and references each have their own.
   */
  private static final int RTYPE_OBJECT = 0;
  private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
  private static final int RTYPE_LONG = 2;
  private static final int RTYPE_FLOAT = 3;
  private static final int RTYPE_DOUBLE = 4;

  public NDJDBCPreparedStatementAdapter(int api, ClassVisitor cv) {
    super(api, cv);
  }

  @Override
  public void visit(int version, int access, String name, String signature,
      String superName, String[] interfaces) {
    // Forwarding first keeps the class header ahead of any method the downstream visitor will
    // receive.
    cv.visit(version, access, name, signature, superName, interfaces);
    class_name = name.replace('/', '.');
    className = name;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) 
  {
    // The downstream visitor is obtained for every method, so unmatched methods are copied exactly
    // as they are.
    MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
    // There is no separator between name and descriptor, so each pattern below is the method name
    // followed directly by its descriptor.
    fqname = class_name + "." + name + "" + desc;
    // The match is by substring on the whole key and the class is never checked, so a method with
    // this name and descriptor in any class is wrapped.
    if (fqname.contains("executeQuery()Ljava/sql/ResultSet;") || 
        fqname.contains("executeUpdate()I") ||
        fqname.contains("execute()Z") ||
        fqname.contains("executeBatch()[I") ||
        fqname.contains("addBatch(Ljava/lang/String;)V") ||
        fqname.contains("setInt(II)V")||
        fqname.contains("setLong(IJ)V")||
        fqname.contains("setFloat(IF)V")||
        fqname.contains("setDouble(ID)V")||
        fqname.contains("setByte(IB)V")||
        fqname.contains("setBoolean(IZ)V")||
        fqname.contains("setShort(IS)V")||
        fqname.contains("setString(ILjava/lang/String;)V")||
        fqname.contains("setNString(ILjava/lang/String;)V")||
        fqname.contains("setTimestamp(ILjava/sql/Timestamp;)V")||
        fqname.contains("setTimestamp(ILjava/sql/Timestamp;Ljava/util/Calendar;)V")||
        fqname.contains("setDate(ILjava/sql/Date;)V")||
        fqname.contains("setDate(ILjava/sql/Date;Ljava/util/Calendar;)V")||
        fqname.contains("setObject(ILjava/lang/Object;)V")||
        fqname.contains("setObject(ILjava/lang/Object;I)V")||
        fqname.contains("setObject(ILjava/lang/Object;II)V")||
        fqname.contains("setObject(ILjava/lang/Object;Ljava/sql/SQLType;)V")||
        fqname.contains("setObject(ILjava/lang/Object;Ljava/sql/SQLType;I)V")||
        fqname.contains("setBigDecimal(ILjava/math/BigDecimal;)V")||
        fqname.contains("setNull(II)V")||
        fqname.contains("setNull(IILjava/lang/String;)V")||
        fqname.contains("setCharacterStream(ILjava/io/Reader;)V")||
        fqname.contains("setCharacterStream(ILjava/io/Reader;I)V")||
        fqname.contains("setCharacterStream(ILjava/io/Reader;J)V")||
        fqname.contains("setArray(ILjava/sql/Array;)V")||
        fqname.contains("setAsciiStream(ILjava/io/InputStream;)V")||
        fqname.contains("setAsciiStream(ILjava/io/InputStream;I)V")||
        fqname.contains("setAsciiStream(ILjava/io/InputStream;J)V")||
        fqname.contains("setBinaryStream(ILjava/io/InputStream;)V")||
        fqname.contains("setBinaryStream(ILjava/io/InputStream;I)V")||
        fqname.contains("setBinaryStream(ILjava/io/InputStream;J)V")||
        fqname.contains("setBlob(ILjava/sql/Blob;)V")||
        fqname.contains("setBlob(ILjava/io/InputStream;)V")||
        fqname.contains("setBlob(ILjava/io/InputStream;J)V")||
        fqname.contains("setBytes(I[B)V")||
        fqname.contains("setClob(ILjava/sql/Clob;)V")||
        fqname.contains("setClob(ILjava/io/Reader;)V")||
        fqname.contains("setClob(ILjava/io/Reader;J)V")||
        fqname.contains("setNCharacterStream(ILjava/io/Reader;)V")||
        fqname.contains("setNCharacterStream(ILjava/io/Reader;J)V")||
        fqname.contains("setNClob(ILjava/sql/NClob;)V")||
        fqname.contains("setNClob(ILjava/io/Reader;)V")||
        fqname.contains("setNClob(ILjava/io/Reader;J)V")||
        fqname.contains("setRef(ILjava/sql/Ref;)V")||
        fqname.contains("setRowId(ILjava/sql/RowId;)V")||
        fqname.contains("setSQLXML(ILjava/sql/SQLXML;)V")||
        fqname.contains("setTime(ILjava/sql/Time;)V")||
        fqname.contains("setTime(ILjava/sql/Time;Ljava/util/Calendar;)V")||
        fqname.contains("setUnicodeStream(ILjava/io/InputStream;I)V")||
        fqname.contains("setURL(ILjava/net/URL;)V")
        )
    {
      // Writes each wrapped method to the trace log, tagged with the current test run ID value.
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJDBCPreparedStatementAdapter | visitMethod | FQM for entry point : " + fqname);
      // The processor sits between the reader and the downstream visitor, so the code it emits
      // lands in the output method.
      mv = new MethodProcessor(fqname, name, access, desc, mv); 
    }
    return mv;
  }        

  @Override
  public void visitEnd() {
    cv.visitEnd();
  }

  /**
   * Rewrites one matched method: visitCode injects entry code, visitInsn adds an exit hook before
   * each return, and visitMaxs closes a catch-all handler. All three choose what to do with the
   * same name tests.
   */
  private class MethodProcessor extends TryCatchLocalAdapter
  {
    private String fq_method_name;
    private String method_name;
    /**
     * bodyStart is placed after the injected entry code, so the handler built in visitMaxs covers
     * only the original body.
     */
    private final Label bodyStart = new Label();
    private final Label bodyEnd = new Label();
    /**
     * Target of the Throwable handler emitted in visitMaxs.
     */
    private final Label handler = new Label();

    public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
      // Uses ASM7 whatever api level the outer visitor was given.
      super(Opcodes.ASM7, access, method_name, desc, mv);
      // Runs once for each wrapped method and overwrites the shared methRetType.
      setReturnTypeMethod(desc);
      this.method_name = method_name;
      this.fq_method_name =fqmname;
    }

    /**
     * Sorts the return type by the first character after ')'. For ()Ljava/sql/ResultSet; the ')'
     * is at index 1, so the character at index 2 is 'L' and the result is RTYPE_OBJECT. For (II)V
     * the character at index 4 is 'V', which falls to the default and gives 5.
     */
    private void setReturnTypeMethod(String desc) {
      // Reset first so that a failed parse leaves the object category rather than the value from
      // the previous method.
      methRetType = RTYPE_OBJECT;

      try {
        // If there is no ')', indexOf gives -1, so the index becomes 0 and the first character of
        // the descriptor is read instead.
        int rTypeStartIdx = desc.indexOf(')') + 1;
        // A descriptor that ends at ')' makes charAt throw, and the catch below keeps
        // RTYPE_OBJECT.
        char firstChar = desc.charAt(rTypeStartIdx);

        switch(firstChar) {
          case 'I':  //int;
          case 'C':  //char;
          case 'B':  //byte;
          case 'S':  //short;
          case 'Z':  //boolean
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;

          case 'J':  //long
            methRetType = RTYPE_LONG;
            break;

          case 'F':  //float
            methRetType = RTYPE_FLOAT;
            break;

          case 'D':  //double
            methRetType = RTYPE_DOUBLE;
            break;

          case 'L':  //Object
          case '[':  //Array
            methRetType = RTYPE_OBJECT;
            break;

          default:  //void
            // 5 lies outside the named constants; only 'V' or a character not listed above reaches
            // this case.
            methRetType = 5;
            break;
        }
      }catch(Exception e) {
        // Stack traces are printed only above log level 5; at lower levels parse errors pass
        // silently.
        if(NDHelper.logLevel > 5)
          e.printStackTrace();
      }

    }

    @Override
    public void visitCode() {
      super.visitCode();
      // Order matters: the adapter's try block is opened before all injected entry code and its
      // catch block is added after it, and bodyStart follows both.
      super.addTryBlockOnMethodEntry(mv);
      // Entry hook for the execute family. The executeBatch test reads the outer fqname rather
      // than this processor's own name.
      if(fq_method_name.contains("executeQuery()Ljava/sql/ResultSet;") ||
          fq_method_name.contains("executeUpdate()I") ||
          fq_method_name.contains("execute()Z") || 
          fqname.contains("executeBatch()[I") 
          )
      {
        // Each value is stored to a fresh local and then loaded straight back, so the entry call
        // receives the same start values that remain in the locals.
        startTime = newLocal(Type.LONG_TYPE);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");
        mv.visitVarInsn(LSTORE, startTime);

        // Marks (1) to (4) are the four arguments of dumpPreparedDBCallOutRecordForEntry, in
        // order: start time, nano time, query text and connection.
        mv.visitVarInsn(LLOAD, startTime); // (1)
        startTimeInNano = newLocal(Type.LONG_TYPE);
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
        mv.visitVarInsn(LSTORE, startTimeInNano);

        mv.visitVarInsn(LLOAD, startTimeInNano); // (2)
        mv.visitVarInsn(ALOAD,0); // (3)
        // Looks up query text by the receiver object; saveQueryInMap in the addBatch branch below
        // is given the same receiver.
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getQueryFromMap", "(Ljava/lang/Object;)Ljava/lang/String;");

        mv.visitVarInsn(ALOAD,0); // (4)
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getConnectionObject", "(Ljava/lang/Object;)Ljava/lang/Object;");

        // Consumes all four values, so the operand stack is empty again before the original body
        // starts.
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForEntry", "(JJLjava/lang/String;Ljava/lang/Object;)V");
      }


      // At most one branch of this chain fires. Local 1 is the parameter index, local 2 is the
      // value, and local 0 is the statement itself, which every dump call takes as its last
      // argument.
      if(fq_method_name.contains("setString(ILjava/lang/String;)V") ||
          fq_method_name.contains("setNString(ILjava/lang/String;)V"))
      {
        // call NDSys.dumpStringSQLParameter(index, value, obj);
        mv.visitVarInsn(ILOAD,1);                 
        mv.visitVarInsn(ALOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpStringSQLParameter", "(ILjava/lang/String;Ljava/lang/Object;)V");
      }
      else if (fq_method_name.contains("setInt(II)V"))
      {
        // call NDSys.dumpIntegerSQLParameter(index, value, obj);
        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(ILOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpIntegerSQLParameter", "(IILjava/lang/Object;)V");
      }
      else if (fq_method_name.contains("setLong(IJ)V"))
      {
        // call NDSys.dumpLongSQLParameter(index, value, obj);
        mv.visitVarInsn(ILOAD, 1);                 
        // The long value fills slots 2 and 3, and LLOAD 2 reads both of them.
        mv.visitVarInsn(LLOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpLongSQLParameter", "(IJLjava/lang/Object;)V");
      }
      else if (fq_method_name.contains("setFloat(IF)V"))
      {
        // call NDSys.dumpFloatSQLParameter(index, value, obj);
        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(FLOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpFloatSQLParameter", "(IFLjava/lang/Object;)V");
      }
      else if (fq_method_name.contains("setBoolean(IZ)V"))
      {
        // call NDSys.dumpBooleanSQLParameter(index, value, obj);
        mv.visitVarInsn(ILOAD, 1);                 
        // Booleans are kept as ints in local slots, so ILOAD reads the Z argument.
        mv.visitVarInsn(ILOAD, 2);
        mv.visitVarInsn(ALOAD,0);   
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpBooleanSQLParameter", "(IZLjava/lang/Object;)V");
      }
      else if (fq_method_name.contains("setDate(ILjava/sql/Date;)V") || 
          fq_method_name.contains("setDate(ILjava/sql/Date;Ljava/util/Calendar;)V")) 
      {
        // The Calendar overload's third argument is not passed on; both overloads report only the
        // index and the date.
        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(ALOAD, 2);    
        mv.visitVarInsn(ALOAD,0);    
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpDateSQLParameter", "(ILjava/sql/Date;Ljava/lang/Object;)V");
      }
      else if (fq_method_name.contains("setTimestamp(ILjava/sql/Timestamp;)V") || 
          fq_method_name.contains("setTimestamp(ILjava/sql/Timestamp;Ljava/util/Calendar;)V"))
      {
        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(ALOAD, 2);
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpTimeStampSQLParameter", "(ILjava/sql/Timestamp;Ljava/lang/Object;)V");
      }
      else if (fq_method_name.contains("setDouble(ID)V"))
      {
        // call NDSys.dumpDoubleSQLParameter(index, value, obj);
        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(DLOAD, 2);   
        // The double is boxed here because the helper's descriptor takes java/lang/Double rather
        // than a primitive.
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;");
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpDoubleSQLParameter", "(ILjava/lang/Double;Ljava/lang/Object;)V");
      }
      else if(fq_method_name.contains("setByte(IB)V")) {
        mv.visitVarInsn(ILOAD, 1);                 
        // Bytes sit widened to int in locals, so they are read with ILOAD.
        mv.visitVarInsn(ILOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpByteSQLParameter", "(IBLjava/lang/Object;)V");
      }
      else if(fq_method_name.contains("setBytes(I[B)V")) {
        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(ALOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpBytesSQLParameter", "(I[BLjava/lang/Object;)V");
      }
      else if(fq_method_name.contains("setObject(ILjava/lang/Object;)V")
          || fq_method_name.contains("setObject(ILjava/lang/Object;I)V") 
          || fq_method_name.contains("setObject(ILjava/lang/Object;II)V")
          || fq_method_name.contains("setObject(ILjava/lang/Object;Ljava/sql/SQLType;)V")
          || fq_method_name.contains("setObject(ILjava/lang/Object;Ljava/sql/SQLType;I)V")) 
      {
        // All five setObject overloads share this call, and their extra type or scale arguments
        // are dropped.
        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(ALOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpObjectSQLParameter", "(ILjava/lang/Object;Ljava/lang/Object;)V");
      }
      else if(fq_method_name.contains("setBigDecimal(ILjava/math/BigDecimal;)V")) {
        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(ALOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpBigDecimalSQLParameter", "(ILjava/math/BigDecimal;Ljava/lang/Object;)V");
      }
      else if(fq_method_name.contains("setNull(II)V") 
          || fq_method_name.contains("setNull(IILjava/lang/String;)V")
          ) 
      {
        mv.visitVarInsn(ILOAD, 1);                 
        // Here local 2 is the SQL type code, passed in the value position; the type-name string of
        // the three-argument overload is not passed.
        mv.visitVarInsn(ILOAD, 2);
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpSqlNullParameter", "(IILjava/lang/Object;)V");
      }
      else if(fq_method_name.contains("setCharacterStream(ILjava/io/Reader;)V") ||
          fq_method_name.contains("setCharacterStream(ILjava/io/Reader;I)V") ||
          fq_method_name.contains("setCharacterStream(ILjava/io/Reader;J)V") ||
          fq_method_name.contains("setNCharacterStream(ILjava/io/Reader;)V") ||
          fq_method_name.contains("setNCharacterStream(ILjava/io/Reader;J)V") ||
          fq_method_name.contains("setClob(ILjava/io/Reader;)V") ||
          fq_method_name.contains("setClob(ILjava/io/Reader;J)V") ||
          fq_method_name.contains("setClob(ILjava/io/Reader;)V") ||
          fq_method_name.contains("setClob(ILjava/io/Reader;J)V") ||
          fq_method_name.contains("setNClob(ILjava/io/Reader;)V") ||
          fq_method_name.contains("setNClob(ILjava/io/Reader;J)V")
          )
      {
        // The Reader-based character-stream, Clob and NClob setters share one helper, and any
        // length argument is dropped.
        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(ALOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpSetCharacterStreamSQLParameter", "(ILjava/io/Reader;Ljava/lang/Object;)V");
      }
      else if(fq_method_name.contains("setArray(ILjava/sql/Array;)V"))
      {
        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(ALOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpSetArraySQLParameter", "(ILjava/sql/Array;Ljava/lang/Object;)V");
      }
      else if(fq_method_name.contains("setAsciiStream(ILjava/io/InputStream;)V") ||
          fq_method_name.contains("setAsciiStream(ILjava/io/InputStream;I)V") ||
          fq_method_name.contains("setAsciiStream(ILjava/io/InputStream;J)V") ||
          fq_method_name.contains("setBinaryStream(ILjava/io/InputStream;)V") ||
          fq_method_name.contains("setBinaryStream(ILjava/io/InputStream;I)V") ||
          fq_method_name.contains("setBinaryStream(ILjava/io/InputStream;J)V") ||
          fq_method_name.contains("setBlob(ILjava/io/InputStream;)V") ||
          fq_method_name.contains("setBlob(ILjava/io/InputStream;J)V") ||
          fq_method_name.contains("setUnicodeStream(ILjava/io/InputStream;I)V")
          )
      {
        // Every InputStream-based setter listed here, the Blob stream overloads included, goes to
        // the ASCII-stream helper.
        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(ALOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpSetAsciiStreamSQLParameter", "(ILjava/io/InputStream;Ljava/lang/Object;)V");
      }
      else if(fq_method_name.contains("setBlob(ILjava/sql/Blob;)V"))
      {
        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(ALOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpSetBlobSQLParameter", "(ILjava/sql/Blob;Ljava/lang/Object;)V");
      }
      else if(fq_method_name.contains("setClob(ILjava/sql/Clob;)V"))
      {
        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(ALOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpSetClobSQLParameter", "(ILjava/sql/Clob;Ljava/lang/Object;)V");
      }
      else if(fq_method_name.contains("setNClob(ILjava/sql/NClob;)V"))
      {
        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(ALOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpSetNClobSQLParameter", "(ILjava/sql/NClob;Ljava/lang/Object;)V");
      }
      else if(fq_method_name.contains("setRef(ILjava/sql/Ref;)V"))
      {
        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(ALOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpSetRefSQLParameter", "(ILjava/sql/Ref;Ljava/lang/Object;)V");
      }
      else if(fq_method_name.contains("setRowId(ILjava/sql/RowId;)V"))
      {

        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(ALOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpSetRowIdSQLParameter", "(ILjava/sql/RowId;Ljava/lang/Object;)V");
      }
      else if(fq_method_name.contains("setShort(IS)V"))
      {

        // The short arrives widened to int, is read with ILOAD, and is passed to a helper whose
        // descriptor declares S.
        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(ILOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpSetShortSQLParameter", "(ISLjava/lang/Object;)V");
      }
      else if(fq_method_name.contains("setSQLXML(ILjava/sql/SQLXML;)V"))
      {
        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(ALOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpSetSQLXMLSQLParameter", "(ILjava/sql/SQLXML;Ljava/lang/Object;)V");
      }
      else if(fq_method_name.contains("setTime(ILjava/sql/Time;)V") ||
          fq_method_name.contains("setTime(ILjava/sql/Time;Ljava/util/Calendar;)V")
          )
      {
        // Both setTime overloads pass only the index and the time value; the Calendar is not
        // passed.
        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(ALOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpSetTimeSQLParameter", "(ILjava/sql/Time;Ljava/lang/Object;)V");
      }
      else if(fq_method_name.contains("setURL(ILjava/net/URL;)V"))
      {
        mv.visitVarInsn(ILOAD, 1);                 
        mv.visitVarInsn(ALOAD, 2);   
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpSetURLSQLParameter", "(ILjava/net/URL;Ljava/lang/Object;)V");
      }

      // Separate from the setter chain above. It saves the SQL text of addBatch(String) against
      // the receiver, which comes first here, whereas the dump helpers take it last.
      if(fq_method_name.contains("addBatch(Ljava/lang/String;)V"))
      {
        //addBatch(String query)
        mv.visitVarInsn(ALOAD,0);                 
        mv.visitVarInsn(ALOAD, 1);   
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "saveQueryInMap", "(Ljava/lang/Object;Ljava/lang/String;)V");

      }

      // Closes the adapter's entry block before bodyStart, which keeps the injected code outside
      // the range of the body handler.
      super.addCatchBlockOnMethodEntry(mv);
      // Everything from this label to bodyEnd is the original method body.
      mv.visitLabel(bodyStart);
    }

    @Override
    public void visitInsn(int opcode) 
    {
      // Opcodes 172 to 177 are IRETURN through RETURN, so this catches every normal exit; a throw,
      // the method's own or a called method's, reaches the handler added in visitMaxs. The hook is
      // emitted before the original opcode, so it runs while any return value is still on the
      // operand stack. The hook takes only the receiver and returns void, so that value is left
      // untouched beneath it.
      if(opcode >= 172 && opcode <= 177) // any return
      {
        // Only the execute family gets an exit hook; setters and addBatch return without one.
        if(fq_method_name.contains("executeQuery()Ljava/sql/ResultSet;") ||
            fq_method_name.contains("executeUpdate()I") ||
            fq_method_name.contains("execute()Z") ||
            fqname.contains("executeBatch()[I")
            )
        {
          mv.visitVarInsn(ALOAD,0);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForExitWrapper", "(Ljava/lang/Object;)V");
        }
      }
      mv.visitInsn(opcode);
    }

    @Override
    public void visitEnd() {
      // Ends directly on the downstream visitor, bypassing the adapter's own visitEnd.
      mv.visitEnd();
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
      // The handler is emitted after the body's last instruction, so its try range spans the whole
      // original body.
      if(fq_method_name.contains("executeQuery()Ljava/sql/ResultSet;") ||
          fq_method_name.contains("executeUpdate()I") ||
          fq_method_name.contains("execute()Z") ||
          fqname.contains("executeBatch()[I")
          )
      {
        // Whatever the body throws also runs the exit hook, then is thrown on unchanged.
        mv.visitLabel(bodyEnd);
        // Catching Throwable covers errors as well as exceptions.
        mv.visitTryCatchBlock(bodyStart, bodyEnd, handler, "java/lang/Throwable");
        // On entry the handler's stack holds only the thrown value; loading this and calling the
        // void hook leaves that value on top for ATHROW.
        mv.visitLabel(handler);
        mv.visitVarInsn(ALOAD,0);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForExitWrapper", "(Ljava/lang/Object;)V");
        mv.visitInsn(ATHROW);
      }
      // Adds eight stack slots of headroom. The deepest injected sequence is the execute entry
      // hook, which holds two longs and two references, or six slots, at once.
      super.visitMaxs(maxStack + 8, maxLocals + 2);
    }
  }
}
