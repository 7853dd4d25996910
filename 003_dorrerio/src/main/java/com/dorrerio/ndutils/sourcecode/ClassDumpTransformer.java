/*
 * Sends each class passing through this transformer to the collector as an announcement line
 * carrying its byte size and dotted name, followed by the raw class bytes. The class itself is
 * left unchanged.
 */
package com.dorrerio.ndutils.sourcecode;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class ClassDumpTransformer implements ClassFileTransformer {
	// Keeps each announcement and its raw bytes together on the stream.
	private static final Object DUMP_LOCK = new Object();

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		try {
			// A null className makes replace throw; the catch logs it and the class is still left
			// unchanged.
			String clname = className.replace('/', '.');
			if (null == classfileBuffer) return null;
		
			synchronized (DUMP_LOCK) {
			sendClassAckMessageToNDC(clname,classfileBuffer.length);
		
		  Server.sendOutputUsingByteBuffer(classfileBuffer, classfileBuffer.length);
			}
			
		} catch (Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, className, "transform", "Exception Occured while parsing message from NDCollector...", e);
		}
		// Returning null keeps the class bytes exactly as they were loaded or redefined.
		return null;
	}

	private void sendClassAckMessageToNDC(String clname, int size) {
	  try {
  	  // For a 1024-byte class com.a.B the line reads
  	  // nd_control_rep:action=sending_classContent_transfer;Size=1024;FQC=com.a.B; and gives the
  	  // byte count of the content sent right after it.
  	  String reply = "nd_control_rep:action=sending_classContent_transfer;Size="+size+";FQC="+clname+";\n";
  	  NDListener.logBCITrace(Server.TestRunIDValue, "", reply, "");
        
  	  Server.sendOutput(reply);  	
	  }catch(Exception ex) {
	    NDListener.logBCIError(Server.TestRunIDValue, clname, "sendClassAckMessageToNDC", "Exception Occured while parsing message from NDCollector...", ex);
	  }
  }
}
