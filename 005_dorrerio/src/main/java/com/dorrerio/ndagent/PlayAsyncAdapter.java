/*
 * Rewrites classes as they load, using ASM visitors, so that `CompletableFuture` completion
 * methods and Scala's `Promise$Transformation.run` call into the agent's transaction helpers.
 * `visit` adds two public fields to those two classes. `visitMethod` wraps matching methods in a
 * `MethodProcessor`. The processor emits entry calls at the start of the method body and exit
 * calls before each return or throw, and it can add a catch-all handler in `visitMaxs`. The outer
 * fields `fqname`, `methodName`, `ndAgentFlags` and `index` are overwritten on every `visitMethod`
 * and read later by the processor, so this depends on ASM visiting each method's whole body before
 * the next `visitMethod` call.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.FieldVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * One instance handles one class; per-method state lives in the outer fields and is replaced each
 * time a new method is visited.
 */
public class PlayAsyncAdapter extends ClassVisitor implements Opcodes
{

	/**
	 * Dotted form of the internal name, e.g. `java/util/concurrent/CompletableFuture` becomes
	 * `java.util.concurrent.CompletableFuture`; compared against the two target classes in `visit`
	 * and `visitCode`.
	 */
	private String class_name;
	/**
	 * Copied from `NDHelper` once, when the adapter is built; later changes to
	 * `NDHelper.headerName` do not reach an existing adapter.
	 */
	private String headerName = NDHelper.headerName;
	/**
	 * Holds class, method name and descriptor joined together, for example
	 * `java.util.concurrent.CompletableFuture.complete(Ljava/lang/Object;)Z`, which the processor
	 * matches with `contains`.
	 */
	private String fqname = "";
	private String methodName = "";
	/**
	 * Local slots allocated in each processor's `visitCode`; both fields are shared by every
	 * processor of this adapter and hold the most recent method's slots.
	 */
	int playReqObj;
	int playResObj;
	/**
	 * Slot of a request parameter, as reported by `checkPlayMethodHasRequestParam`; `-1` until the
	 * newer-Play branch sets it.
	 */
	private int index = -1;
	/**
	 * Flags for the method currently being visited; `visitCode` and `visitMaxs` read them, so they
	 * must already be set for that method.
	 */
	private NDClassTypeConfig.NDAgentFlags ndAgentFlags;

	public PlayAsyncAdapter(int api, ClassVisitor cv)
	{
		super(api, cv);
	}

	/**
	 * This method will initialize the variable class_name and add the transaction fields
	 * to CompletableFuture and Promise$Transformation.
	 */
	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
	{
		// Forwarded first because ASM requires the class header before any `visitField` call.
		cv.visit(version, access, name, signature, superName, interfaces);
		class_name = name.replace('/', '.');
		// Only these two classes get the extra fields; the comparison ignores letter case.
		if(class_name.equalsIgnoreCase("java.util.concurrent.CompletableFuture") || class_name.equalsIgnoreCase("scala.concurrent.impl.Promise$Transformation")) 
		{
			// Added with no initial value, so every instance of the patched class starts with both
			// fields `null`.
			FieldVisitor fv = cv.visitField(ACC_PUBLIC, "cavTransactionContext", "Ljava/lang/Object;", null, null);
			if(fv != null)
				fv.visitEnd();
			FieldVisitor fieldV = cv.visitField(ACC_PUBLIC, "cavTransactionType", "Ljava/lang/Integer;", null, null);
			if(fieldV != null)
				fieldV.visitEnd();
		}
	}


