/*
 * Rewrites the bytecode of methods flagged as Play framework entry points, using ASM, so that each
 * one calls NDSys/NDSysEx tracking hooks on entry, before each return or throw, and from a
 * catch-all handler. visit records the dotted class name, and visitMethod builds a
 * "class.method+descriptor" key, asks NDClassTypeConfig for flags, and wraps the downstream method
 * visitor in MethodProcessor or MethodAsyncProcessor. Per-method state (fqname, ndAgentFlags,
 * index and the local-slot numbers) lives in outer fields that are overwritten on each visitMethod
 * call and read later from the processors' callbacks. That sharing relies on each method's code
 * being visited in full before the next visitMethod call. The injected entry code reads the
 * current request's headers, HTTP method, query string and URI, and its shape depends on
 * NDSysEx.play_version at transform time and on a version check made at run time.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Every class-level event is forwarded unchanged to the next visitor cv, and only visitMethod
 * substitutes a wrapping visitor, so classes with no flagged methods pass through untouched.
 */
public class PlayAdapter extends ClassVisitor {

   /**
    * Internal class name with '/' turned into '.', e.g. "a/b/C" becomes "a.b.C". It is the prefix
    * of fqname and is compared against "java.util.concurrent.CompletableFuture" by the async
    * processor.
    */
   private String class_name;                                            
   /**
    * Read once when the adapter is built. It is pushed as an LDC constant to name the first
    * request header the injected entry code looks up.
    */
   private String headerName = NDHelper.headerName;
   /**
    * Key of the method currently being visited, e.g.
    * "a.b.C.index(Lplay/mvc/Http$Request;)Lplay/mvc/Result;". MethodAsyncProcessor reads this
    * outer field directly, so its value is only valid for the method whose visitMethod call came
    * last.
    */
   private String fqname = "";
   private String methodName = "";
   /**
    * Local-variable slot of a Play Request parameter, as reported by
    * NDSysEx.checkPlayMethodHasRequestParam. Only values above 0 are used as a slot to load from,
    * and the field is left over from the previous method until it is recomputed.
    */
   private int index = -1;
   /**
    * Slot numbers handed out by newLocal in a processor's visitCode. They are outer fields so
    * helper methods such as setCookieInResponseObjectForPlay can emit loads and stores to the same
    * slots, and the cookie slots are only allocated by MethodProcessor.
    */
   int cookieObj;
   int cookieStr;
   int playReqObj;
   int playResObj;
   
   /**
    * Flags for the method most recently passed to visitMethod. Both processors test playEntryPoint
    * again in visitCode and visitMaxs, so a different value here would change what gets injected.
    */
   private NDClassTypeConfig.NDAgentFlags ndAgentFlags;

   /**
    * Return-kind codes derived from the descriptor's return character. They select which
    * default-value return is emitted after the catch-all handler, and void and unknown kinds are
    * given the code 5, which matches none of them and falls to a plain RETURN.
    */
   private static final int RTYPE_OBJECT = 0;
   private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
   private static final int RTYPE_LONG = 2;
   private static final int RTYPE_FLOAT = 3;
   private static final int RTYPE_DOUBLE = 4;
    
   /**
    * api is passed to ClassVisitor, and cv is the visitor that receives the rewritten class.
    */
   public PlayAdapter(int api, ClassVisitor cv)
   {
      super(api, cv);
   }                                        
   
   @Override
   public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
   {
     // The call is forwarded before the name is recorded, so downstream visitors see the class
     // header exactly as read.
     cv.visit(version, access, name, signature, superName, interfaces);
     // Only the dotted form is kept, and it is needed before any visitMethod call because fqname
     // is built from it.
     class_name = name.replace('/', '.');
   }                                      
  
   @Override
   public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
   {
       // The downstream visitor is obtained first so a processor can wrap it. When the method is
       // not flagged, this same visitor is returned and the method is copied as is.
       MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
       // The descriptor is appended directly after the name, so overloads get distinct keys, e.g.
       // "a.b.C.run()V" and "a.b.C.run(I)V".
       fqname = class_name + "." + name + "" + desc;
       methodName = name;
      
       // Configuration is looked up by the full key, so a method whose descriptor differs from the
       // configured one gets different flags.
       ndAgentFlags = NDClassTypeConfig.isMethodEntry(fqname);
       if(ndAgentFlags.playEntryPoint)
       { 
          // A flagged method gets the synchronous processor only when PlayMethodEntryMap maps its
          // key to exactly "playEntryPoint". Any other mapped value, or no entry at all, selects
          // the async processor.
          if(NDClassTypeConfig.PlayMethodEntryMap.containsKey(fqname)
                   && "playEntryPoint".equals(NDClassTypeConfig.PlayMethodEntryMap.get(fqname)))
          {
            methodVisitor = new MethodProcessor(fqname, name, access, desc, methodVisitor);
          } 
           else
               methodVisitor = new MethodAsyncProcessor(fqname, name, access, desc, methodVisitor);         
       } 
       // Either the wrapping processor or the untouched downstream visitor. Everything the
       // processor emits through mv ends up in the visitor obtained from cv.
       return methodVisitor;
   }
  
