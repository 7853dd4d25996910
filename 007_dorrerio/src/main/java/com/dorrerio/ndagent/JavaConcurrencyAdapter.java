/*
 * Rewrites selected methods so that thread start, pool submission, fork/join and
 * JobDispatcher/JobCourier methods call ThreadCallOutHandler and NDSysEx. A method is selected
 * when NDClassTypeConfig.isMethodThreadType accepts its key, which is the dotted class name plus
 * the method name and descriptor. visit records the class name, and visitMethod builds the key and
 * wraps the downstream visitor in a ThreadMethodProcessor. The processor emits entry calls in
 * visitCode and reset and exit calls before each return in visitInsn. In visitMaxs it appends a
 * catch-all handler that repeats those calls and rethrows, then a default return.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

/**
 * visit must arrive before visitMethod, as the ClassVisitor contract orders them, because
 * visitMethod builds every key from class_name.
 */
public class JavaConcurrencyAdapter extends ClassVisitor {

	/**
	 * Dotted form of the internal name, e.g. "java/lang/Thread" becomes "java.lang.Thread", so
	 * keys match the dotted strings tested in the processor; null until visit runs.
	 */
	private String class_name;
	
	
	/**
	 * Overwritten on every visitMethod call. Each ThreadMethodProcessor reads it while
	 * its body is visited, so the body must be visited before the next visitMethod call. This
	 * instance must also not be shared across classes visited concurrently.
	 */
	private String fq_method_name = "";

	/**
	 * Return-kind codes set by setReturnTypeMethod and read by addReturnStatementInFinally; void
	 * and any unlisted first character get the literal 5, which falls to that switch's default
	 * plain RETURN.
	 */
	private static final int RTYPE_OBJECT = 0;
	private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
	private static final int RTYPE_LONG = 2;
	private static final int RTYPE_FLOAT = 3;
	private static final int RTYPE_DOUBLE = 4;

	public JavaConcurrencyAdapter(int api, ClassVisitor cv) {
		super(api, cv);
	}

	public void visit(int version, int access, String name,  String signature, String superName, String[] interfaces) {
		cv.visit(version, access, name, signature, superName, interfaces);
		this.class_name = name.replace('/', '.');
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);

		// Example: method start with descriptor ()V in class java.lang.Thread gives
		// "java.lang.Thread.start()V", the exact text the processor's contains tests look for.
		String mname = name + desc;
		fq_method_name = class_name + "." + mname;
		// Methods that are not configured get cv's visitor back unchanged and pass through with no
		// injected code.
		if (NDClassTypeConfig.isMethodThreadType(fq_method_name)) {
			mv = new ThreadMethodProcessor(fq_method_name, name, access, desc, mv);
		}

