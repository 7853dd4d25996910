/*
 * Rewrites the bytecode of chosen methods so they call static hooks that carry thread-local state
 * from the thread that submits work to the thread that runs it. visit records the class name and
 * visitMethod joins it with each method's name and descriptor. Only names that NDClassTypeConfig
 * accepts get a ThreadMethodProcessor. That processor inserts save or restore calls at method
 * entry, adds a conditional resetTrxId before each return or explicit throw, and enlarges the
 * frame limits. Everything else passes straight through to the next visitor.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

public class ThreadAdapter extends ClassVisitor{
	private String class_name;
	/**
	 * Shared by every ThreadAdapter instance and overwritten on each visitMethod call, so it holds
	 * only the most recently visited method's qualified name.
	 */
	private static String fq_method_name = "";
	
	public ThreadAdapter(int api, ClassVisitor cv) {
		super(api, cv);
	}

	
	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		cv.visit(version, access, name, signature, superName, interfaces);
		// Converts the internal name to dotted form, e.g. java/lang/Thread becomes
		// java.lang.Thread, so fqmname reads "java.lang.Thread.start()V" and can match the dotted
		// literals used below; ASM calls visit before any visitMethod, so this is set in time.
		class_name = name.replace('/', '.');
	}
	
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
		
	  	// Appending the descriptor keeps overloads apart, e.g.
	  	// ThreadPoolExecutor.execute(Ljava/lang/Runnable;)V rather than just execute.
	  	String mname = name + desc;
	
	  	// This is also stored in a static field, but ThreadMethodProcessor matches on its own
	  	// fqmname argument, so a later visitMethod call cannot change what it sees.
	  	String fqmname = class_name + '.' + mname;
	  	ThreadAdapter.fq_method_name = fqmname;
	  	
	  	if (NDClassTypeConfig.isMethodThreadType(fqmname) )
	  	{
	  		// fqmname is kept by the processor for all matching below; method_name is accepted
	  		// but not kept.
	  		mv = new ThreadMethodProcessor(fqmname, name, access, desc, mv);	
	  	}
		
		// Non-matching methods get the plain downstream visitor and are copied unchanged.
		return mv;
	}
	
	@Override
	public void visitEnd() {
		cv.visitEnd();
	}
	
	//method implementation class
	private class ThreadMethodProcessor extends LocalVariablesSorter
	{
		/**
		 * Shadows the outer static field, so each processor keeps the name it was built for.
		 */
		private final String fq_method_name;
		
		public ThreadMethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv)
		{
			// Uses ASM7 regardless of the api value the adapter was constructed with.
			super(Opcodes.ASM7, access, desc, mv);
			this.fq_method_name = fqmname;
		}
		
		@Override
		public void visitCode()
		{
			// Every injection below is emitted after this call, so it runs before any of the
			// original method body.
			super.visitCode();
			
			//for normal Thread call handling
			
			//for normal Thread and Thread Pool 1st step
			if(fq_method_name.contains("java.lang.Thread.start()V")){
				// Slot 0 is the Thread being started; its id is pushed as a long and used as the
				// key for saving the parent's locals.
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL , "java/lang/Thread", "getId", "()J");
				mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/ThreadCallOutHandler", "saveParentThreadLocalsForNormalThread", "(J)V");
			}
			
			//for normal Thread 3rd step
			if(fq_method_name.contains("run()V")){
				mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/ThreadCallOutHandler", "setChildThreadLocals", "()V");
			}
			
			//Thread Pool save parent 
			if (fq_method_name.contains("java.util.concurrent.ThreadPoolExecutor.execute(Ljava/lang/Runnable;)V")) {
				// Slot 1 is the first argument, here the submitted Runnable, passed to the hook
				// before execute does any work.
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/ThreadCallOutHandler", "saveParentThreadLocalsForThreadPool", "(Ljava/lang/Runnable;)V");
			}
			
			//FOR Thread Pool save parent for Schedular 
			if (fq_method_name.contains("java.util.concurrent.ScheduledThreadPoolExecutor.delayedExecute(Ljava/util/concurrent/RunnableScheduledFuture;)V")) { //RunnableScheduledFuture extends Runnable
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/ThreadCallOutHandler", "saveParentThreadLocalsForThreadPool", "(Ljava/lang/Runnable;)V");
			}
			
			//FOR Thread Pool 4th step before task running
			if(fq_method_name.contains("java.util.concurrent.ThreadPoolExecutor.beforeExecute(Ljava/lang/Thread;Ljava/lang/Runnable;)V")) {				
				// beforeExecute takes (Thread, Runnable), so the Runnable is in slot 2, not slot
				// 1.
				mv.visitVarInsn(Opcodes.ALOAD, 2);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/ThreadCallOutHandler", "setChildThreadLocalsForThreadPool", "(Ljava/lang/Runnable;)V");
			}
			
			//FORK AND JOIN Thread Pool 4th and A STEP
			if(fq_method_name.contains("java.util.concurrent.ForkJoinTask.doExec()I") || 
					fq_method_name.contains("java.util.concurrent.ForkJoinTask.doExec()V")) {				
				// Slot 0 is the ForkJoinTask itself, since doExec is an instance method.
				mv.visitVarInsn(Opcodes.ALOAD, 0);				
				mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/ThreadCallOutHandler", "setChildThreadLocalsForThreadPool", "(Ljava/util/concurrent/ForkJoinTask;)V");
			}
			
			//FORK AND JOIN Thread Pool 2nd step before task running
			if(fq_method_name.contains("java.util.concurrent.ForkJoinPool.externalPush(Ljava/util/concurrent/ForkJoinTask;)V")) {				
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/ThreadCallOutHandler", "saveParentThreadLocalsForThreadPool", "(Ljava/util/concurrent/ForkJoinTask;)V");
			}
			
			//FORK AND JOIN Thread Pool 2nd step before task running
			if(fq_method_name.contains("java.util.concurrent.ForkJoinPool.addSubmission(Ljava/util/concurrent/ForkJoinTask;)V")) {				
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/ThreadCallOutHandler", "saveParentThreadLocalsForThreadPool", "(Ljava/util/concurrent/ForkJoinTask;)V");
			}
			
			//FORK AND JOIN Thread Pool 2nd step before task running
			if(fq_method_name.contains("java.util.concurrent.ForkJoinPool.forkOrSubmit(Ljava/util/concurrent/ForkJoinTask;)V")) {				
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/ThreadCallOutHandler", "saveParentThreadLocalsForThreadPool", "(Ljava/util/concurrent/ForkJoinTask;)V");
			}

			//7_1 step
			if(fq_method_name.contains("java.util.concurrent.ForkJoinTask.fork()Ljava/util/concurrent/ForkJoinTask;")) {				
				// fork saves the parent state keyed by the task being forked.
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/ThreadCallOutHandler", "saveParentThreadLocalsForThreadPool", "(Ljava/util/concurrent/ForkJoinTask;)V");
			}
			
			//FORK AND JOIN Thread Pool 7th step before task running
			if(fq_method_name.contains("java.util.concurrent.ForkJoinTask.doInvoke()I")) {				
				// doInvoke restores the child state here at entry and runs checkResetTrxid before
				// it leaves, pairing with the exit code in visitInsn.
				mv.visitVarInsn(Opcodes.ALOAD, 0);				
				mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/ThreadCallOutHandler", "setChildThreadLocalsForThreadPool", "(Ljava/util/concurrent/ForkJoinTask;)V");
			}
			
			//Tibco job scheduling: save parent keyed by job hash code and id
			if(fq_method_name.contains("com.tibco.pe.core.JobDispatcher.schedule(Lcom/tibco/pe/core/Job;)V")) {
				// Pushes an int hash code and then a long id, matching the (IJ)V descriptor; the
				// saving and restoring sides both use this same pair from the Job argument.
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL , "com/tibco/pe/core/Job", "hashCode", "()I");
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL , "com/tibco/pe/core/Job", "getId", "()J");
				mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/ThreadCallOutHandler", "saveParentThreadLocalsForTibcoJob", "(IJ)V");
			}
			
			//Tibco job execution: set child from the saved parent
			if(fq_method_name.contains("com.tibco.pe.core.JobDispatcher$JobCourier.a(Lcom/tibco/pe/core/Job;)Z")) {
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL , "com/tibco/pe/core/Job", "hashCode", "()I");
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL , "com/tibco/pe/core/Job", "getId", "()J");
				mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/ThreadCallOutHandler", "setChildThreadLocalsForTibcoJob", "(IJ)V");
			}
			
		}
		
		/**
		 * Runs for every zero-operand instruction, but only the return opcodes and ATHROW get code
		 * inserted, and it goes in just before that instruction.
		 */
		@Override
		public void visitInsn(int opcode)
		{
			//Return at statement
			//Thread 
			if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN ||
			   opcode == Opcodes.ATHROW) {
				
				// The first four branches form an else-if chain, so at most one of them fires, and
				// the afterExecute check below is tested separately.
				if (fq_method_name.contains("run()V")) {
					Label l4 = new Label();
					mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/NDSysEx", "checkResetTrxidForRun", "()Z");
					// IFEQ jumps to l4 when the checker returns false (0), skipping resetTrxId;
					// when it returns true, the reset runs and execution falls into l4.
					mv.visitJumpInsn(Opcodes.IFEQ, l4);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/NDSys", "resetTrxId", "()V");
					// A fresh Label is created for each return site, because ASM labels cannot be
					// placed twice.
					mv.visitLabel(l4);
				}
				
				else if (fq_method_name.contains("java.util.concurrent.ForkJoinTask.doInvoke()I")) {
					Label l4 = new Label();
					mv.visitVarInsn(Opcodes.ALOAD, 0);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/NDSysEx", "checkResetTrxid","(Ljava/util/concurrent/ForkJoinTask;)Z");
					mv.visitJumpInsn(Opcodes.IFEQ, l4);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/NDSys", "resetTrxId", "()V");
					mv.visitLabel(l4);
				}
				
				else if (fq_method_name.contains("java.util.concurrent.ForkJoinTask.doExec()I") || 
						fq_method_name.contains("java.util.concurrent.ForkJoinTask.doExec()V")) {
					Label l4 = new Label();
					mv.visitVarInsn(Opcodes.ALOAD, 0);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/NDSysEx", "checkResetTrxid","(Ljava/util/concurrent/ForkJoinTask;)Z");
					mv.visitJumpInsn(Opcodes.IFEQ, l4);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/NDSys", "resetTrxId", "()V");
					mv.visitLabel(l4);
				}
				
				else if (fq_method_name.contains("com.tibco.pe.core.JobDispatcher$JobCourier.a(Lcom/tibco/pe/core/Job;)Z")) {
					Label l4 = new Label();
					// Uses only the Job's hash code, with no id, to decide whether to reset.
					mv.visitVarInsn(Opcodes.ALOAD, 1);
					mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL , "com/tibco/pe/core/Job", "hashCode", "()I");
					mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/NDSysEx", "checkResetTrxidForTibco", "(I)Z");
					mv.visitJumpInsn(Opcodes.IFEQ, l4);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/NDSys", "resetTrxId", "()V");
					mv.visitLabel(l4);
				}
				if (fq_method_name.contains("java.util.concurrent.ThreadPoolExecutor.afterExecute(Ljava/lang/Runnable;Ljava/lang/Throwable;)V")) {					
					mv.visitVarInsn(Opcodes.ALOAD, 1);
					// This hook returns void, so it runs unconditionally and no jump is emitted.
					mv.visitMethodInsn(Opcodes.INVOKESTATIC , "com/dorrerio/ndutils/NDSysEx", "checkResetTrxidForThreadPoolExecutor","(Ljava/lang/Runnable;)V");					
				}
			}			
			
			// Emitted after the inserted code, so any return value already on the stack stays
			// beneath the injected pushes and is still returned.
			mv.visitInsn(opcode);
		}
		
		@Override
		public void visitMaxs(int maxStack, int maxLocals)
		{
			// Adds stack headroom on top of the method's own maximum; the largest injected push
			// sequence is the Job hash code plus id, an int and a long taking three slots, which
			// can sit above a return value.
			super.visitMaxs(maxStack + 4, maxLocals + 1);
		}
		
	}
}
