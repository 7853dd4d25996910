/*
 * Runs as its own thread, copying fileSize bytes read from a Connection into a FileOutputStream,
 * in chunks of up to 16384 bytes. Before each write it checks the downloaduploadTimoutOccurred
 * flag on the shared ExecuteUploadDownloadReq and stops with a timeout exception if the flag is
 * set. A short stream, a read, write or connection failure, or a timeout is logged according to
 * NDSys's error or trace settings. The output stream is closed in every case.
 */
package com.dorrerio.ndutils.tool;

import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.agent.impl.ConnectionException;
import com.dorrerio.ndutils.NDBulkDataConnection;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class UploadFileWorker extends Thread {

  long fileSize;
  Connection connect;
  FileOutputStream fileOutputStream;
  OutputStream outStream;
  NDBulkDataConnection ndBulkDataconn;
  /**
   * 8192*2 = 16384 bytes, the most asked for in one read.
   */
  byte [] buffer = new byte[8192*2];
  StringBuilder cmdOutput;
  NDHandleUploadDownload.ExecuteUploadDownloadReq execUpDown;

  UploadFileWorker(Connection connect, FileOutputStream fileOutputStream, NDBulkDataConnection ndBulkDataconn, long fileSize,NDHandleUploadDownload.ExecuteUploadDownloadReq execUpDown ) {
    this.connect = connect;
    this.fileOutputStream = fileOutputStream;
    this.fileSize = fileSize;
    this.ndBulkDataconn = ndBulkDataconn;
    this.execUpDown = execUpDown;
  }

  @Override
  public void run()
  {
    try
    {     
      // Each read asks for min(16384, bytes left), e.g. 20000 left gives 16384 then 3616, so it
      // never reads past the file; the loop ends when fileSize reaches 0 or readResponse returns 0
      // or less.
      int count = 0;
      
        /**
         * Here we have to check the fileSize again,bcz if we are getting file Size 0,
         * File is "".
         */
        while(fileSize > 0 && (count = connect.readResponse(buffer, 0, (int)Math.min(buffer.length, fileSize))) > 0)
        {
          // The flag on the shared request object is checked only between reads, so a blocked read
          // is not interrupted by it.
          if(execUpDown.downloaduploadTimoutOccurred)   
            throw new NDSendFileTimoutException("Time occurred while uploading file content");
          // If the loop exits on an exception the stream is closed in the finally block.
          fileOutputStream.write(buffer, 0, count);
          fileSize -= count;
        }

      // Bytes left here mean readResponse ended early, e.g. 100 bytes short reports remaining
      // bytes: 100.
      if(fileSize > 0)
        throw new IOException("Connection ended before the full file content was received, remaining bytes: " + fileSize);

      fileOutputStream.flush();
      fileOutputStream.close();
    }
    catch(IOException ie)
    {
      if(NDSys.getEnableBCIErrorlog() >0)
        NDListener.logBCIError(Server.TestRunIDValue, "UploadFileWorker", "run", "IOException occured while monitoring the timeout in Uploading file:", ie);
    }
    catch(NDSendFileTimoutException te)
    {
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "UploadFileWorker", "run", "IOException occured while monitoring the timeout in uploading file:", te);
    }
    catch(ConnectionException e)
    {
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "UploadFileWorker", "run", "ConnectionException occured while monitoring the timeout in uploading file:", e);
    }
    finally
    {
      try
      {
        // Repeating close after a normal close has no effect on a FileOutputStream; its
        // IOException is ignored so the thread ends without another log.
        fileOutputStream.close();
      }
      catch(IOException ignored)
      {
      }
    }
  }
}