		return mv;
	}
	
	
	public void visitEnd() {
		cv.visitEnd();
	}

	// get return type of method and accordingly manage stack
	// return expression at end of finally for all return statements

	private class ThreadMethodProcessor extends TryCatchLocalAdapter {

		/**
		 * pTryBlockStart is placed at method entry and pTryBlockEnd just before the handler,
		 * bounding the catch-all range; phandler starts the handler and also ends that range, and
		 * pCatchBlockEnd marks the default-return tail reached by the GOTO after the body.
		 */
		private final Label pTryBlockStart = new Label();
		private final Label pTryBlockEnd = new Label();
		private final Label pCatchBlockEnd = new Label();
		private final Label phandler = new Label();
		/**
		 * Local slot for the caught Throwable, taken through the inherited newLocal when the
		 * processor is constructed, before any instruction is visited.
		 */
		private int throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
		/**
		 * Replaced in the constructor; RTYPE_OBJECT stays only for reference or array returns, or
		 * when charAt throws while parsing the descriptor.
		 */
		private int methRetType = RTYPE_OBJECT;

		public ThreadMethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
			super(Opcodes.ASM7, access, desc, mv);
			// Must run before visitMaxs, which reads methRetType to choose the closing return.
			setReturnTypeMethod(desc);
		}
		
		public void visitCode() {
			super.visitCode();
			// Starts the protected range at the very first instruction, so the injected entry
			// calls below also fall inside the catch-all.
			mv.visitLabel(pTryBlockStart);
			super.addTryBlockOnMethodEntry(mv);
			
				
			// Java Thread creation call	
			
			if(fq_method_name.contains("java.lang.Thread.start()V"))
			{
				// Thread.start: this is in slot 0; getId leaves a long that
				// saveParentThreadLocalsForNormalThread(J) consumes, then the same Thread goes to
				// entryOnThreadCall, and the CHECKCAST to Object always succeeds for a reference.
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Thread", "getId", "()J");
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler",
						"saveParentThreadLocalsForNormalThread", "(J)V");
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Object");
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "entryOnThreadCall",
						"(Ljava/lang/Object;)V");
			}
			

			// Any key containing "run()V" matches, i.e. any no-argument void method whose name
			// ends in run, and it gets this call with no arguments.
			if(fq_method_name.contains("run()V"))
			{
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler",
						"setChildThreadLocals", "()V");
			}
			
			
			// Thread Pool Executor Call - execute
			if(fq_method_name.contains("java.util.concurrent.ThreadPoolExecutor.execute(Ljava/lang/Runnable;)V"))
			{
				// execute(Runnable): the Runnable returned by
				// saveParentThreadLocalsForThreadPoolWrapper is stored back into slot 1. The rest
				// of execute, entryOnThreadCall here and exitOnThreadCall at each exit then all
				// use the returned object instead of the caller's.
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler",
						"saveParentThreadLocalsForThreadPoolWrapper", "(Ljava/lang/Runnable;)Ljava/lang/Runnable;");
				mv.visitVarInsn(Opcodes.ASTORE, 1);
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Object");
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "entryOnThreadCall",
						"(Ljava/lang/Object;)V");
			}
			
			// Scheduled Thread Pool Executor Call
			if(fq_method_name.contains("java.util.concurrent.ScheduledThreadPoolExecutor.delayedExecute(Ljava/util/concurrent/RunnableScheduledFuture;)V"))
			{
				// delayedExecute gets the same wrapping of slot 1 and the same entry call as
				// execute.
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler",
						"saveParentThreadLocalsForThreadPoolWrapper", "(Ljava/lang/Runnable;)Ljava/lang/Runnable;");
				mv.visitVarInsn(Opcodes.ASTORE, 1);
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Object");
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "entryOnThreadCall",
						"(Ljava/lang/Object;)V");
			}
			
			if(fq_method_name.contains("java.util.concurrent.ThreadPoolExecutor.beforeExecute(Ljava/lang/Thread;Ljava/lang/Runnable;)V"))
			{
				// beforeExecute is an instance method, so slot 1 is the Thread and slot 2 the
				// Runnable handed to setChildThreadLocalsForThreadPool; no entry call is made
				// here.
				mv.visitVarInsn(Opcodes.ALOAD, 2);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler",
						"setChildThreadLocalsForThreadPool", "(Ljava/lang/Runnable;)V");
				
			}
			
			
			 
			// ForkJoin Pool and ForkJOin Task Methods

			if (fq_method_name.contains("java.util.concurrent.ForkJoinTask.doExec()I") || fq_method_name.contains("java.util.concurrent.ForkJoinTask.doExec()V")) {
				
				// doExec runs on the task itself, so this in slot 0 is passed; both an int and a
				// void descriptor are tested so either form of doExec matches.
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler",
						"setChildThreadLocalsForThreadPool", "(Ljava/util/concurrent/ForkJoinTask;)V");

			}
			
			
			
			if (fq_method_name.contains("java.util.concurrent.ForkJoinPool.externalPush(Ljava/util/concurrent/ForkJoinTask;)V")) {
				
				// externalPush, addSubmission and forkOrSubmit each take the task in slot 1.
				// saveParentThreadLocalsForThreadPool records it and entryOnThreadCall receives
				// the same task, paired with exitOnThreadCall on slot 1 at every exit.
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler",
						"saveParentThreadLocalsForThreadPool", "(Ljava/util/concurrent/ForkJoinTask;)V");
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Object");
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "entryOnThreadCall",
						"(Ljava/lang/Object;)V");

			}
			
			if (fq_method_name.contains("java.util.concurrent.ForkJoinPool.addSubmission(Ljava/util/concurrent/ForkJoinTask;)V")) {
				
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler",
						"saveParentThreadLocalsForThreadPool", "(Ljava/util/concurrent/ForkJoinTask;)V");
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Object");
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "entryOnThreadCall",
						"(Ljava/lang/Object;)V");

			}

			
			if (fq_method_name.contains("java.util.concurrent.ForkJoinPool.forkOrSubmit(Ljava/util/concurrent/ForkJoinTask;)V")) {
				
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler",
						"saveParentThreadLocalsForThreadPool", "(Ljava/util/concurrent/ForkJoinTask;)V");
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Object");
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "entryOnThreadCall",
						"(Ljava/lang/Object;)V");

			}
			
			if (fq_method_name.contains("java.util.concurrent.ForkJoinTask.fork()Ljava/util/concurrent/ForkJoinTask;")) {
				
				// fork is called on the task, so slot 0 is used for both calls, and its exit
				// pairing in visitInsn also loads slot 0.
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler",
						"saveParentThreadLocalsForThreadPool", "(Ljava/util/concurrent/ForkJoinTask;)V");
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Object");
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "entryOnThreadCall",
						"(Ljava/lang/Object;)V");

			}
			
			// doInvoke gets only the child-side call at entry; its reset runs before returns and
			// in the handler.
			if (fq_method_name.contains("java.util.concurrent.ForkJoinTask.doInvoke()I")) {
				
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler",
						"setChildThreadLocalsForThreadPool", "(Ljava/util/concurrent/ForkJoinTask;)V");

			}
			
			// Tibco JobDispather and JobCourier Methods
			if (fq_method_name.contains("com.tibco.pe.core.JobDispatcher.schedule(Lcom/tibco/pe/core/Job;)V")) 
			{
				// The Job in slot 1 is loaded twice: hashCode leaves an int and getId a long,
				// pushed in the order the (IJ)V descriptor expects, three stack slots in all.
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/tibco/pe/core/Job", "hashCode", 
						"()I"); 
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/tibco/pe/core/Job", "getId", 
						"()J");  
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler",
						"saveParentThreadLocalsForTibcoJob", 
						"(IJ)V");
			}
			
			if(fq_method_name.contains("com.tibco.pe.core.JobDispatcher$JobCourier.a(Lcom/tibco/pe/core/Job;)Z"))
			{
				// JobCourier.a: same int and long pushes as schedule, passed to the matching
				// child-side Job handler.
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/tibco/pe/core/Job", "hashCode", 
						"()I"); 
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/tibco/pe/core/Job", "getId", 
						"()J");  
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler",
						"setChildThreadLocalsForTibcoJob", 
						"(IJ)V");
			
			}
					
			
			super.addCatchBlockOnMethodEntry(mv);
		}

		// inserts the reset and exit calls before every return instruction
		public void visitInsn(int opcode) {

			// IRETURN through RETURN are the six return opcodes, so every normal exit is covered.
			// ATHROW is outside the range, so exceptions reach the handler from visitMaxs instead.
			// The injected calls leave the stack as they found it, so the return value underneath
			// is returned unchanged.
			if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
				
				if (fq_method_name.contains("run()V")) {
					Label runResetDone = new Label();
					// The boolean result is popped by IFEQ, whose target is the very next
					// instruction, so both outcomes continue to the same return; a key matching
					// run()V never reaches the fork/join or Job tests of this else-if chain.
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx",
							"checkResetTrxidForRun", "()Z");
					mv.visitJumpInsn(Opcodes.IFEQ, runResetDone);
					mv.visitLabel(runResetDone);
				} else if(fq_method_name.contains("java.util.concurrent.ForkJoinTask.doInvoke()I"))
				{
					Label forkJoinResetDone = new Label();
					// doInvoke and doExec pass the task in slot 0 to checkResetTrxid and, like the
					// run case, drop the boolean through an IFEQ to the next instruction.
					mv.visitVarInsn(Opcodes.ALOAD, 0);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "checkResetTrxid",
							"(Ljava/util/concurrent/ForkJoinTask;)Z");
					mv.visitJumpInsn(Opcodes.IFEQ, forkJoinResetDone);
					mv.visitLabel(forkJoinResetDone);	
				} else if(fq_method_name.contains("java.util.concurrent.ForkJoinTask.doExec()I") || fq_method_name.contains("java.util.concurrent.ForkJoinTask.doExec()V"))
				{
					Label forkJoinResetDone = new Label();
					mv.visitVarInsn(Opcodes.ALOAD, 0);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "checkResetTrxid",
							"(Ljava/util/concurrent/ForkJoinTask;)Z");
					mv.visitJumpInsn(Opcodes.IFEQ, forkJoinResetDone);
					mv.visitLabel(forkJoinResetDone);	
				}
				else if(fq_method_name.contains("com.tibco.pe.core.JobDispatcher$JobCourier.a(Lcom/tibco/pe/core/Job;)Z"))
				{
					Label tibcoResetDone = new Label();
					// The only argument is the Job's hashCode from slot 1, the same value computed
					// at entry for JobCourier.a.
					mv.visitVarInsn(Opcodes.ALOAD, 1);
					mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/tibco/pe/core/Job", "hashCode", 
							"()I"); 
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx",
							"checkResetTrxidForTibco", "(I)Z");
					mv.visitJumpInsn(Opcodes.IFEQ, tibcoResetDone);
					mv.visitLabel(tibcoResetDone);
				}
				
				// Separate test outside the chain above: afterExecute(Runnable, Throwable) passes
				// the Runnable in slot 1 on every return.
				if (fq_method_name
						.contains("java.util.concurrent.ThreadPoolExecutor.afterExecute(Ljava/lang/Runnable;Ljava/lang/Throwable;)V")) {

					mv.visitVarInsn(Opcodes.ALOAD, 1);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx",
							"checkResetTrxidForThreadPoolExecutor", "(Ljava/lang/Runnable;)V");
				}
				
				// Methods that called entryOnThreadCall on slot 1 get exitOnThreadCall on slot 1;
				// start and fork used slot 0 and get it from slot 0 below. For execute and
				// delayedExecute, slot 1 holds the replacement written at entry unless the body
				// reassigned it.
				if (fq_method_name
						.contains("java.util.concurrent.ThreadPoolExecutor.execute(Ljava/lang/Runnable;)V")
						|| fq_method_name.contains("java.util.concurrent.ForkJoinPool.externalPush(Ljava/util/concurrent/ForkJoinTask;)V")
						|| fq_method_name.contains("java.util.concurrent.ForkJoinPool.addSubmission(Ljava/util/concurrent/ForkJoinTask;)V")
						|| fq_method_name.contains("java.util.concurrent.ForkJoinPool.forkOrSubmit(Ljava/util/concurrent/ForkJoinTask;)V")
						|| fq_method_name.contains("com.tibco.pe.core.JobDispatcher.schedule(Lcom/tibco/pe/core/Job;)V")|| fq_method_name.contains("java.util.concurrent.ScheduledThreadPoolExecutor.delayedExecute(Ljava/util/concurrent/RunnableScheduledFuture;)V")) {

					mv.visitVarInsn(Opcodes.ALOAD, 1);
					mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Object");
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler",
							"exitOnThreadCall", "(Ljava/lang/Object;)V");
				}
				else if(fq_method_name.contains("java.lang.Thread.start()V") || fq_method_name.contains("java.util.concurrent.ForkJoinTask.fork()Ljava/util/concurrent/ForkJoinTask;"))
				{
					mv.visitVarInsn(Opcodes.ALOAD, 0);
					mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Object");
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler",
							"exitOnThreadCall", "(Ljava/lang/Object;)V");
				}
				
			}

			// The original return is emitted last, after the injected calls; every other opcode
			// passes through unchanged.
			mv.visitInsn(opcode);
			return;
		}

		
	
		/**
		 * Emitted once, at the end of the method body. Normal flow jumps over the handler. The
		 * handler stores the Throwable and, only when NDSys.isEnableTrycatchMode() returns true,
		 * runs the reset and exit calls matching this method. It then rethrows the stored
		 * Throwable.
		 */
		private void addTryFinallyCode(MethodVisitor mv) {
			// Placed after the whole body: the GOTO is the last instruction inside the protected
			// range and skips the handler to reach the default return.
			mv.visitLabel(pTryBlockEnd);
			mv.visitJumpInsn(Opcodes.GOTO, pCatchBlockEnd);

			mv.visitLabel(phandler);
			Label handlerResetDone = new Label();
			// The handler is entered with only the Throwable on the stack; storing it first frees
			// the stack for the calls and keeps it for the rethrow.
			mv.visitVarInsn(Opcodes.ASTORE, throwableObj);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode",
					"()Z");
			// When isEnableTrycatchMode returns false, control jumps straight to the rethrow and
			// none of the calls below run.
			mv.visitJumpInsn(Opcodes.IFEQ, handlerResetDone);
			
			// Same selection as visitInsn, but each NDSysEx call here takes the caught Throwable
			// as an extra argument.
			if (fq_method_name.contains("run()V")) {
				mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx",
						"checkResetTrxidForRun", "(Ljava/lang/Throwable;)V");
			}else if(fq_method_name.contains("java.util.concurrent.ForkJoinTask.doInvoke()I") || fq_method_name.contains("java.util.concurrent.ForkJoinTask.doExec()I") || fq_method_name.contains("java.util.concurrent.ForkJoinTask.doExec()V"))
			{
				mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx",
						"checkResetTrxid", "(Ljava/lang/Throwable;Ljava/util/concurrent/ForkJoinTask;)V");
			}
			else if(fq_method_name.contains("com.tibco.pe.core.JobDispatcher$JobCourier.a(Lcom/tibco/pe/core/Job;)Z"))
			{
				// The int from hashCode is pushed before the Throwable to match
				// (ILjava/lang/Throwable;)V.
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/tibco/pe/core/Job", "hashCode", 
						"()I"); 
				mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx",
						"checkResetTrxidForTibco", "(ILjava/lang/Throwable;)V");
			}
						
			// afterExecute's own Throwable parameter sits in slot 2; this call instead passes the
			// caught Throwable and the Runnable from slot 1.
			if (fq_method_name
					.contains("java.util.concurrent.ThreadPoolExecutor.afterExecute(Ljava/lang/Runnable;Ljava/lang/Throwable;)V")) {

				mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx",
						"checkResetTrxidForThreadPoolExecutor", "(Ljava/lang/Throwable;Ljava/lang/Runnable;)V");
			}
			
			// These exit calls mirror those before returns, so with trycatch mode enabled an
			// exceptional exit also reaches exitOnThreadCall on the same object that
			// entryOnThreadCall received.
			if (fq_method_name
					.contains("java.util.concurrent.ThreadPoolExecutor.execute(Ljava/lang/Runnable;)V")
					|| fq_method_name.contains("java.util.concurrent.ForkJoinPool.externalPush(Ljava/util/concurrent/ForkJoinTask;)V")
					|| fq_method_name.contains("java.util.concurrent.ForkJoinPool.addSubmission(Ljava/util/concurrent/ForkJoinTask;)V")
					|| fq_method_name.contains("java.util.concurrent.ForkJoinPool.forkOrSubmit(Ljava/util/concurrent/ForkJoinTask;)V")
					|| fq_method_name.contains("com.tibco.pe.core.JobDispatcher.schedule(Lcom/tibco/pe/core/Job;)V")|| fq_method_name.contains("java.util.concurrent.ScheduledThreadPoolExecutor.delayedExecute(Ljava/util/concurrent/RunnableScheduledFuture;)V")) {

				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Object");
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler",
						"exitOnThreadCall", "(Ljava/lang/Object;)V");
			}
			else if(fq_method_name.contains("java.lang.Thread.start()V") || fq_method_name.contains("java.util.concurrent.ForkJoinTask.fork()Ljava/util/concurrent/ForkJoinTask;"))
			{
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Object");
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler",
						"exitOnThreadCall", "(Ljava/lang/Object;)V");
			}
			
			mv.visitLabel(handlerResetDone);
			// Rethrows the same Throwable object, so callers see the original exception.
			mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
			mv.visitInsn(Opcodes.ATHROW);
	
			mv.visitLabel(pCatchBlockEnd);
			// The method ends with a return, so the code after pCatchBlockEnd never runs off
			// the end of the method.
			addReturnStatementInFinally(mv);

		}

		private void addReturnStatementInFinally(MethodVisitor mv) {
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
				break;
			}
		}

		/**
		 * Example: "(Ljava/lang/Runnable;)V" has its ')' at index 21, so index 22 holds 'V', hits
		 * default and stores 5, while "()J" yields 'J' and RTYPE_LONG. With no ')', indexOf gives
		 * -1, index 0 reads '(' and also yields 5. A ')' at the very end makes charAt throw, which
		 * is caught and leaves RTYPE_OBJECT.
		 */
		private void setReturnTypeMethod(String desc) {
			methRetType = RTYPE_OBJECT;
			try {
				int rTypeStartIdx = desc.indexOf(')') + 1;
				char firstChar = desc.charAt(rTypeStartIdx);
				switch (firstChar) {
				case 'I':
				case 'B':
				case 'C':
				case 'S':
				case 'Z':
					methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
					break;
				case 'F':
					methRetType = RTYPE_FLOAT;
					break;
				case 'J':
					methRetType = RTYPE_LONG;
					break;
				case 'D':
					methRetType = RTYPE_DOUBLE;
					break;
				// Arrays and objects keep the RTYPE_OBJECT set above.
				case '[':
				case 'L':
					break;
				default:
					methRetType = 5;
				}
			} catch (Exception ex) {
				// Nothing.
			}
		}
		
		public void visitMaxs(int maxStack, int maxLocals) {
			// Issued after the body's own visitTryCatchBlock calls; the null type catches any
			// Throwable. The range runs from pTryBlockStart up to phandler, so it includes the
			// GOTO but not the handler itself.
			super.visitTryCatchBlock(pTryBlockStart, phandler, phandler, null);
			addTryFinallyCode(mv);
			// The extra stack covers the deepest injected push, such as the int and long pushed
			// for a Job at entry (three slots), and the extra local leaves room for throwableObj.
			super.visitMaxs(maxStack + 4, maxLocals + 1);
		}
	}

}