   @Override
   public void visitEnd() 
   {
      // No extra members are added to the class, so the end event is only forwarded.
      cv.visitEnd();
   }    
   
   /**
    * Instruments one synchronous entry method. It extends LocalVariablesSorter so that locals
    * created with newLocal get slots that do not collide with the method's own locals, which the
    * sorter renumbers. Emission through mv writes to the next visitor directly, so injected
    * returns and throws are not seen by this class's visitInsn override.
    */
   private class MethodProcessor extends LocalVariablesSorter
   {                                     
        /**
         * lTryBlockStart is bound at the top of the code in visitCode, handler is bound in
         * addTryFinallyCode, and lCatchBlockEnd is the join point where the default return is
         * emitted.
         */
        private final Label lTryBlockStart = new Label();
        private final Label handler = new Label();
        private final Label lCatchBlockEnd = new Label();
        /**
         * Initialised while the object is being constructed, after the LocalVariablesSorter
         * constructor has run. This reserves the slot for the caught Throwable before visitCode
         * allocates its locals.
         */
        private int throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
        /**
         * Shadows the outer fqname, so this processor keeps the key it was created with even after
         * the outer field moves on to another method.
         */
        private String fqname = "";
        /**
         * Holds one of the RTYPE codes, or 5 for void and unrecognised kinds. It is fixed once by
         * the constructor and read by addReturnStatementInFinally.
         */
        private int methRetType = RTYPE_OBJECT;

	/**
	 * method_name is not stored. desc must be the same descriptor given to visitMethod, because
	 * LocalVariablesSorter sizes the argument slots from it and the return kind is parsed from it.
	 */
	public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) 
	{
                
		// The ASM API level is fixed at ASM7 here, whatever api value the outer adapter was built
		// with.
		super(Opcodes.ASM7, access, desc, mv);
		this.fqname = fqmname;
                // Must run before any code is visited, since the default return emitted in
                // visitMaxs depends on methRetType.
                setReturnTypeMethod(desc);
	} 
        
       /**
        * Maps the return type, found in the first character after ')' in the descriptor, to an
        * RTYPE code. Example: for "(Ljava/lang/String;)I" the ')' is at index 19, so the character
        * at index 20 is 'I' and the code is RTYPE_INT_CHAR_BYTE_SHORT_BOOL. For "()V" the
        * character is 'V', which hits the default case and gives 5.
        */
       private void setReturnTypeMethod(String desc) 
 	{      
	  /*	Description	Character
		byte B 
		char C 
		double D 
		float F 
		int I 
		long J 
		Ljava/lang/Object; L(fully-qualified-class); 
		short S 
		boolean Z 
		T (T identifies a type-variable) 
		[ (precedes type) 
           void  V
	*/
            methRetType = RTYPE_OBJECT;
	    // If the descriptor ends right at ')' or is empty, charAt throws. The exception is
	    // swallowed, and methRetType keeps the RTYPE_OBJECT set just above.
	    try 
	    {
			// With no ')' in the string, indexOf gives -1 and the index becomes 0, so the first
			// character is read instead.
			int rTypeStartIdx = desc.indexOf(')') + 1;
			char firstChar = desc.charAt(rTypeStartIdx);
			switch (firstChar) 
			{
				case 'B': //byte B
				   methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				   break;

				case 'C': //char C
				   methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				   break;

				case 'D': //double D
				   methRetType = RTYPE_DOUBLE;
				   break;

				case 'F': //float F
				   methRetType = RTYPE_FLOAT;
				   break;

				case 'I': //int I
				   methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				   break;

				case 'J': //long J
				   methRetType = RTYPE_LONG;
				   break;

				// Every class-typed return, whatever the class, shares one kind, so the handler
				// returns null for all of them.
				case 'L': //Ljava/lang/Object; L(fully-qualified-class); 				 
				   methRetType = RTYPE_OBJECT;
				   break;

				case 'S': //short S
				   methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				   break;

				case 'Z': //boolean Z 
				   methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				   break;
				   
				// An array return is a reference too, so the handler also returns null for it.
				case '[': //(precedes type) 
				   methRetType = RTYPE_OBJECT;
				   break;
				   
				// 'V': void

				default:  // void
				   // 5 equals no RTYPE constant, so the switch in addReturnStatementInFinally
				   // takes its default branch and emits a plain RETURN.
				   methRetType = 5; 
			}
		} 
		catch(Exception e) 
		{
		}
  	}
        