	/**
	 * This method will create a MethodVisitor and wrap it with a MethodProcessor for the instrumented methods
	 */
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) 
	{
		// Delegating first means every method is copied through unchanged unless it is wrapped
		// below.
		MethodVisitor mv2 = cv.visitMethod(access, name, desc, signature, exceptions);

		// The empty string has no effect; the name and descriptor are joined directly, as in
		// `...CompletableFuture.completeValue(Ljava/lang/Object;)Z`.
		fqname = class_name + "." + name + "" + desc;
		methodName = name;

		// Looked up for every method, including those that are not wrapped.
		ndAgentFlags = NDClassTypeConfig.isMethodEntry(fqname);
		// `complete(` includes the parenthesis, so it matches only `complete` and not
		// `completeAsync`. `completeExceptionally` and `Transformation.run` are matched with any
		// descriptor.
		if (fqname.contains("java.util.concurrent.CompletableFuture.complete(") || fqname.contains("java.util.concurrent.CompletableFuture.completeExceptionally") ||
				fqname.contains("java.util.concurrent.CompletableFuture.completeValue(Ljava/lang/Object;)Z") ||
				fqname.contains("java.util.concurrent.CompletableFuture.completedFuture(Ljava/lang/Object;)Ljava/util/concurrent/CompletableFuture;") ||
				fqname.contains("scala.concurrent.impl.Promise$Transformation.run"))	
				{
          mv2 = new MethodProcessor(fqname, name, access, desc, mv2);
        }

		return mv2;
	}

	/**
	 * This method will call visitEnd() of ClassVisitor
	 */
	@Override
	public void visitEnd() 
	{
		cv.visitEnd();
	}

	/*
	 * This class is used to generate instrumentation code in the method
	 */
	private class MethodProcessor extends LocalVariablesSorter 
	{
		/**
		 * `lTryBlockStart` is placed in `visitCode`; `handler` and `lCatchBlockEnd` are placed
		 * only when `visitMaxs` adds the handler.
		 */
		private final Label lTryBlockStart = new Label();
		private final Label handler = new Label();
		private final Label lCatchBlockEnd = new Label();
		/**
		 * Runs after the superclass constructor, so `LocalVariablesSorter` is ready; a slot is
		 * taken for every wrapped method even when no handler is added.
		 */
		private int throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
		/**
		 * One of the `RTYPE` constants, or `5` for any other return type; it selects the
		 * default-value return used by the handler.
		 */
		private int methRetType = RTYPE_OBJECT;

		private static final int RTYPE_OBJECT = 0;
		private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
		private static final int RTYPE_LONG = 2;
		private static final int RTYPE_FLOAT = 3;
		private static final int RTYPE_DOUBLE = 4;

		public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv)
		{
			super(ASM7, access, desc, mv);
			// Classifies the return type once, from the descriptor, before any code is visited.
			setReturnTypeMethod(desc);
		}

		/**
		 * Reads the first character after `)`. For `(Ljava/lang/Object;)Z` that is `Z`, giving
		 * `RTYPE_INT_CHAR_BYTE_SHORT_BOOL`; for `()V` it is `V`, which falls to the default case.
		 * If the descriptor has no `)`, the index becomes 0 and reads `(`, also the default case.
		 * An empty descriptor throws, the exception is swallowed, and `RTYPE_OBJECT` stays.
		 */
		private void setReturnTypeMethod(String desc) {
			methRetType = RTYPE_OBJECT;

			try {
				int rTypeStartIdx = desc.indexOf(')') + 1;
				char firstChar = desc.charAt(rTypeStartIdx);

				switch (firstChar) 
				{
				case 'Z':
				case 'C':
				case 'B':
				case 'S':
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

				case '[': {
					methRetType = RTYPE_OBJECT;
					break;
				}
				case 'L': {
					methRetType = RTYPE_OBJECT;
					break;
				}
				default: {
					// `5` matches no `RTYPE` constant, so `addReturnStatementInFinally` takes its
					// default branch and emits a plain `RETURN`.
					methRetType = 5;
					break;
				}
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void visitCode() {
			// The superclass call comes first, so the injected code follows whatever it emits at
			// the start of the method body.
			super.visitCode();
			// `newLocal` returns slots for the output method, which is why the code below writes
			// them straight to `mv`, bypassing the sorter's remapping.
			playReqObj = newLocal(Type.getType("Lplay/mvc/Http$Request;"));
			playResObj = newLocal(Type.getType("Lplay/mvc/Http$Response;"));
			int btHeaderName = newLocal(Type.getType("Ljava/lang/String;"));
			// The protected range starts before every injected entry instruction, so the catch-all
			// added in `visitMaxs` also covers the entry calls.
			mv.visitLabel(lTryBlockStart);
			Label afterTryStart = new Label();
			mv.visitLabel(afterTryStart);

			//For enabling normal Entry Point of methods in PlayAsync
			if (ndAgentFlags.playEntryPoint && !class_name.equals("java.util.concurrent.CompletableFuture") && !class_name.equals("scala.concurrent.impl.Promise$Transformation"))
			{
				Label versionBranch = new Label();
				Label afterOldPlayBlock = new Label();
				Label endOldBranch = new Label();
				// `play_version` is read while the class is transformed, so only one of the two
				// branches below ends up in the bytecode.
				if (NDSysEx.play_version < 28) 
				{
					/*Play Request Header Capturing
	  					 * Http.Request req  = Http.Context.current().request();
	  	  				 * traceIdValue =  req.getHeader(headerName);
	  	  				 */
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, "play/mvc/Http$Context", "current",
							"()Lplay/mvc/Http$Context;");
					mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Context", "request",
							"()Lplay/mvc/Http$Request;");
					mv.visitVarInsn(ASTORE, playReqObj);
					mv.visitVarInsn(ALOAD, playReqObj);
					// Decided at run time: a result of 26 takes the `getHeader` (String) path; any
					// other value jumps to the `header` (Optional) path.
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "playVersionCheck", "(Ljava/lang/Object;)I");
					mv.visitIntInsn(BIPUSH, 26);
					Label noHeaderLabel = new Label();
					mv.visitJumpInsn(IF_ICMPNE, noHeaderLabel);
					mv.visitVarInsn(ALOAD, playReqObj);
					// Six values are pushed for `initOnServiceMethodEntryForPlay`, in this order:
					// the `headerName` header value, the HTTP method, the query string flattened
					// by `processPlayMap`, the URI, the correlation-id header value, and the value
					// of the header whose name `getBTHeader` derives.
					mv.visitLdcInsn(headerName);
					mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "getHeader",
							"(Ljava/lang/String;)Ljava/lang/String;");
					mv.visitVarInsn(ALOAD, playReqObj);
					mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
					mv.visitVarInsn(ALOAD, playReqObj);
					mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
					mv.visitVarInsn(ALOAD, playReqObj);
					mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");

					mv.visitVarInsn(ALOAD, playReqObj);
					// The header name is produced by a static call after the request is pushed, so
					// the stack holds request then name, as `getHeader` needs.
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCorrelationIdHeader", "()Ljava/lang/String;");
					mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");

					mv.visitVarInsn(ALOAD, playReqObj);
					mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
					mv.visitVarInsn(ALOAD, playReqObj);
					mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
					mv.visitVarInsn(ALOAD, playReqObj);
					mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
					// Derives a header name from the method, query string and URI. It is stored
					// because it is needed as an argument to `getHeader`, not as a value passed
					// directly.
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getBTHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
					mv.visitVarInsn(ASTORE, btHeaderName) ;

					mv.visitVarInsn(ALOAD, playReqObj);
					mv.visitVarInsn(ALOAD, btHeaderName);
					mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceMethodEntryForPlay", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "callInitMethod", "()V");
					// Skips the Optional path once the String-based entry call has run.
					mv.visitJumpInsn(GOTO, endOldBranch);
					// Same sequence as above, but it uses `header()`, which returns `Optional`;
					// arguments 1, 5 and 6 of the Optional entry method are therefore `Optional`
					// and the rest are `String`.
					mv.visitLabel(noHeaderLabel);
					mv.visitVarInsn(ALOAD, playReqObj);
					mv.visitLdcInsn(headerName);
					mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
					mv.visitVarInsn(ALOAD, playReqObj);
					mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
					mv.visitVarInsn(ALOAD, playReqObj);
					mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
					mv.visitVarInsn(ALOAD, playReqObj);
					mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");

					mv.visitVarInsn(ALOAD, playReqObj);
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCorrelationIdHeader", "()Ljava/lang/String;");
					mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");

					mv.visitVarInsn(ALOAD, playReqObj);
					mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
					mv.visitVarInsn(ALOAD, playReqObj);
					mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
					mv.visitVarInsn(ALOAD, playReqObj);
					mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getBTHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
					mv.visitVarInsn(ASTORE, btHeaderName);
					mv.visitVarInsn(ALOAD, playReqObj);
					mv.visitVarInsn(ALOAD, btHeaderName);
					mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "initOnServiceMethodEntryForPlayOptional", "(Ljava/util/Optional;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/Optional;Ljava/util/Optional;)V");
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "callInitMethod", "()V");
					mv.visitJumpInsn(GOTO, afterOldPlayBlock);
					mv.visitLabel(endOldBranch);
					mv.visitLabel(afterOldPlayBlock);
				}
				else{
					//New Version Adaptation
					mv.visitLabel(versionBranch);
					//This call will returns index of Parameter which Has request param in current method for example:,request, actorRef request index = 1
					index = NDSysEx.checkPlayMethodHasRequestParam(fqname, "play/mvc/Http$Request");

					if( NDSys.getBCITrace() > 0 )
						NDListener.logBCITrace(Server.TestRunIDValue,  "", "", "PlayAsyncAdaptor | checkPlayMethodHasRequestParam | index : " + index);

					//null = -1, not null > 0 
					if (index > 0) {
						if( NDSys.getBCITrace() > 0 )
							NDListener.logBCITrace(Server.TestRunIDValue , "" , "" , "PlayAsyncAdaptor | 290 2.8 | index : " + index);
						// Reads the caller-supplied request parameter directly. The push order
						// matches the older Optional path: header, method, query, URI, correlation
						// header, derived header.
						mv.visitVarInsn(Opcodes.ALOAD, index);
						mv.visitLdcInsn(headerName);
						mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
						mv.visitVarInsn(Opcodes.ALOAD, index);
						mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
						mv.visitVarInsn(Opcodes.ALOAD, index);
						mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
						mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
						mv.visitVarInsn(Opcodes.ALOAD, index);
						mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
						mv.visitVarInsn(Opcodes.ALOAD, index);
						mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCorrelationIdHeader", "()Ljava/lang/String;");
						mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
						mv.visitVarInsn(Opcodes.ALOAD, index);
						mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
						mv.visitVarInsn(Opcodes.ALOAD, index);
						mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
						mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
						mv.visitVarInsn(Opcodes.ALOAD, index);
						mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
						mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getBTHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
						mv.visitVarInsn(ASTORE, btHeaderName);
						mv.visitVarInsn(Opcodes.ALOAD, index);
						mv.visitVarInsn(ALOAD, btHeaderName);
						mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "header", "(Ljava/lang/String;)Ljava/util/Optional;");
						mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "initOnServiceMethodEntryForPlayOptional", "(Ljava/util/Optional;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/Optional;Ljava/util/Optional;)V");
						mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "callInitMethod", "()V");

					} else {
						if( NDSys.getBCITrace() > 0 )
							NDListener.logBCITrace(Server.TestRunIDValue , "" , "" , "PlayAsyncAdaptor | 329 2.8 | index : " + index);

						//No request parameter, so initialize a generic entry
						mv.visitLdcInsn(fqname);
						mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnGenericEntryMethod", "(Ljava/lang/String;)V");
					}

				}
			}
			// `CompletableFuture` entry: `clname` drops the method part, e.g.
			// `java.util.concurrent.CompletableFuture`. Only if `isSpecialEntryPointEnabled`
			// returns true at run time is slot 0 (the receiver in instance methods) handed to
			// `getAndSetTranxContext`.
			if( fqname.contains("java.util.concurrent.CompletableFuture.complete(") || fqname.contains("java.util.concurrent.CompletableFuture.completeExceptionally")||
					fqname.contains("java.util.concurrent.CompletableFuture.completeValue(Ljava/lang/Object;)Z") ||
					fqname.contains("java.util.concurrent.CompletableFuture.completedFuture(Ljava/lang/Object;)Ljava/util/concurrent/CompletableFuture;")){
				String clname = fqname.substring(0, fqname.lastIndexOf('.'));
				Label skipEntryLabel = new Label();
				mv.visitLdcInsn(clname);
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "isSpecialEntryPointEnabled", "(Ljava/lang/String;)Z");
				mv.visitJumpInsn(IFEQ, skipEntryLabel);
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getAndSetTranxContext", "(Ljava/lang/Object;)V");
				mv.visitLabel(skipEntryLabel);
			}

			// Same entry hook for `Transformation.run`, using
			// `scala.concurrent.impl.Promise$Transformation` as the class name.
			if (fqname.contains("scala.concurrent.impl.Promise$Transformation.run")) {
				String clname = fqname.substring(0, fqname.lastIndexOf('.'));
				Label skipEntryLabel = new Label();
				mv.visitLdcInsn(clname);
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "isSpecialEntryPointEnabled", "(Ljava/lang/String;)Z");
				mv.visitJumpInsn(IFEQ, skipEntryLabel);
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getAndSetTranxContext", "(Ljava/lang/Object;)V");
				mv.visitLabel(skipEntryLabel);
			}
		}

		/**
		 * This method will generate byte code instrumentation for method exit
		 */
		@Override
		public void visitInsn(int opcode) 
		{
			// `IRETURN` through `RETURN` cover all six return opcodes. Injected code goes before
			// the instruction and leaves the stack balanced, so any return value or exception
			// under it is kept.
			if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN || opcode == Opcodes.ATHROW)
			{
				if(fqname.contains("java.util.concurrent.CompletableFuture.complete(") || fqname.contains("java.util.concurrent.CompletableFuture.completeExceptionally")||
						fqname.contains("java.util.concurrent.CompletableFuture.completeValue(Ljava/lang/Object;)Z") || 
						fqname.contains("java.util.concurrent.CompletableFuture.completedFuture(Ljava/lang/Object;)Ljava/util/concurrent/CompletableFuture;"))
				{
					// Transaction type 1 path: it runs only when the type check, the special-entry
					// check and `checkIfContextValid` all return true. Each failing check jumps to
					// the three labels placed together below, landing on the type-2 check.
					Label skipTypeOneLabel = new Label();
					Label doneLabel = new Label();
					mv.visitVarInsn(ALOAD, 0);
					mv.visitIntInsn(BIPUSH, 1);
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "isCavTransactionType", "(Ljava/lang/Object;I)Z");
					mv.visitJumpInsn(IFEQ, skipTypeOneLabel);
					
					String clname = fqname.substring(0, fqname.lastIndexOf('.'));

					Label specialDisabledLabel = new Label();
					mv.visitLdcInsn(clname);
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "isSpecialEntryPointEnabled", "(Ljava/lang/String;)Z");
					mv.visitJumpInsn(IFEQ, specialDisabledLabel);

					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "checkIfContextValid", "()Z");
					Label contextInvalidLabel = new Label();
					mv.visitJumpInsn(IFEQ,contextInvalidLabel);

					// Exit order: reset the service depth, record the status from the future, call
					// the exit hook, clear the transaction id, then clear the context stored on
					// the object.
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetServiceMethodDepthForPlay", "()V");
					mv.visitVarInsn(ALOAD, 0);
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getStatusCodeForPlayAsyncCall", "(Ljava/lang/Object;)V");
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "callExitMethod", "()V");
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "()V");
					mv.visitVarInsn(ALOAD, 0);
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "resetTransactionContext", "(Ljava/lang/Object;)V");

					mv.visitLabel(contextInvalidLabel);
					mv.visitLabel(specialDisabledLabel);
					mv.visitLabel(skipTypeOneLabel);

					// Checked independently of the type-1 result, so both paths can run for the
					// same object.
					mv.visitVarInsn(ALOAD, 0);
					mv.visitIntInsn(BIPUSH, 2);
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "isCavTransactionType", "(Ljava/lang/Object;I)Z");
					mv.visitJumpInsn(IFEQ, doneLabel);

					mv.visitVarInsn(ALOAD, 0);
					// The future's `hashCode` serves as the key passed with `fqname` to
					// `processAsyncComplete`.
					mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/CompletableFuture", "hashCode", "()I");
					mv.visitLdcInsn(fqname);
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncComplete", "(ILjava/lang/String;)V");
					mv.visitLabel(doneLabel);
				}

				// `Transformation.run` follows the same type-1 sequence but without the
				// service-depth reset and the status-code capture.
				if (fqname.contains("scala.concurrent.impl.Promise$Transformation.run")) 
				{
					Label skipTypeOneLabel = new Label();
					Label doneLabel = new Label();
					mv.visitVarInsn(ALOAD, 0);

					mv.visitIntInsn(BIPUSH, 1);
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "isCavTransactionType", "(Ljava/lang/Object;I)Z");
					mv.visitJumpInsn(IFEQ, skipTypeOneLabel);
					String clname = fqname.substring(0, fqname.lastIndexOf('.'));

					Label specialDisabledLabel = new Label();
					mv.visitLdcInsn(clname);
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "isSpecialEntryPointEnabled", "(Ljava/lang/String;)Z");
					mv.visitJumpInsn(IFEQ, specialDisabledLabel);

					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "checkIfContextValid", "()Z");
					Label contextInvalidLabel = new Label();
					mv.visitJumpInsn(IFEQ,contextInvalidLabel);

					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "callExitMethod", "()V");
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "()V");
					mv.visitVarInsn(ALOAD, 0);
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "resetTransactionContext", "(Ljava/lang/Object;)V");

					mv.visitLabel(contextInvalidLabel);
					mv.visitLabel(specialDisabledLabel);
					mv.visitLabel(skipTypeOneLabel);

					mv.visitVarInsn(ALOAD, 0);
					mv.visitIntInsn(BIPUSH, 2);
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "isCavTransactionType", "(Ljava/lang/Object;I)Z");
					mv.visitJumpInsn(IFEQ, doneLabel);
					mv.visitLabel(doneLabel);
				}			
			}
			// The original return or throw is emitted after the injected exit code.
			super.visitInsn(opcode);
		}

		/**
		 * Appended after all original code: a `GOTO` skips the handler. The handler stores the
		 * `Throwable`, resets depth, and passes the method id and the throwable to `resetTrxId`.
		 * Both paths then reach a default-value return, so a caught throwable is not rethrown.
		 */
		private void addTryFinallyCode(MethodVisitor mv) 
		{
			mv.visitJumpInsn(GOTO, lCatchBlockEnd);
			mv.visitLabel(handler);
			mv.visitVarInsn(ASTORE, throwableObj);
			Label handlerStart = new Label();
			mv.visitLabel(handlerStart);

			mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetServiceMethodDepthForPlay", "()V");
			// `getMethodId` is evaluated during transformation, and its result is embedded as a
			// constant.
			mv.visitLdcInsn(NDHelper.getMethodId(fqname));
			mv.visitVarInsn(ALOAD, throwableObj);
			mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "(ILjava/lang/Throwable;)V");

			mv.visitLabel(lCatchBlockEnd);
			Label returnLabel = new Label();
			mv.visitLabel(returnLabel);

			addReturnStatementInFinally(mv);
		}

		/**
		 * Pushes the zero value for the return kind and returns it. For example, `Z` gives
		 * `ICONST_0`/`IRETURN`, `J` gives `LCONST_0`/`LRETURN`, and `V` (value 5) gives a bare
		 * `RETURN`.
		 */
		private void addReturnStatementInFinally(MethodVisitor mv) 
		{
			switch (methRetType) 
			{
			case RTYPE_OBJECT:
				mv.visitInsn(ACONST_NULL);
				mv.visitInsn(ARETURN);
				break;
			case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:
				mv.visitInsn(ICONST_0);
				mv.visitInsn(IRETURN);
				break;
			case RTYPE_LONG:
				mv.visitInsn(LCONST_0);
				mv.visitInsn(LRETURN);
				break;
			case RTYPE_FLOAT:
				mv.visitInsn(FCONST_0);
				mv.visitInsn(FRETURN);
				break;
			case RTYPE_DOUBLE:
				mv.visitInsn(DCONST_0);
				mv.visitInsn(DRETURN);
				break;

			default:
				mv.visitInsn(Opcodes.RETURN);
				break;
			}
		}

		/**
		 * Emits code that fetches the current `Http.Context` response, stores it in `playResObj`,
		 * and passes its header map to `dumpHttpResponseInUnhandledExcCaseForPlay`.
		 */
		private void captureResponseObjectForPlay() 
		{
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "play/mvc/Http$Context", "current",
					"()Lplay/mvc/Http$Context;");
			mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "play/mvc/Http$Context", "response",
					"()Lplay/mvc/Http$Response;");
			mv.visitVarInsn(ASTORE, playResObj);
			mv.visitVarInsn(ALOAD, playResObj);
			mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Response", "getHeaders", "()Ljava/util/Map;");
			mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpResponseInUnhandledExcCaseForPlay", "(Ljava/util/Map;)V");
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) 
		{
			// `visitMaxs` comes after all instructions, so this is where the handler code can
			// still be appended. A `null` type catches every `Throwable` from `lTryBlockStart` up
			// to `handler`.
			if(ndAgentFlags.playEntryPoint)
			{
				super.visitTryCatchBlock(lTryBlockStart, handler, handler, null);
				addTryFinallyCode(mv);
			}

			// Raises the declared limits to leave room for the values and locals pushed by the
			// injected code.
			super.visitMaxs(maxStack + 24, maxLocals + 6);
		}
	}

}
