package com.dorrerio.ndutils.tool;

import com.dorrerio.ndutils.NDBulkDataConnection;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * This class use to upload file
 */
class UploadFileWorker extends Thread {

  InputStream inputStrem;
  long fileSize;
  FileOutputStream fileOutputStream;
  OutputStream outStream;
  NDBulkDataConnection ndBulkDataconn;
  byte[]buffer = new byte[16384];
  StringBuilder cmdOutput ;
  
  UploadFileWorker(InputStream inputStrem, FileOutputStream fileOutputStream, NDBulkDataConnection ndBulkDataconn, long fileSize)
  {
    this.inputStrem = inputStrem;
    this.fileOutputStream = fileOutputStream;
    this.fileSize = fileSize;
    this.ndBulkDataconn = ndBulkDataconn;
  }
  
  @Override
  public void run()
  {
    try {
      BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStrem);
    
      int count = 0;
      // fileSize bounds the copy, so bytes after the declared size are left unread on the stream;
      // a read of 0 or -1 ends the loop early and the short file is reported as an error.
      while ((fileSize > 0) && (count = bufferedInputStream.read(buffer, 0, (int) Math.min(buffer.length, fileSize))) > 0) {
        // Checked after the read but before the write, so the chunk just read is dropped when a
        // timeout is flagged.
        if(NDHandleUploadDownload.downloaduploadTimoutOccurred) {
          throw new NDSendFileTimoutException("Time occurred while uploading file content");
        }
          fileOutputStream.write(buffer, 0, count);
          fileSize -= count;
      }
      if(fileSize > 0)
        throw new IOException("Connection ended before the full file content was received, remaining bytes: " + fileSize);
      fileOutputStream.flush();
      fileOutputStream.close();
    } catch (IOException ie) {
      if(NDSys.getEnableBCIErrorlog() > 0)
       NDListener.logBCIError(Server.TestRunIDValue, "UploadFileWorker", "run", "IOException occured while monitoring the timeout in Uploading file:", ie);
    }
    catch(NDSendFileTimoutException te) {
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "UploadFileWorker", "run", "IOException occured while monitoring the timeout in uploading file:", te);
    }
    finally {
      try {
        fileOutputStream.close();
      } catch (IOException ignored) {
      }
    }
  }
  
}
