/*
 * Copies an input stream to a bulk-data connection in 16 KiB chunks on its own thread and stops
 * early once a shared timeout flag is set; after a full copy it can delete the request's file. The
 * shared execUpDown object supplies that flag and the request details, and the caller's errMsg
 * collects send errors and IO failures.
 */
package com.dorrerio.ndutils.tool;

import com.dorrerio.ndutils.NDBulkDataConnection;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.IOException;
import java.io.InputStream;

class DownloadFileWorker extends Thread {

  InputStream inputStream;
  NDBulkDataConnection ndBulkDataconn;
  /**
   * Shared with the caller and passed to each send, so error text from the connection and from
   * this thread ends up in one buffer.
   */
  StringBuilder errMsg;
  /**
   * Its downloaduploadTimoutOccurred flag is set elsewhere and checked before every chunk; its
   * request supplies the operation type, the delete flag and the file.
   */
  NDHandleUploadDownload.ExecuteUploadDownloadReq execUpDown;

    DownloadFileWorker(InputStream inputStream,NDBulkDataConnection ndBulkDataconn,StringBuilder errMsg,NDHandleUploadDownload.ExecuteUploadDownloadReq execUpDown) {
       this.inputStream = inputStream;
       this.ndBulkDataconn = ndBulkDataconn;
       this.errMsg = errMsg;
       this.execUpDown = execUpDown;
    }
    
    /*
      * This function reads the InputStream and sends it to the connection. It stops with a timeout exception
      * once the flag 'downloaduploadTimoutOccurred' has been set to true.
      */ 
    @Override
    public void run() {
      try{
        // read the file content in chunks and send each chunk.
        byte[] buffer = new byte[16 * 1024];
        // The last read may fill only part of the buffer, so only nRead bytes are sent; the loop
        // ends when read returns -1.
        int nRead = 0;

        // read  from input stream
        while ((nRead = inputStream.read(buffer)) != -1) {
          // stop sending as soon as the timeout flag is set
          if( execUpDown.downloaduploadTimoutOccurred)
          {
            // A chunk already read when the flag is seen is not sent, and the trailing lines and
            // file deletion below are skipped too.
            throw new NDSendFileTimoutException ("Timeout occurred while sending file content");
          }
          ndBulkDataconn.sendOutputUsingByteBuffer(buffer, nRead, errMsg);
        }
        
        // operation type 3 gets trailing blank lines
        if (execUpDown.uploadDownloadRequest.getOperationType() == 3)
        {
          // For operation type 3, two newline bytes are sent after the content.
          buffer="\n\n".getBytes();
                  
          ndBulkDataconn.sendOutputUsingByteBuffer(buffer,buffer.length,errMsg);
        }


        // Reached only after the whole stream was sent; the file is deleted only if it exists and
        // is writable, and the delete flag is cleared whether deletion happened, was skipped or
        // threw.
        if(execUpDown.uploadDownloadRequest.getDeleteFile()){
                  try {
                    if (execUpDown.uploadDownloadRequest.getFileObj().exists() && execUpDown.uploadDownloadRequest.getFileObj().canWrite()) {
                      if(NDSys.getBCITrace() > 0)
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "File exsist...." + execUpDown.uploadDownloadRequest.getFileObj().getName() + "Going to deleting it.....");
                      execUpDown.uploadDownloadRequest.getFileObj().delete();
                      if(NDSys.getBCITrace() > 0)
                      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "File successfully Deleted");
                    }
                    execUpDown.uploadDownloadRequest.setDeleteFile(false);
                  } catch (Exception e) {
                    execUpDown.uploadDownloadRequest.setDeleteFile(false);
                    if (NDSys.getEnableBCIErrorlog() > 0)
                      NDListener.logBCIError(Server.TestRunIDValue, "NDHandleUploadDownload","executeRequest", "Unable to delete file ", e);
                  }
        }
      } catch (IOException ie) {
         // IO failures are recorded in errMsg for the caller, while a timeout or other exception
         // is only logged, and only when BCI tracing is on.
         errMsg.append("IOException occured while sending file content: ").append(ie.getMessage());
         if (NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDHandleUploadDownload|DownloadFileWorker","run", "IOException occured while monitoring the timeout in downloading file:" , ie);
      } catch(NDSendFileTimoutException te){
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDHandleUploadDownload|DownloadFileWorker","run", "Timeout Exception occured while monitoring the timeout in downloading file:" , te); 
      } catch (Exception e) {
           if(NDSys.getBCITrace() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDHandleUploadDownload|DownloadFileWorker","run", "Exception occured while monitoring the timeout in downloading file:" , e); 
      }
      
    }



  }
