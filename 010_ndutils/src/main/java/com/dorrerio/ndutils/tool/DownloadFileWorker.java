/*
 * Streams a file's bytes to the bulk data connection on its own thread, in 16 KB chunks, stopping
 * early once the shared upload/download timeout flag is set. The caller supplies the open stream,
 * the connection and a shared error buffer; IOException text is appended to that buffer, while
 * timeouts and other exceptions are only logged.
 */
package com.dorrerio.ndutils.tool;

import com.dorrerio.ndutils.NDBulkDataConnection;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.FileInputStream;
import java.io.IOException;

//Worker Class to send file content over the bulk data connection
class DownloadFileWorker extends Thread {
  FileInputStream inputStream;
  NDBulkDataConnection ndBulkDataconn;
  StringBuilder errMsg;
  // this constructor sets the fields of this class
  DownloadFileWorker( FileInputStream inputStream, NDBulkDataConnection ndBulkDataconn, StringBuilder errMsg) {
    this.inputStream = inputStream;
    this.ndBulkDataconn = ndBulkDataconn;
    this.errMsg = errMsg;   
  }

  public void run() {
    try {
      byte buffer[] = new byte[16384];
      int nRead = 0;
      // Each pass sends only nRead bytes, so the last chunk of a file is not padded with stale
      // buffer data; a 17384-byte file goes out as 16384 bytes and then 1000.
      while ((nRead = inputStream.read(buffer)) != -1) {
        //Send the file data to bulkDataServer in chunks
        if(NDHandleUploadDownload.downloaduploadTimoutOccurred) {
          // The flag is checked before every send, so once it flips the chunk just read is dropped
          // and the loop ends.
          throw new NDSendFileTimoutException("Timeout occurred while sending file content");
        }
        ndBulkDataconn.sendOutputUsingByteBuffer(buffer, nRead, errMsg);
      } 
    }
    catch(IOException ie) {
      errMsg.append("IOException occured while sending file content: ").append(ie.getMessage());
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDHandleUploadDownload|DownloadFileWorker", "run", "IOException occured while monitoring the timeout in downloading file:", ie);
    }
    catch(NDSendFileTimoutException te) {
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDHandleUploadDownload|DownloadFileWorker", "run", "Timeout Exception occured while monitoring the timeout in downloading file:", te);
    }
    catch(Exception e) {
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDHandleUploadDownload|DownloadFileWorker", "run", "Exception occured while monitoring the timeout in downloading file:", e);
    }
  }
}
