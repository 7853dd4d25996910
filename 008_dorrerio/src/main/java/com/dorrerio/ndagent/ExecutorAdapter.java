/*
 * Instruments the methods of classes that are configured as executors, so that thread-local
 * context moves from the thread that submits a task to the pool thread that runs it. visit records
 * the class name in dotted form. visitMethod builds the method's name plus descriptor and chooses
 * a processor from NDClassTypeConfig.getExecutorType. Type 1 restores child thread locals when run
 * or call is entered and calls a reset hook before each exit. Types 2 and 3 save the parent thread
 * locals from a task argument when the method is entered. The inner processors read the adapter's
 * mname and fq_method_name fields, which hold the values for the method most recently visited.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDEntryPointsProcessor;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

public  class ExecutorAdapter extends ClassVisitor {
	private String class_name;
	private String fq_method_name = "";
	private String mname = "";

	public ExecutorAdapter(int api, ClassVisitor cv) {
		super(api, cv);
	}

	@Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        cv.visit(version, access, name, signature, superName, interfaces);
        // Internal names use slashes, so "a/b/Task" becomes "a.b.Task", which is the dotted form
        // passed to the config lookups.
        class_name = name.replace('/', '.');
    }

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);

		// These fields are read by the processors' visitCode, so each method must be fully
		// visited before the next visitMethod call overwrites them.
		mname = name + desc;
		fq_method_name = class_name + "." + mname;
		
		// Any type other than 1, 2 or 3 leaves mv unwrapped, so the method is copied through
		// unchanged.
		int type  = NDClassTypeConfig.getExecutorType(class_name);
		if (type == 1)	
			mv  = new RunnableMethodProcessor(fq_method_name, name, access, desc, mv);
		else if (type == 2)
			mv = new ExecutorMethodProcessor(fq_method_name, name, access, desc, mv);
		else if (type == 3)
		{
			// For type 3 each method must also be listed on its own; the other methods of the
			// class pass through untouched.
			if (NDClassTypeConfig.isMethodExecutorType(fq_method_name))
				mv = new CustomExecutorMethodProcessor(fq_method_name, name, access, desc, mv);
		}
	    return mv;
	}

	@Override
	public void visitEnd() {
		cv.visitEnd();
	}
	
	private class ExecutorMethodProcessor extends LocalVariablesSorter {
		
		public ExecutorMethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
			super(Opcodes.ASM7, access, desc, mv);
		}

		@Override
		public void visitCode() {
			super.visitCode();
			
			// Save the parent thread locals from the submitted task (first argument)
		    if (mname.startsWith("execute(Ljava/lang/Runnable;)V") || mname.startsWith("submit(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;") || mname.startsWith("submit(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;")
			       || mname.startsWith("schedule(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;") || mname.startsWith("scheduleAtFixedRate(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;") || mname.startsWith("scheduleWithFixedDelay(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;")) {
			    	// Slot 1 holds the first parameter of an instance method, because slot 0 holds
			    	// this. The call goes to mv directly and skips the sorter's remapping, which
			    	// is fine because parameter slots are never remapped.
			    	mv.visitVarInsn(Opcodes.ALOAD, 1);
			 	    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "saveParentThreadLocalsForThreadPool", "(Ljava/lang/Runnable;)V");
			 }else if (mname.startsWith("submit(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;") || mname.startsWith("schedule(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;")) {
			    	mv.visitVarInsn(Opcodes.ALOAD, 1);
		 	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "saveParentThreadLocalsForThreadPool", "(Ljava/util/concurrent/Callable;)V");
		    }
		    
		}

		@Override
		public void visitInsn(int opcode) {
			mv.visitInsn(opcode);
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			// The extra stack and local space gives room for the injected load and call, which
			// push one reference.
			super.visitMaxs(maxStack + 4, maxLocals + 1 );
		}

		
	}
	
	
	private class RunnableMethodProcessor extends LocalVariablesSorter {
		
		public RunnableMethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
			super(Opcodes.ASM7, access, desc, mv);
		}

		@Override
		public void visitCode() {
			super.visitCode();
			// The test is a substring test on the full name. For example,
			// "a.Task.call()Ljava/lang/Object;" matches "call()" whatever the return type.
			if (fq_method_name.contains("run()V"))
			{
			    // Slot 0 is this, the task instance itself, which is passed so its saved parent
			    // context can be restored on the pool thread.
			    mv.visitVarInsn(Opcodes.ALOAD, 0);
			    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "setChildThreadLocalsForThreadPool", "(Ljava/lang/Runnable;)V");
			} else if (fq_method_name.contains("call()")) {
			    mv.visitVarInsn(Opcodes.ALOAD, 0);
			    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "setChildThreadLocalsForThreadPool", "(Ljava/util/concurrent/Callable;)V");
			}
		}
	
		@Override
		public void visitInsn(int opcode) {
			
			// The range IRETURN through RETURN covers all six return opcodes, and ATHROW adds
			// explicit throws. The hook is injected before each exit that appears in the method
			// body.
			if (((opcode >= Opcodes.IRETURN) && (opcode <= Opcodes.RETURN)) || (opcode == Opcodes.ATHROW)) {
				if (fq_method_name.contains("run()V") || fq_method_name.contains("call()")) {
					mv.visitVarInsn(Opcodes.ALOAD, 0);
		 		    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "checkResetTrxidForThreadPoolExecutor", "(Ljava/lang/Runnable;)V");
				}
			}
			
			// The instruction is written after the hook, so the hook runs before the method
			// returns or throws.
			super.visitInsn(opcode);
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			super.visitMaxs(maxStack + 4, maxLocals + 1 );
		}

		
	}
	
	
	// Saves the parent thread locals from the Runnable argument whose local index is configured for the method
	private class CustomExecutorMethodProcessor extends LocalVariablesSorter {
		
		public CustomExecutorMethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
			super(Opcodes.ASM7, access, desc, mv);
		}

	
		@Override
		public void visitCode() {
			super.visitCode();
			// A value of 0 or less means nothing is injected, so slot 0 (this) is never passed. An
			// index of 2 loads local slot 2 of the original frame.
			int runnableFieldIdx = NDEntryPointsProcessor.getRunnableIndex(fq_method_name);
			if(runnableFieldIdx >0){
				mv.visitVarInsn(Opcodes.ALOAD, runnableFieldIdx);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "saveParentThreadLocalsForThreadPool", "(Ljava/lang/Runnable;)V");
			}
		}
	
		@Override
		public void visitInsn(int opcode) {
			super.visitInsn(opcode);
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			super.visitMaxs(maxStack + 4, maxLocals + 1 );
		}
	}
}