	/**
	 * Emits the entry instrumentation at the very start of the method body. super.visitCode comes
	 * first so the code starts before anything is injected, then the locals are allocated, then
	 * the try-range start is bound, then the hook calls are emitted.
	 */
	@Override
	public void visitCode() 
	{
        super.visitCode();
                
                // Slots for a String and a javax.servlet Cookie. In the shown code only
                // setCookieInResponseObjectForPlay uses cookieStr.
                cookieStr = newLocal(Type.getType("Ljava/lang/String;"));
                cookieObj = newLocal(Type.getType("Ljavax/servlet/http/Cookie;"));
                
                // The Request and Response slots are typed as Play classes, so the rewritten
                // method refers to those types.
                playReqObj = newLocal(Type.getType("Lplay/mvc/Http$Request;"));
                playResObj = newLocal(Type.getType("Lplay/mvc/Http$Response;"));
                // Temporary holding the header name returned by NDSys.getBTHeader until the same
                // request is asked for that header's value.
                int btHeaderName = newLocal(Type.getType("Ljava/lang/String;"));
                
                // Binding the start label before the injected entry code puts that code inside the
                // catch-all range added in visitMaxs, so failures in the hooks also reach the
                // handler.
                mv.visitLabel(lTryBlockStart);
                Label bodyStart = new Label();
                mv.visitLabel(bodyStart);
                
                if (ndAgentFlags.playEntryPoint)  // For play
                {
                        Label elseBranch = new Label();
                        Label endLabel = new Label();
                    // NDSysEx.play_version is read at transform time, so only one of the two
                    // shapes below is ever emitted into a given method. Values below 28 get the
                    // Http.Context-based code, while other values take the code that reads a
                    // Request parameter.
                    if (NDSysEx.play_version < 28) {
                        // Fetches the request from the thread's current Http.Context and keeps it
                        // in playReqObj, so every later read in this block uses the same object.
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "play/mvc/Http$Context", "current", "()Lplay/mvc/Http$Context;");
                        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Context", "request", "()Lplay/mvc/Http$Request;");
                        mv.visitVarInsn(Opcodes.ASTORE, playReqObj);
                        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                        // The check made at run time: IF_ICMPGE jumps to optionalBranch when
                        // playVersionCheck returns a value of 26 or more. Otherwise control falls
                        // through into the getHeader path, which works with plain Strings.
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "playVersionCheck", "(Ljava/lang/Object;)I");
                        //play.api.version
                        mv.visitIntInsn(Opcodes.BIPUSH, 26);
                        Label optionalBranch = new Label();
                        Label endLabel1 = new Label();
                        //If play.api.version is not > 2.5 then we go to IF section else we go to else section  
                        mv.visitJumpInsn(Opcodes.IF_ICMPGE, optionalBranch);
                        // This path builds six String arguments in order on the operand stack: the
                        // headerName value, HTTP method, processed query string, URI,
                        // correlation-id header value and BT header value.
                        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                        //add NDConstReqHeader in the request header and request uri in the parameter
                        mv.visitLdcInsn(headerName);
                        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");
                        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
                        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
                        // Turns the query-string Map into the String argument that the hook
                        // expects.
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
                        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
                        //added correlation id header in request header and its object in parameter
                        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                        // The name of the correlation header is chosen by NDSys at run time, and
                        // the value of the header with that name is then read from the request.
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCorrelationIdHeader", "()Ljava/lang/String;");
                        // The correlation header's value is the fifth argument; the next three
                        // pushes are the inputs getBTHeader consumes.
                        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");
                        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
                        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
                        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
                        //added Bt header in request header and parameters
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getBTHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
                        // getBTHeader takes the method, processed query and URI and returns a
                        // header name. It is stored so the request can be asked for that header's
                        // value, while the first five arguments stay on the stack underneath.
                        mv.visitVarInsn(Opcodes.ASTORE, btHeaderName);
                        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                        mv.visitVarInsn(Opcodes.ALOAD, btHeaderName);
                        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");
                        //call this method when service method entry is of play framework
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceMethodEntryForPlay", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
                        // Skips the Optional-based path. Both paths end at the same point because
                        // endLabel1 and endLabel are bound back to back.
                        mv.visitJumpInsn(Opcodes.GOTO, endLabel1);
                        mv.visitLabel(optionalBranch);
                        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                        //add NDConstReqHeader in the request header and request uri in the parameter
                        mv.visitLdcInsn(headerName);
                        // Same argument order as the String path, but here header() returns
                        // java.util.Optional. The three Optional arguments match the
                        // initOnServiceMethodEntryForPlayOptional descriptor, and the others are
                        // Strings.
                        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
                        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
                        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
                        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
                        //added correlation id header in request header and its object in parameter
                        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCorrelationIdHeader", "()Ljava/lang/String;");
                        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
                        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
                        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
                        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
                        //added Bt header in request header and parameters
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getBTHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
                        // Same temporary slot as the other path. Only one path runs for any given
                        // call, so sharing the slot does no harm.
                        mv.visitVarInsn(Opcodes.ASTORE, btHeaderName);
                        mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                        mv.visitVarInsn(Opcodes.ALOAD, btHeaderName);
                        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
                        //call this method when service method entry is of play framework
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "initOnServiceMethodEntryForPlayOptional", "(Ljava/util/Optional;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/Optional;Ljava/util/Optional;)V");
                        // Both labels are bound at one address, so either GOTO lands directly
                        // after the entry code.
                        mv.visitJumpInsn(Opcodes.GOTO, endLabel);
                        mv.visitLabel(endLabel1);
                        mv.visitLabel(endLabel);
                    } else  {
                        mv.visitLabel(elseBranch);
                        // Decided at transform time from the key alone, so every call of the
                        // rewritten method uses the same choice of branch.
                        index = NDSysEx.checkPlayMethodHasRequestParam(fqname, "play/mvc/Http$Request");
                        if(NDSys.getBCITrace() > 0)
                            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayAdaptor | checkPlayMethodHasRequestParam | index : "+index);
                        // Slot 0 is never used as the request source, even when the method has a
                        // Request parameter there, and any non-positive index takes the generic
                        // path below.
                        if(index > 0)
                        {
                            if(NDSys.getBCITrace() > 0)
                                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayAdaptor | 343 2.8 | index : "+index);
                            // Loads the Request straight from the method's own parameter slot and
                            // then emits the same six-argument Optional sequence as above, with no
                            // Http.Context lookup.
                            mv.visitVarInsn(Opcodes.ALOAD, index);
                            //add NDConstReqHeader in the request header and request uri in the parameter
                            mv.visitLdcInsn(headerName);
                            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
                            mv.visitVarInsn(Opcodes.ALOAD, index);
                            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
                            mv.visitVarInsn(Opcodes.ALOAD, index);
                            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
                            mv.visitVarInsn(Opcodes.ALOAD, index);
                            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
                            //added correlation id header in request header and its object in parameter
                            mv.visitVarInsn(Opcodes.ALOAD, index);
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCorrelationIdHeader", "()Ljava/lang/String;");
                            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
                            mv.visitVarInsn(Opcodes.ALOAD, index);
                            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
                            mv.visitVarInsn(Opcodes.ALOAD, index);
                            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
                            mv.visitVarInsn(Opcodes.ALOAD, index);
                            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
                            //added Bt header in request header and parameters
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getBTHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
                            mv.visitVarInsn(Opcodes.ASTORE, btHeaderName);
                            mv.visitVarInsn(Opcodes.ALOAD, index);
                            mv.visitVarInsn(Opcodes.ALOAD, btHeaderName);
                            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
                            //call this method when service method entry is of play framework
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "initOnServiceMethodEntryForPlayOptional", "(Ljava/util/Optional;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/Optional;Ljava/util/Optional;)V");
                        }
                        else {
                            if(NDSys.getBCITrace() > 0)
                                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayAdaptor | 388 2.8 | index : "+index);
                            // Without a Request to read, only the method key is passed, as an LDC
                            // constant baked in at transform time.
                            mv.visitLdcInsn(fqname);
                            //call this method on entry directly
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnGenericEntryMethod", "(Ljava/lang/String;)V");
                        }
                    }
                } 
	}

	/**
	 * Injects exit hooks before every return opcode (IRETURN through RETURN, covering all six
	 * typed returns) and before every ATHROW in the original body. The original instruction is
	 * forwarded last, so the hooks run just before control leaves the method.
	 */
	@Override
	public void visitInsn(int opcode) 
	{
          if ((opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN)||(opcode == Opcodes.ATHROW))
          {
                    // The first call takes no arguments, so the returned value or thrown exception
                    // stays untouched on top of the stack.
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetServiceMethodDepthForPlay", "()V");
                    // DUP copies the value about to be returned or thrown, so
                    // dumpHttpResponseForPlay2_6 consumes the copy and the original is still there
                    // for the return or throw that follows.
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpResponseForPlay2_6", "(Ljava/lang/Object;)V");
                    // Runs after the response dump, so the dump sees the transaction state before
                    // it is reset.
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "()V");
          } 
          // Passing the opcode through super keeps LocalVariablesSorter's handling in the chain.
          super.visitInsn(opcode);
	}

        /**
         * Appends the catch-all handler and a default return at the end of the method. The leading
         * GOTO sends any fall-through from the body over the handler, and the handler stores the
         * Throwable, resets state and passes the method id and the Throwable to resetTrxId.
         * Control then falls into lCatchBlockEnd, so the exception is not rethrown here and the
         * method returns the default value for its kind.
         */
        private void addTryFinallyCode(MethodVisitor mv) 
	{
                mv.visitJumpInsn(Opcodes.GOTO, lCatchBlockEnd);
                mv.visitLabel(handler);
                // The handler starts with just the caught Throwable on the stack, and this store
                // saves it into the slot reserved when the processor was constructed.
                mv.visitVarInsn(Opcodes.ASTORE, throwableObj);
                if (ndAgentFlags.playEntryPoint) {
                }

                Label handlerBodyStart = new Label();
                mv.visitLabel(handlerBodyStart);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetServiceMethodDepthForPlay", "()V");
                // The method id is computed at transform time from this processor's own fqname and
                // loaded as a constant, as the int argument of resetTrxId.
                mv.visitLdcInsn(NDHelper.getMethodId(fqname));
                mv.visitVarInsn(Opcodes.ALOAD, throwableObj); 
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "(ILjava/lang/Throwable;)V");
                mv.visitLabel(lCatchBlockEnd);
                 
                Label returnLabel = new Label();
                mv.visitLabel(returnLabel);
                // The handler path and the fall-through path share this single return, and its
                // opcode must match the method's return type or the class will fail verification.
                addReturnStatementInFinally(mv);
	}       
        
        /**
         * Emits a zero or null of the method's return kind followed by the matching return.
         * Example: for a descriptor ending in "J" the code is RTYPE_LONG, so LCONST_0 then LRETURN
         * are emitted and the method returns 0L.
         */
        private void addReturnStatementInFinally(MethodVisitor mv) 
	{
            switch (methRetType) {
                    case RTYPE_OBJECT:
                        mv.visitInsn(Opcodes.ACONST_NULL);
                        mv.visitInsn(Opcodes.ARETURN);
                        break;
                    case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:
                        mv.visitInsn(Opcodes.ICONST_0);
                        mv.visitInsn(Opcodes.IRETURN);
                        break;
                    case RTYPE_LONG:
                        mv.visitInsn(Opcodes.LCONST_0);
                        mv.visitInsn(Opcodes.LRETURN);
                        break;
                    case RTYPE_FLOAT:
                        mv.visitInsn(Opcodes.FCONST_0);
                        mv.visitInsn(Opcodes.FRETURN);
                        break;
                    case RTYPE_DOUBLE:
                        mv.visitInsn(Opcodes.DCONST_0);
                        mv.visitInsn(Opcodes.DRETURN);
                        break;
                    // Reached for code 5 (void or unrecognised descriptor), and emits a RETURN
                    // with no value.
                    default:
						mv.visitInsn(Opcodes.RETURN);
                }
	}	 
            
	  /**
	   * When play_version is below 28 at transform time, emits code that stores
	   * Http.Context.current().response() in playResObj and passes its header Map to
	   * NDHttpCapture.dumpHttpResponseInUnhandledExcCaseForPlay. For other versions it emits
	   * nothing.
	   */
	  private void captureResponseObjectForPlay() 
	{
          Label handlerBodyStart = new Label();
          if(NDSysEx.play_version<28){
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "play/mvc/Http$Context", "current", "()Lplay/mvc/Http$Context;");
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Context", "response", "()Lplay/mvc/Http$Response;");
                mv.visitVarInsn(Opcodes.ASTORE, playResObj);
                mv.visitVarInsn(Opcodes.ALOAD, playResObj);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Response", "getHeaders", "()Ljava/util/Map;");
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpResponseInUnhandledExcCaseForPlay", "(Ljava/util/Map;)V");
          }
	}
         
         /**
          * Emits code that re-reads the request into playReqObj, gets a cookie value from
          * NDSys.getCookieValueForUnHandledException into cookieStr, and sets it on the current
          * response under the name from NDSys.getFPHeaderName. The cookieStr and playResObj slots
          * it uses are allocated only in MethodProcessor's visitCode, so it depends on that having
          * run first.
          */
         private void setCookieInResponseObjectForPlay() 
	{
           
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "play/mvc/Http$Context", "current", "()Lplay/mvc/Http$Context;");
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Context", "request", "()Lplay/mvc/Http$Request;");
                mv.visitVarInsn(Opcodes.ASTORE, playReqObj);
                mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
                
                Label beforeCookieRead = new Label();
                mv.visitLabel(beforeCookieRead);
                // The value is stored in a local and loaded again after the response is fetched,
                // because setCookie needs the response beneath the name and value on the stack.
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys","getCookieValueForUnHandledException", "()Ljava/lang/String;");
                mv.visitVarInsn(Opcodes.ASTORE, cookieStr);
                
                Label afterCookieRead = new Label();
                mv.visitLabel(afterCookieRead);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "play/mvc/Http$Context", "current", "()Lplay/mvc/Http$Context;");
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Context", "response", "()Lplay/mvc/Http$Response;");
                mv.visitVarInsn(Opcodes.ASTORE, playResObj);
                mv.visitVarInsn(Opcodes.ALOAD, playResObj);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys","getFPHeaderName", "()Ljava/lang/String;");
                mv.visitVarInsn(Opcodes.ALOAD, cookieStr);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Response", "setCookie", "(Ljava/lang/String;Ljava/lang/String;)V");
                
	}
	/**
	 * visitMaxs comes after the last instruction of the body, so the handler code emitted here is
	 * appended after all the original code. The try-catch entry uses a null type, which catches
	 * every Throwable. The range runs from lTryBlockStart to handler, so the handler itself is
	 * outside it.
	 */
	@Override
	public void visitMaxs(int maxStack, int maxLocals) 
	{
          if (ndAgentFlags.playEntryPoint) 
          {
             // wrap the whole method body in a catch-all handler
             super.visitTryCatchBlock(lTryBlockStart, handler, handler, null);
             // Must be emitted before super.visitMaxs, since no instructions may be added after
             // the maximums are reported.
             addTryFinallyCode(mv);
          }
          // Adds fixed padding of 24 stack entries and 6 locals to the original maximums to cover
          // the injected code, whether or not anything was injected.
          super.visitMaxs( maxStack + 24, maxLocals + 6 );		
	}                              
  }
  
  /**
   * Variant for flagged methods not mapped to "playEntryPoint". It differs from MethodProcessor in
   * four ways: it calls NDSysEx.callInitMethod after the entry hook, skips entry code inside
   * CompletableFuture, adds exit hooks only for methods returning CompletionStage, and reads the
   * outer fqname instead of keeping its own.
   */
  private class MethodAsyncProcessor extends LocalVariablesSorter
   {                                     
        private final Label lTryBlockStart = new Label();
        private final Label handler = new Label();
        private final Label lCatchBlockEnd = new Label();
        /**
         * Reserved at construction, as in MethodProcessor, so the handler's slot precedes the
         * locals allocated in visitCode.
         */
        private int throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
        private int methRetType =  RTYPE_OBJECT;

	/**
	 * fqmname is only logged. Everything else that needs the key reads the outer fqname field,
	 * which holds the same value while this method is being visited.
	 */
	public MethodAsyncProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) 
	{
                
		super(Opcodes.ASM7, access, desc, mv);
		// Unlike the other trace calls in this file, this log line is not gated on
		// NDSys.getBCITrace() being above 0, so it runs for every method this processor wraps.
		NDListener.logBCITrace(Server.TestRunIDValue,"","","fqmname PlayAsyncAdaptor : "+fqmname);
                setReturnTypeMethod(desc);
	} 
        
       /**
        * Same descriptor-to-code mapping as MethodProcessor's copy, e.g. "(I)D" gives
        * RTYPE_DOUBLE. It sets this processor's own methRetType.
        */
       private void setReturnTypeMethod(String desc) 
 	{      
	  /*	Description	Character
		byte B 
		char C 
		double D 
		float F 
		int I 
		long J 
		Ljava/lang/Object; L(fully-qualified-class); 
		short S 
		boolean Z 
		T (T identifies a type-variable) 
		[ (precedes type) 
           void  V
	*/
            methRetType = RTYPE_OBJECT;
	    try 
	    {
			int rTypeStartIdx = desc.indexOf(')') + 1;
			char firstChar = desc.charAt(rTypeStartIdx);
			switch (firstChar) 
			{
				case 'B': //byte B
				   methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				   break;

				case 'C': //char C
				   methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				   break;

				case 'D': //double D
				   methRetType = RTYPE_DOUBLE;
				   break;

				case 'F': //float F
				   methRetType = RTYPE_FLOAT;
				   break;

				case 'I': //int I
				   methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				   break;

				case 'J': //long J
				   methRetType = RTYPE_LONG;
				   break;

				case 'L': //Ljava/lang/Object; L(fully-qualified-class); 				 
				   methRetType = RTYPE_OBJECT;
				   break;

				case 'S': //short S
				   methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				   break;

				case 'Z': //boolean Z 
				   methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				   break;
				   
				case '[': //(precedes type) 
				   methRetType = RTYPE_OBJECT;
				   break;
				   
				// 'V': void

				default:  // void
				   // As in the other processor, 5 matches no constant, so the finally code emits a
				   // plain RETURN.
				   methRetType = 5; 
			}
		} 
		catch(Exception e) 
		{
		}
  	}
        
	@Override
	public void visitCode() 
	{
            // Unlike MethodProcessor, no cookie locals are allocated here, so the async processor
            // only uses the Request, Response and header-name slots.
            super.visitCode();
            
            playReqObj = newLocal(Type.getType("Lplay/mvc/Http$Request;"));
            playResObj = newLocal(Type.getType("Lplay/mvc/Http$Response;"));
            int btHeaderName = newLocal(Type.getType("Ljava/lang/String;"));
            
            // Bound before the injected entry code so that code falls inside the catch-all range
            // registered in visitMaxs.
            mv.visitLabel(lTryBlockStart);
            Label bodyStart = new Label();
            mv.visitLabel(bodyStart);
                
                // Methods of java.util.concurrent.CompletableFuture itself get no entry code even
                // when flagged, although the try range and the handler from visitMaxs are still
                // added.
                if(ndAgentFlags.playEntryPoint && !class_name.equals("java.util.concurrent.CompletableFuture")){
                            Label elseBranch = new Label();
                            Label endLabel = new Label();
                // Read at transform time, so each rewritten method contains only one of the two
                // shapes below.
                if(NDSysEx.play_version<28){
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "play/mvc/Http$Context", "current", "()Lplay/mvc/Http$Context;");
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Context", "request", "()Lplay/mvc/Http$Request;");
                    mv.visitVarInsn(Opcodes.ASTORE, playReqObj);
                    mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                    // playVersionCheck runs each time the method is called; a result of 26 or more
                    // jumps to the Optional path, and anything lower uses the String path.
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "playVersionCheck", "(Ljava/lang/Object;)I");
                    //play.api.version
                    mv.visitIntInsn(Opcodes.BIPUSH, 26);
                    Label optionalBranch = new Label();
                    Label endLabel1 = new Label();
                    //If play.api.version is not > 2.5 then we go to IF section else we go to else section  
                    mv.visitJumpInsn(Opcodes.IF_ICMPGE, optionalBranch);
                    // Pushes the same six String arguments, in the same order, as the synchronous
                    // processor's String path.
                    mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                    //add NDConstReqHeader in the request header and request uri in the parameter
                    mv.visitLdcInsn(headerName);
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");
                    mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
                    mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
                    mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
                    //added correlation id header in request header and its object in parameter
                    mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCorrelationIdHeader", "()Ljava/lang/String;");
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");
                    mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
                    mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
                    mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
                    //added Bt header in request header and parameters
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getBTHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
                    // Keeps the header name returned by getBTHeader while the five values already
                    // built stay on the stack.
                    mv.visitVarInsn(Opcodes.ASTORE, btHeaderName);
                    mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                    mv.visitVarInsn(Opcodes.ALOAD, btHeaderName);
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");
                    //call this method when service method entry is of play framework
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceMethodEntryForPlay", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
                    // Emitted right after the entry hook in every branch that has a request to
                    // read. The generic fallback below does not call it.
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "callInitMethod", "()V");
                    mv.visitJumpInsn(Opcodes.GOTO, endLabel1);
                    mv.visitLabel(optionalBranch);
                    mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                    //add NDConstReqHeader in the request header and request uri in the parameter
                    mv.visitLdcInsn(headerName);
                    // The Optional path reads headers through header(), which returns Optional, to
                    // match the initOnServiceMethodEntryForPlayOptional descriptor.
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
                    mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
                    mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
                    mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
                    //added correlation id header in request header and its object in parameter
                    mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCorrelationIdHeader", "()Ljava/lang/String;");
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
                    mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
                    mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
                    mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
                    //added Bt header in request header and parameters
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getBTHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
                    mv.visitVarInsn(Opcodes.ASTORE, btHeaderName);
                    mv.visitVarInsn(Opcodes.ALOAD, playReqObj);
                    mv.visitVarInsn(Opcodes.ALOAD, btHeaderName);
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
                    //call this method when service method entry is of play framework
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "initOnServiceMethodEntryForPlayOptional", "(Ljava/util/Optional;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/Optional;Ljava/util/Optional;)V");
                    // Called after the Optional entry hook as well, so both run-time paths end
                    // with the same initialisation call.
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "callInitMethod", "()V");
                    // Both labels are bound at one address, so either branch continues right after
                    // the entry code.
                    mv.visitJumpInsn(Opcodes.GOTO, endLabel);
                    mv.visitLabel(endLabel1);
                    mv.visitLabel(endLabel);
                }
                else{ 
                        mv.visitLabel(elseBranch);
                        // Uses the outer fqname, which is still this method's key because its code
                        // is being visited before the next visitMethod call.
                        index = NDSysEx.checkPlayMethodHasRequestParam(fqname, "play/mvc/Http$Request");
                        if(NDSys.getBCITrace() > 0)
                            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayAsyncAdaptor | checkPlayMethodHasRequestParam | index : "+index);
                        // Only a positive slot is loaded as the Request. Zero or a negative result
                        // sends the method to the generic entry hook.
                        if(index > 0)
                        {
                            if(NDSys.getBCITrace() > 0)
                                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayAsyncAdaptor | 290 2.8 | index : "+index);
                            // The request comes from the method's own parameter slot; parameter
                            // slots are not renumbered by LocalVariablesSorter.
                            mv.visitVarInsn(Opcodes.ALOAD, index);
                            //add NDConstReqHeader in the request header and request uri in the parameter
                            mv.visitLdcInsn(headerName);
                            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
                            mv.visitVarInsn(Opcodes.ALOAD, index);
                            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
                            mv.visitVarInsn(Opcodes.ALOAD, index);
                            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
                            mv.visitVarInsn(Opcodes.ALOAD, index);
                            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
                            //added correlation id header in request header and its object in parameter
                            mv.visitVarInsn(Opcodes.ALOAD, index);
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCorrelationIdHeader", "()Ljava/lang/String;");
                            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
                            mv.visitVarInsn(Opcodes.ALOAD, index);
                            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
                            mv.visitVarInsn(Opcodes.ALOAD, index);
                            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
                            mv.visitVarInsn(Opcodes.ALOAD, index);
                            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
                            //added Bt header in request header and parameters
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getBTHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
                            mv.visitVarInsn(Opcodes.ASTORE, btHeaderName);
                            mv.visitVarInsn(Opcodes.ALOAD, index);
                            mv.visitVarInsn(Opcodes.ALOAD, btHeaderName);
                            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
                            //call this method when service method entry is of play framework
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "initOnServiceMethodEntryForPlayOptional", "(Ljava/util/Optional;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/Optional;Ljava/util/Optional;)V");
                            // As in the other branches, the init call follows the entry hook,
                            // which has already consumed all six arguments.
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "callInitMethod", "()V");
                        }
                        else {
                            if(NDSys.getBCITrace() > 0)
                                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "PlayAsyncAdaptor | 329 2.8 | index : "+index);
                            // The key is baked in as a constant, so the hook receives the same
                            // string on every call.
                            mv.visitLdcInsn(fqname);
                            //call this method on entry directly
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnGenericEntryMethod", "(Ljava/lang/String;)V");
                        }
                    }
            }
	}

	/**
	 * Before each return or throw, but only in methods whose key contains
	 * ")Ljava/util/concurrent/CompletionStage;", i.e. methods declared to return CompletionStage,
	 * the top-of-stack value is handed to two NDSysEx calls. A method declared to return
	 * CompletableFuture has a different descriptor and is not matched.
	 */
	@Override
	public void visitInsn(int opcode) 
	{
          // The test is a substring match on the outer fqname, so it depends on that field still
          // holding this method's key.
          if (((opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN)||(opcode == Opcodes.ATHROW))
                  && fqname.contains(")Ljava/util/concurrent/CompletionStage;"))
          {
                // Each DUP gives one call its own copy of the returned CompletionStage or thrown
                // value, and the original stays on the stack for the ARETURN or ATHROW that
                // follows.
                mv.visitInsn(Opcodes.DUP);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "setTransactionContextWebFlux", "(Ljava/lang/Object;)V");
                mv.visitInsn(Opcodes.DUP);
                // The int argument of setTransactionType is fixed at 1 here.
                mv.visitIntInsn(Opcodes.BIPUSH, 1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "setTransactionType", "(Ljava/lang/Object;I)V"); 
          } 
          // The original opcode is forwarded after the hooks, so they run just before the method
          // exits.
          super.visitInsn(opcode);
	}

        /**
         * Same handler layout as MethodProcessor's: skip over the handler, store the Throwable,
         * reset, report it with the method id, then fall into the default return. Here the method
         * id comes from the outer fqname.
         */
        private void addTryFinallyCode(MethodVisitor mv) 
	{
                mv.visitJumpInsn(Opcodes.GOTO, lCatchBlockEnd);
                mv.visitLabel(handler);
                mv.visitVarInsn(Opcodes.ASTORE, throwableObj);

                Label handlerBodyStart = new Label();
                mv.visitLabel(handlerBodyStart);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetServiceMethodDepthForPlay", "()V");
                // Computed at transform time, so the key must still belong to the method being
                // rewritten when visitMaxs runs.
                mv.visitLdcInsn(NDHelper.getMethodId(fqname));
                mv.visitVarInsn(Opcodes.ALOAD, throwableObj); 
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "(ILjava/lang/Throwable;)V");
                mv.visitLabel(lCatchBlockEnd);
                 
                Label returnLabel = new Label();
                mv.visitLabel(returnLabel);
                // Both the fall-through path and the handler path end in this single default-value
                // return.
                addReturnStatementInFinally(mv);
	}       
        
        /**
         * Emits the zero or null of the method's kind and the matching return. Example:
         * RTYPE_FLOAT gives FCONST_0 then FRETURN, i.e. 0.0f.
         */
        private void addReturnStatementInFinally(MethodVisitor mv) 
	{
            switch (methRetType) {
                    case RTYPE_OBJECT:
                        mv.visitInsn(Opcodes.ACONST_NULL);
                        mv.visitInsn(Opcodes.ARETURN);
                        break;
                    case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:
                        mv.visitInsn(Opcodes.ICONST_0);
                        mv.visitInsn(Opcodes.IRETURN);
                        break;
                    case RTYPE_LONG:
                        mv.visitInsn(Opcodes.LCONST_0);
                        mv.visitInsn(Opcodes.LRETURN);
                        break;
                    case RTYPE_FLOAT:
                        mv.visitInsn(Opcodes.FCONST_0);
                        mv.visitInsn(Opcodes.FRETURN);
                        break;
                    case RTYPE_DOUBLE:
                        mv.visitInsn(Opcodes.DCONST_0);
                        mv.visitInsn(Opcodes.DRETURN);
                        break;
                    default:
                        mv.visitInsn(Opcodes.RETURN);
                }
	}	  
	/**
	 * Emits the Http.Context response lookup and header dump unconditionally, with none of the
	 * play_version check used by the synchronous variant.
	 */
	private void captureResponseObjectForPlay() 
	{
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "play/mvc/Http$Context", "current", "()Lplay/mvc/Http$Context;");
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Context", "response", "()Lplay/mvc/Http$Response;");
            mv.visitVarInsn(Opcodes.ASTORE, playResObj);
            mv.visitVarInsn(Opcodes.ALOAD, playResObj);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Response", "getHeaders", "()Ljava/util/Map;");
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpResponseInUnhandledExcCaseForPlay", "(Ljava/util/Map;)V");
         }
          
	/**
	 * Registers the catch-all range covering the whole body and the injected entry code, then
	 * appends the handler and the default return after all original instructions.
	 */
	@Override
	public void visitMaxs(int maxStack, int maxLocals) 
	{
          if (ndAgentFlags.playEntryPoint) 
          {
             // wrap the whole method body in a catch-all handler
             super.visitTryCatchBlock(lTryBlockStart, handler, handler, null);
             // Must come before super.visitMaxs, which ends the method's code.
             addTryFinallyCode(mv);
          }
          // Uses the same fixed padding of 24 stack entries and 6 locals as the synchronous
          // processor.
          super.visitMaxs( maxStack + 24, maxLocals + 6 );		
	}                              
        
   }
     
}
