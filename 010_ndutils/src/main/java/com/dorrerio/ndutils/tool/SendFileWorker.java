/*
 * Copies a file stream to a bulk data connection on its own thread, 16384 bytes at a time, until
 * the end of the stream. Before each send it checks the static
 * NDExecuteScriptCommand.sendFileTimoutOccurred flag and stops when that flag is true. errMsg is
 * shared with the caller: it is passed into each send and quoted in the general error log.
 */
package com.dorrerio.ndutils.tool;

import com.dorrerio.ndutils.NDBulkDataConnection;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.FileInputStream;
import java.io.IOException;

/*
 * This class use to send binary file content
 */
class SendFileWorker extends Thread {

  FileInputStream inputStream;
  NDBulkDataConnection ndBulkDataconn;
  StringBuilder errMsg; 
  SendFileWorker(FileInputStream inputStream, NDBulkDataConnection ndBulkDataconn, StringBuilder errMsg)
  {
    this.inputStream = inputStream;
    this.ndBulkDataconn = ndBulkDataconn;
    this.errMsg = errMsg;
  }
  
  class NDSendFileTimoutException extends Exception {
    
    public NDSendFileTimoutException(String msg) {
      super(msg);
    } 
  }
  
  @Override
  public void run()
  {
    byte[] buffer = new byte[16384];
    try {
      int nRead = 0;
      while ((nRead = inputStream.read(buffer)) != -1) {
         // Checked after the read and before the send, so when the flag is set the chunk just read
         // is dropped and the receiver holds only the earlier chunks.
         if(NDExecuteScriptCommand.sendFileTimoutOccurred){
          throw new NDSendFileTimoutException("Timeout occurred while sending file content");
        }
        // Only the first nRead bytes are valid, because the buffer is reused on every read.
        ndBulkDataconn.sendOutputUsingByteBuffer(buffer, nRead, errMsg);
      }
    } catch (IOException ie) {
       // Each failure ends the thread, and logging happens only when BCI trace is above zero.
       if(NDSys.getBCITrace() > 0)
       NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|SendFileWorker", "run", "IOException occured while monitoring the timeout in sending file:", ie);
    }
    catch(NDSendFileTimoutException te) {
      if(NDSys.getBCITrace() > 0)
       NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|SendFileWorker", "run", "IOException occured while monitoring the timeout in sending file:", te);
    }
    catch(Exception e) {
      if(NDSys.getBCITrace() > 0)
      NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|SendFileWorker", "run", "Exception occured while monitoring the timeout in sending file:" + errMsg.toString(), e);
   }
  }
}
