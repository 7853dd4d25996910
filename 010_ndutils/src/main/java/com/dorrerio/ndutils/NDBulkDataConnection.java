/*
 * Opens a TCP socket to the NDC host and port held in NDSettings, then sends strings or byte
 * ranges over it and flushes after every write. Each connect and send method comes in two forms:
 * one that only logs failures, and one that appends a fixed message to the caller's errorMsg and
 * throws an Exception built from that buffer. The output stream is null until a connect succeeds,
 * so a send before that fails inside its try block. closeSocket releases the stream first and then
 * the socket.
 */
package com.dorrerio.ndutils;

import java.io.OutputStream;
import java.net.Socket;

/**
 * Holds one socket to the NDC host and port read from NDSettings at connect time, and writes
 * through that socket's output stream.
 */
public class NDBulkDataConnection
{	
	
	public NDBulkDataConnection(StringBuilder errorMsg) 
	{
		// Failures are appended to errorMsg; the exception is caught here and not rethrown.
		try
		{
			makeNewConnection(errorMsg);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Makes no connection, so makeNewConnection must succeed before any send.
	 */
	public NDBulkDataConnection() 
	{
	}

	public Thread serverThread = null;
	public Socket bulkDataSocket;
	private OutputStream os = null;	// output stream of the bulk data socket
	
	public void makeNewConnection()
	{
		try 
		{
	  		if (NDSys.getBCITrace() > 3) 
		  		NDListener.logBCITrace(Server.TestRunIDValue, "", "NDC Host : " + NDSettings.ndBCISettings.getNDCHost() + "NDC Port :" + NDSettings.ndBCISettings.getNDCPort(), "");
			
			// Host and port are read again on each call, so a server switch written into
			// NDSettings by NDCServerConfig takes effect at the next connect; the constructor
			// blocks until connected or failed.
			bulkDataSocket = new Socket(NDSettings.ndBCISettings.getNDCHost(), NDSettings.ndBCISettings.getNDCPort());

	  		if (NDSys.getBCITrace() > 0) 
		  		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bulk data Connection Established successfully :" + bulkDataSocket.toString() + '\n'+ '\n');
		  		
	        // Assigned only after the socket opens, so on failure os keeps whatever stream this
	        // instance's earlier connection left.
	        os = bulkDataSocket.getOutputStream();
		} 
		catch (Exception e) 
		{
	  		if (NDSys.getBCITrace() > 0) 
		  		NDListener.logBCIError(Server.TestRunIDValue, "NDBulkDataConnection", "makeNewConnection", "Exception while creating BulkDataConnection", e);
		}
	}
	
	/**
	 * Unlike the no-argument form, failures are reported to the caller as well as logged.
	 */
	public void makeNewConnection(StringBuilder errorMsg) throws Exception
	{
		try 
		{
	  		if (NDSys.getBCITrace() > 3) 
	  		  	NDListener.logBCITrace(Server.TestRunIDValue, "", "NDC Host : " + NDSettings.ndBCISettings.getNDCHost() + "NDC Port :" + NDSettings.ndBCISettings.getNDCPort(), "");
			
			bulkDataSocket = new Socket(NDSettings.ndBCISettings.getNDCHost(), NDSettings.ndBCISettings.getNDCPort());

	  		if (NDSys.getBCITrace() > 0) 
	  		  	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bulk data Connection Established successfully :" + bulkDataSocket.toString() + '\n'+ '\n');
		  		
	        os = bulkDataSocket.getOutputStream();
		} 
		catch (Exception e) 
		{
			errorMsg.append("Exception while creating BulkDataConnection");
	  		if (NDSys.getBCITrace() > 0) 
		  		NDListener.logBCIError(Server.TestRunIDValue, "NDBulkDataConnection", "makeNewConnection", "Exception while creating BulkDataConnection", e);
	  		// The thrown message is the whole buffer, so earlier text is kept: a buffer holding
	  		// "A;" gives "A;Exception while creating BulkDataConnection".
	  		throw new Exception(errorMsg.toString());
		}
	}

	public void sendOutput(String output) 
	{
        // getBytes uses the platform default charset.
        byte outputByteBuffer[] = output.getBytes();
        sendOutputUsingByteBuffer(outputByteBuffer, outputByteBuffer.length);
  		// Runs even when the send failed, because the send only logs its errors.
  		if (NDSys.getBCITrace() > 5) 
	  		NDListener.logBCITrace(Server.TestRunIDValue, "", "Sending Output:" + output, "");
	}

	public void sendOutputUsingByteBuffer(byte[] byteBuf, int numReadBytes) 
	{
		try
        {
			// Writes bytes 0 to numReadBytes-1; a count outside the buffer throws, which is caught
			// and logged here.
			os.write(byteBuf, 0, numReadBytes);
            os.flush();
		}
	 	catch (Exception e) 
	 	{
	  		if (NDSys.getBCITrace() > 0) 
		  		NDListener.logBCIError(Server.TestRunIDValue, "NDBulkDataConnection", "sendOutputUsingByteBuffer", "Exception in sending result,Connection may broken , ", e);
	
    	}	
	}

	/**
	 * Same write and flush, but a failure is appended to errorMsg and rethrown.
	 */
	public void sendOutputUsingByteBuffer(byte[] byteBuf, int numReadBytes,StringBuilder errorMsg) throws Exception
	{	
		try
		{
			os.write(byteBuf, 0, numReadBytes);
            os.flush();
		}
	 	catch (Exception e) 
	 	{
	 		errorMsg.append("Exception while Sending data in NDBulkDataConnection case");
	 		if (NDSys.getBCITrace() > 0) 
		  		NDListener.logBCIError(Server.TestRunIDValue, "NDBulkDataConnection", "sendOutputUsingByteBuffer", "Exception in sending ,Connection may broken , ", e);
	 		throw new Exception(errorMsg.toString());
	 	}
	 }

	public void closeSocket(StringBuilder errorMsg)
	{
		try
		{
				if (null != os) 
				{
					try
					{
						// A flush failure is logged on its own so that the stream and socket still
						// get closed.
						os.flush();
					}
					catch (Exception e)
					{
						if (NDSys.getBCITrace() > 0) 
							NDListener.logBCIError(Server.TestRunIDValue, "NDBulkDataConnection", "Close Socket in Bulk data connection", "Exception while flushing.", e);
					}
					os.close();
					// Clearing os makes a repeat closeSocket skip the stream, and sends fail until
					// a reconnect.
					os = null;
				}
			
				if (null != bulkDataSocket) 
   					 bulkDataSocket.close();

				// The reference is dropped only once isClosed confirms the close; if close throws,
				// the outer catch logs the error and bulkDataSocket is kept.
				if (null != bulkDataSocket && bulkDataSocket.isClosed()) 
				{
					if (NDSys.getBCITrace() > 0) 
        		  		NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bulk Data Connection closed Successfully for " +bulkDataSocket.toString()+'\n'+'\n');
					bulkDataSocket  = null;
				}
   		} 
		catch (Exception e) 
		{
      		if (NDSys.getBCITrace() > 0) 
			{
		  		NDListener.logBCIError(Server.TestRunIDValue, "NDBulkDataConnection", "Close Socket in Bulk data connection", "Exception occured.", e);
	  		}

      	}
	}
}
