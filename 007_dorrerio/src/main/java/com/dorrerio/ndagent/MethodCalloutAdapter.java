/*
 * Wraps a class visitor so that each method whose name and descriptor contain one of a fixed set
 * of JDBC connection and statement signatures, or one of two okhttp3 callback signatures, is
 * registered with the instrumentation manager and routed through a MethodProcessor. visit must run
 * first, because it records the dotted class name that visitMethod puts in front of each method's
 * name and descriptor to build the string it matches against. MethodProcessor passes instructions
 * through as they are. It raises the declared stack and local limits, and it writes the method's
 * return kind into the adapter's shared methRetType field.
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

public class MethodCalloutAdapter extends ClassVisitor implements Opcodes
{
  /**
   * fqname holds the dotted class name, method name and descriptor of the method visited last, and
   * each visitMethod call overwrites it.
   */
  private String class_name, fqname;
  private String className;
  private int sqlId;
  
  /**
   * These are return-kind codes set by setReturnTypeMethod; the value 5, which has no named
   * constant, marks a void return or an unrecognised descriptor character.
   */
  private int methRetType = 0;
  private final static int RTYPE_OBJECT = 0;
  private final static int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
  private final static int RTYPE_LONG = 2;
  private final static int RTYPE_FLOAT = 3;
  private final static int RTYPE_DOUBLE = 4;
  
  protected MethodCalloutAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);
    fqname = "";
  }
  
  public void visit(int version, 
                    int access, 
                    String name, 
                    String signature,
                    String superName, 
                    String[] interfaces)
  {
    cv.visit(version, access, name, signature, superName, interfaces);
    className = name;        
    // Only the slash form is replaced, so for example com/x/Conn becomes com.x.Conn.
    class_name = name.replace('/','.');
  }
  
  public MethodVisitor visitMethod(int access, 
                                   String name, 
                                   String desc, 
                                   String signature, 
                                   String[] exceptions) 
  {
    // The delegate's visitor is always obtained first, so an unmatched method is copied through
    // unchanged and a matched one is wrapped around it.
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);

    // For example, method execute with descriptor (Ljava/lang/String;)Z in class com.x.Stmt gives
    // com.x.Stmt.execute(Ljava/lang/String;)Z.
    fqname = (class_name + "." + name + "" + desc);

    // Matching uses contains rather than equality, so a method is picked up in any class whose
    // full name includes one of these name-and-descriptor tails.
    if (fqname.contains("createStatement()Ljava/sql/Statement;")//jdbc
        || fqname.contains("createStatement(II)Ljava/sql/Statement;")
        || fqname.contains("createStatement(III)Ljava/sql/Statement;")
        || fqname.contains("prepareStatement(Ljava/lang/String;)Ljava/sql/PreparedStatement;")
        || fqname.contains("prepareStatement(Ljava/lang/String;I)Ljava/sql/PreparedStatement;")
        || fqname.contains("prepareStatement(Ljava/lang/String;II)Ljava/sql/PreparedStatement;")
        || fqname.contains("prepareStatement(Ljava/lang/String;III)Ljava/sql/PreparedStatement;")
        || fqname.contains("prepareStatement(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;")
        || fqname.contains("prepareStatement(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;")
        || fqname.contains("prepareCall(Ljava/lang/String;)Ljava/sql/CallableStatement;")
        || fqname.contains("prepareCall(Ljava/lang/String;II)Ljava/sql/CallableStatement;")
        || fqname.contains("executeQuery()Ljava/sql/ResultSet;")//JDBCStatement
        || fqname.contains("executeUpdate()I")
        || fqname.contains("execute()Z")
        || fqname.contains("executeBatch()[I")
        || fqname.contains("executeQuery(Ljava/lang/String;)Ljava/sql/ResultSet;")
        || fqname.contains("execute(Ljava/lang/String;)Z")
        || fqname.contains("execute(Ljava/lang/String;I)Z")         
        || fqname.contains("execute(Ljava/lang/String;[I)Z")
        || fqname.contains("execute(Ljava/lang/String;[Ljava/lang/String;)Z")
        || fqname.contains("executeUpdate(Ljava/lang/String;)I")
        || fqname.contains("executeUpdate(Ljava/lang/String;I)I")
        || fqname.contains("executeUpdate(Ljava/lang/String;[I)I")
        || fqname.contains("executeUpdate(Ljava/lang/String;[Ljava/lang/String;)I")
        || fqname.contains("onResponse(Lokhttp3/Call;Lokhttp3/Response;)V")
        || fqname.contains("onFailure(Lokhttp3/Call;Ljava/io/IOException;)V")
        )
    {        
      // The full name goes into the manager's current map before the wrapper is installed.
      NDInstrumentManager.addMethodInCurrentInstrMap(fqname);
      methodVisitor = new MethodProcessor(fqname, name, access, desc, methodVisitor);      

      NDListener.logBCITrace(Server.TestRunIDValue, "", "" ,"NDJDBCConnectionAdapter.java | visitMethod | fqname is "+fqname);
    }

    return methodVisitor;
  }  
 
  private class MethodProcessor extends LocalVariablesSorter
  {
    private String fq_method_name;
    
    private String method_name;
    private String returnType;
    
    public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv)
    {
      // The ASM7 api level; it must not be lower than the api features the
      // wrapped visitor uses.
      super(ASM7, access, desc, mv);
      
      fq_method_name = fqmname;
      
      setReturnTypeMethod(desc);
    }

    private void setReturnTypeMethod(String desc) 
    {
      methRetType = RTYPE_OBJECT;
      try
      {      
        int rTypeStartIdx = desc.indexOf(')') + 1;
        char firstChar = desc.charAt(rTypeStartIdx);
        
        switch (firstChar)
        {
          case 'V':
            methRetType = 5;
            break;  
          case '[':
          case 'L':
            methRetType = RTYPE_OBJECT;// java.lang.Object
            break;
          case 'I':
          case 'Z':
          case 'C':
          case 'B':
          case 'S': // INT, CHAR, BYTE, SHORT, BOOLEAN
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;
          case 'J': // LONG
            methRetType = RTYPE_LONG;
            break;
          case 'F': // FLOAT
            methRetType = RTYPE_FLOAT;
            break;
          case 'D': // DOUBLE
            methRetType = RTYPE_DOUBLE;
            break;
          default: 
            methRetType = 5;
            break;
        }       
      }        
      catch (Exception e)
      {
        // The stack trace is printed only above log level 5; the exception is swallowed either
        // way.
        if (NDHelper.logLevel > 5)
          e.printStackTrace();   
      }
    }// setReturnTypeMethod
    
    public void visitCode(){    
      super.visitCode();
    }      
    
    public void visitInsn(int opcode) {
        super.visitInsn(opcode);
    }
    
    public void visitEnd()
    {
      // This calls the wrapped visitor directly, without going through the superclass's visitEnd.
      mv.visitEnd();
    }
    
    @Override
    public void visitMaxs(int maxStack, int maxLocals) 
    {
      // It adds 8 stack slots and 2 locals to what the method declared, so a declared 3 and 4
      // become 11 and 6.
      super.visitMaxs(maxStack + 8, maxLocals + 2);
    }
  }
}
