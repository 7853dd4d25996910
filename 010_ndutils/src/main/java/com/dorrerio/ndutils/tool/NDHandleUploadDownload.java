/*
 * Handles file upload and download requests that arrive as text messages of the form
 * "header:Key=value;Key=value". handleUploadDownload works out the reply name from the header, and
 * parseUploadDownloadClientMsg turns the fields into an UploadDownloadRequest. Parsing also checks
 * that the target file stays inside an allowed folder and prepares the file on disk; every failure
 * sends an error reply through Server and yields null. For a valid request a Success reply goes
 * out, a fresh NDBulkDataConnection is opened, and an ExecuteUploadDownloadReq runs on a daemon
 * thread. That thread announces the transfer over the bulk connection, then streams the data
 * through a worker thread for at most the request's timeout. The static fields thread,
 * downloaduploadTimoutOccurred and id are shared by every request in the process.
 */
package com.dorrerio.ndutils.tool;

import com.dorrerio.ndutils.NDBulkDataConnection;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NDHandleUploadDownload {

  /**
   * FileType codes stored in UploadDownloadRequest.fileType; the field's default of 0 means no
   * FileType field was parsed, which the validation below rejects.
   */
  private static final int SCRIPT_FILE = 1;
  private static final int LOG_FILE = 2;
  private static final int CONFIG_FILE = 3;
  private static final int JAD_FILE = 4;
  private static final int CUSTOM_PATH_FILE = 5;
  /**
   * Operation codes; they live in a different field from the file type codes, so sharing the
   * values 1 and 2 with SCRIPT_FILE and LOG_FILE causes no clash.
   */
  private static final int DOWNLOAD_FILE = 1;
  private static final int UPLOAD_FILE = 2;


  /**
   * Refers to the transfer thread started most recently; each accepted request overwrites it, so
   * earlier threads are no longer reachable from here.
   */
  public static Thread thread = null;
  /**
   * Set to false when a transfer starts and to true when its wait on the worker ends. Every upload
   * and download writes this one flag, so it only reflects the latest transfer.
   */
  public static boolean downloaduploadTimoutOccurred = false;
  /**
   * Last request id parsed by any call, kept static so the catch-all in
   * parseUploadDownloadClientMsg can still put an Id in its reply. A request without an Id field
   * therefore reports the previous request's id.
   */
  private static int id = -1;
  private final static String className = "NDHandleUploadDownload";

  /**
   * Builds a request from clientMsg, or sends the matching error reply on replyMsg and returns
   * null. Checks run in this order: mandatory fields, folder containment, then download
   * readability or upload file creation. Any unexpected exception, such as a field without "=",
   * ends in the catch-all error reply.
   */
  public UploadDownloadRequest parseUploadDownloadClientMsg(String clientMsg, String replyMsg){
    try {
      UploadDownloadRequest uploadDownloadRequest =  new UploadDownloadRequest();
      // Only the text between the first and second colon is parsed, so anything after a second
      // colon in the message is dropped.
      String[] headerRequest = clientMsg.split(":");

      // Any other replyMsg leaves operationType at 0. Both the download and upload checks below
      // are then skipped, and executeRequest later does nothing.
      if (replyMsg.equals("upload_file_rep")) {
        uploadDownloadRequest.setOperationType(UPLOAD_FILE);
      } else  if (replyMsg.equals("download_file_rep")) {
        uploadDownloadRequest.setOperationType(DOWNLOAD_FILE);
      }

      String[] allFields = headerRequest[1].split(";"); 
      
      for(String eachField : allFields){
        // A field with no "=" makes keyAndValue[1] throw, which jumps to the outer catch. Unknown
        // keys are ignored, and a repeated key overwrites the earlier value.
        String[] keyAndValue = eachField.split("=");
        if(keyAndValue[0].equals("FileName")) {
          uploadDownloadRequest.setFileName(keyAndValue[1]);
        } else if(keyAndValue[0].equals("FileType")) {
          // Known type names map to fixed subfolders of the ND home and set the directory at the
          // same time as the type. For example, FileType=logs with FileName=a.txt gives
          // <NDHome>/logs/a.txt.
          if (keyAndValue[1].equals("log")|| keyAndValue[1].equals("logs")) {
            uploadDownloadRequest.setFileType(LOG_FILE);
            uploadDownloadRequest.setFilePath(NDSys.getNDHome()+ "/logs/");

          } else if(keyAndValue[1].equals("scripts") || keyAndValue[1].equals("script")){
            uploadDownloadRequest.setFileType(SCRIPT_FILE);
            uploadDownloadRequest.setFilePath(NDSys.getNDHome()+ "/scripts/");
          } else if(keyAndValue[1].equals("jad")) {
            uploadDownloadRequest.setFileType(JAD_FILE);
            uploadDownloadRequest.setFilePath(NDSys.getNDHome() + "/InsClassInByteCode/");
          } else if (keyAndValue[1].equals("config")) {
            uploadDownloadRequest.setFileType(CONFIG_FILE);
            uploadDownloadRequest.setFilePath(NDSys.getNDHome()+ "/config/");
          } else {//NAME OF THE DIRECTORY 
            uploadDownloadRequest.setFileType(CUSTOM_PATH_FILE);
            uploadDownloadRequest.setFilePath(keyAndValue[1]);
          }	
        } else if (keyAndValue[0].equals("TimeOut")) {
          // An unparsable value leaves the earlier timeout in place, and -1 if none was set; -1 is
          // replaced by the 600000 ms default.
          uploadDownloadRequest.setTimeOut(keyAndValue[1]);
          if (-1 == uploadDownloadRequest.getTimeOut()) { //IF INVALID TIME OUT SET TO DEFAULT TIME OUT
            uploadDownloadRequest.setTimeOut("600000");
          }
        } else if(keyAndValue[0].equals("Id")) {
          // The id is copied to the static field right away, so an exception later in parsing can
          // still report it.
          uploadDownloadRequest.setRequestId(keyAndValue[1]);
          id = uploadDownloadRequest.getRequestId();
        } else if(keyAndValue[0].equals("Size")) {
          // A missing or unparsable Size leaves the size at 0, which an upload request rejects
          // further down.
          uploadDownloadRequest.setFileSize(keyAndValue[1]);
        }

      }

      // Covers requests that carry no TimeOut field at all; a value of 0 passes through and later
      // makes Thread.join wait without limit.
      if (-1 == uploadDownloadRequest.getTimeOut()) { //NO TIME OUT GIVEN, SET TO DEFAULT TIME OUT
        uploadDownloadRequest.setTimeOut("600000");
      }

      // Only the first missing item is reported, in the order FileType, FileName, FilePath, Id.
      if(uploadDownloadRequest.getFileType() == 0) {
        Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Mandatory field FileType is missing in request\n");
        if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Mandatory field FileType is missing in request\n", "");
        return null;
      } else if(null == uploadDownloadRequest.getFileName()) {
        Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Mandatory field FileName is missing in request\n");
        if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Mandatory field FileName is missing in request\n", "");
        return null;
      } else if(null == uploadDownloadRequest.getFilePath()) {
        Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Mandatory field FilePath is missing in request\n");
        if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Mandatory field FilePath is missing in request\n", "");
        return null;
      } else if(uploadDownloadRequest.getRequestId() == -1) {
        Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Invalid request id\n");
        if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Invalid request id\n", "");
        return null;
      }

      /*
       * CREATE FILE OBJECT & THROW ERR MSG IF IT DOES NOT EXIST TO DOWNLOAD FILES  FOR UPLOAD THE FILE FILE 
       * IS  NOT THERE THEN CREATE IT
       * IF FILE IS NOT PRESENT AND WE ARE NOT ALOWED TO CREATE THEN SEND ERROR MSG
       * IF UNABLE TO CREATE A FILE THROW AN ERROR MSG 
       */
      //IF FILE EXISTS WILL BE OVER WRITTEN
      File file = new File(uploadDownloadRequest.getFilePath(), uploadDownloadRequest.getFileName());
      // Known types must stay inside their own subfolder, and custom directories must stay inside
      // the ND home. A name like "../config/x" with FileType=logs resolves outside <NDHome>/logs/
      // and is rejected. isInsideFolder may throw IOException, which goes to the outer catch.
      if(!isInsideFolder(new File(uploadDownloadRequest.getFileType() == CUSTOM_PATH_FILE ? NDSys.getNDHome() : uploadDownloadRequest.getFilePath(), "."), file)) {
        Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Invalid file name;\n");
        if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Invalid file name;\n", "");
        return null;
      }
      if(uploadDownloadRequest.getOperationType() == DOWNLOAD_FILE) {
        // A download needs an existing, readable file; the transfer later reads it with
        // FileInputStream.
        if( !(file.exists() && file.canRead()) ) {
          Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Download file does not exsist/read permisson is not present;\n");
          if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Download file does not exsist/read permisson is not present;\n", "");
          return null;
        } else {
          if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "file to Download exists & has permisson to read");
        }	  	
      }

      if(uploadDownloadRequest.getOperationType() == UPLOAD_FILE) {
        boolean result = false;
        // The upload size must be a positive number of bytes; it is also handed to
        // UploadFileWorker as the amount to expect.
        if (uploadDownloadRequest.getFileSize() <= 0) {
          Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Invalid file size \n");
          if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue, className, "", "Invalid file size " + clientMsg);
          return null;  
        }

        try {
          // createNewFile returns true only when it made a new empty file and false when the file
          // already existed. The branches below combine this result with canWrite to tell the four
          // cases apart.
          result = file.createNewFile();
          if (result && file.canWrite()) { // IF FILE IS CREATED SUCCESSFULLY
            if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, className, "", " New upload file created Successfully\n");
          } else if (result && !file.canWrite()) {
            Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=upload file created but  does not have write permissin\n");
            if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, className, "", " upload file created but  does not have write permissin\n");
            return null;
          } else if (!file.canWrite()) {//FILE EXISTS
            Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=upload file  do not have write permissin\n");
            if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, className, "", " upload file  do not have write permissin\n");
            return null;
          }else {// INCASE FILE EXSTIS AND CONTENT IS BEENG OVERWRITTEN
            if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue, className, "", "File already exsist,Going to overwrite the file");
          }
        } catch (IOException e) { //FILE CREATING EXCEPTION
          Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Unable to create the file\n");
          if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Unable to create the file\n", "");
          if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue,  className, "", "Unable to create the file,Some Exception occured ,ignoring - " + clientMsg, e);
          return null;
        }
      }
      // The file object is what the transfer code opens, so it must be set before the request is
      // returned.
      uploadDownloadRequest.setFileObj(file);
      return uploadDownloadRequest;
    } catch (Exception e) {// PARSING
      // Uses the static id because the local request object is out of scope here; the exception
      // text is sent to the client as well as logged.
      Server.sendOutput(replyMsg + ":Id=" + id + ";Result=Error;Output=Exception Occured while parsing the message, Exception - " + e + "\n");
      if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + id + ";Result=Error;Output=Exception Occured while parsing the message\n", "");
      if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue, className, "", "Exception while parsing ignoring-" + clientMsg, e);
      return null;
    }

  }

  /**
   * Resolves both paths canonically, removing "." and ".." and following symlinks, then tests for
   * a string prefix. Callers pass base as new File(dir, "."), which canonicalises to dir itself.
   */
  private static boolean isInsideFolder(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // Appending the separator stops a sibling such as /nd/logs2/x from matching base /nd/logs.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    // The length test rejects a file that resolves to the base folder itself, for example an empty
    // or "." file name.
    return filePath.startsWith(prefix) && filePath.length() > prefix.length();
  }

  /**
   * Parsed request holding the transfer parameters; its setters take raw strings and keep the
   * previous value when parsing fails. The sentinels are fileType 0, requestId -1, timeOut -1 and
   * filesize 0.
   */
  static class UploadDownloadRequest {
    private int fileType;
    private String filePath;
    private String fileName;
    private int requestId = -1;
    private int operationType;
    private long filesize;

    private File fileObj;
    private long timeOut = -1;

    public UploadDownloadRequest() {
    }

    public File getFileObj() {
      return fileObj;
    }

    public void setFileObj(File fileObj) {
      this.fileObj = fileObj;
    }

    public long getFileSize() {
      return filesize;
    }

    /**
     * Parse failures are only logged, so the caller sees the size unchanged (0 unless set before).
     */
    public void setFileSize(String file_size) {
      try {
        filesize = Long.parseLong(file_size);
      }catch (Exception e){
        if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue, "UploadDownloadRequest", "", "Exception occured while parsing size/invalid size" + e);
      }
    }

    public String getFileName() {
      return fileName;
    }
    public void setFileName(String fileName) {
      try{
        this.fileName = fileName;	
      }catch (Exception e){
        if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue, "UploadDownloadRequest", "", "Exception occured while parsing fileName/invalid fileEntry" + e);
      }
    }

    public int getFileType() {
      return fileType;
    }
    public void setFileType(int fileType) {
      try{
        this.fileType = fileType;
      }catch (Exception e){
        if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue, "UploadDownloadRequest", "", "Exception occured while parsing fileType/invalid fileType" + e);
      }
    }

    public long getTimeOut() {
      return timeOut;
    }
    /**
     * Parse failures are only logged; parseUploadDownloadClientMsg detects the unchanged -1 and
     * applies the default.
     */
    public void setTimeOut(String timeOut) {
      try{
        this.timeOut = Long.parseLong(timeOut);
      }catch (Exception e){
        if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue, "UploadDownloadRequest", "", "Exception occured while parsing timeout/invalid timeout" + e);
      }
    }

    public String getFilePath() {
      return filePath;
    }

    public void setFilePath(String filePath) {
      this.filePath = filePath;
    }
    public int getRequestId() {
      return requestId;
    }
    /**
     * Parse failures leave requestId at -1, which parsing then rejects as an invalid request id.
     */
    public void setRequestId(String requestId) {
      try{
        this.requestId = Integer.parseInt(requestId);
      }catch (Exception e){
        if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue, "UploadDownloadRequest", "", "Exception occured while parsing Id/invalid Id" + e);
      }
    }
    public int getOperationType() {
      return operationType;
    }
    public void setOperationType(int operationType) {
      this.operationType = operationType;
    }
  }

  /**
   * Runs one validated request on its own thread, using a bulk data connection that was opened
   * before the thread started. Every path through executeRequest closes that connection when it
   * ends.
   */
  static class ExecuteUploadDownloadReq implements Runnable {

    final UploadDownloadRequest uploadDownloadRequest;
    final NDBulkDataConnection ndBulkDataconn;

    public ExecuteUploadDownloadReq(UploadDownloadRequest uploadDownloadRequest,  NDBulkDataConnection ndBulkDataconn) {
      this.uploadDownloadRequest = uploadDownloadRequest;
      this.ndBulkDataconn = ndBulkDataconn;
    }	


    public void run() {
      executeRequest();
    }

    /*
     * DOWNLOAD START 
     */
    public void downloadFile() {
      // Streams the file out through DownloadFileWorker on a separate daemon thread and waits at
      // most the request timeout. The file stream and bulk socket are closed once the wait ends,
      // whether the worker finished or the time ran out.
      FileInputStream inputStream = null;
      DownloadFileWorker downloadFileWorker = null;
      StringBuilder errMsg = new StringBuilder();
      try {
        downloaduploadTimoutOccurred = false;

        // Throws if the file vanished or became unreadable after parsing; the catch below then
        // closes the socket and reports the failure.
        inputStream = new FileInputStream (uploadDownloadRequest.getFileObj());
        downloadFileWorker = new DownloadFileWorker (inputStream, ndBulkDataconn, errMsg);
        // WRITING USING A THREAD TO THE OUTPUT STREAM FROM INPUT STREAM 
        downloadFileWorker.setName("DaemonNDHandleDownload");
        // Daemon status keeps a stuck worker from holding the JVM open.
        downloadFileWorker.setDaemon(true);
        downloadFileWorker.start();
        try {
          // join returns when the worker ends or the timeout in milliseconds passes; a timeout of
          // 0 waits until the worker ends.
          downloadFileWorker.join(uploadDownloadRequest.getTimeOut());
          // Set as soon as the wait returns, with no check of whether the worker is still alive.
          downloaduploadTimoutOccurred = true;
        } catch (InterruptedException ex) {
          downloaduploadTimoutOccurred = true;
          if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue, className, "downloadFile", "InterruptedException is occured", ex);
          return;
        }
        finally {
          // Runs on both the normal and the interrupted path, so the stream and socket are
          // released even when the method returns early.
          closedownloadConnectionGracefully(inputStream);
        }
      } catch (Exception e) {		
        // Failures here are reported on the main Server channel, since the bulk connection is
        // being closed.
        ndBulkDataconn.closeSocket(null);
        Server.sendOutput("download_file_rep:Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Downloading faiedl!\n");
        if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", "download_file_rep:Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Downloading faiedl!\n", "");

        if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue, className, "downloadFile", "Exception while downloading file content", e);
        return ;
      }
    }

    /**
     * Closes the file stream first, then the bulk socket. If closing the stream throws, the socket
     * close here is skipped, but executeRequest's finally still closes it.
     */
    public void closedownloadConnectionGracefully(FileInputStream inputStream) {
      try {
        if(null != inputStream) {
          inputStream.close();
        }

        if (null != ndBulkDataconn) { //CLOSING SOCKET & INPUT, OUTPUT STREAMS TOO
          ndBulkDataconn.closeSocket(null);
        }
      }catch(Exception e) {
        if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue, className, "downloadFile", "Exception occured while close dataConnection after timeout", e);
      }
    }

    /*
     * DOWNLOAD END 
     */


    /*
     * UPLOAD START 
     */
    public void uploadFile() {

      // Receives fileSize bytes from the bulk socket into the target file through UploadFileWorker
      // on a daemon thread. It waits at most the request timeout, then closes the file, socket and
      // socket stream.
      long fileSize = uploadDownloadRequest.getFileSize();
      InputStream inputStrem = null;
      FileOutputStream fileOutputStream = null;
      UploadFileWorker uploadFileWorker = null;
      try {
        downloaduploadTimoutOccurred = false;

        inputStrem = ndBulkDataconn.bulkDataSocket.getInputStream();
        // FileOutputStream(File) truncates an existing file, which is how an existing upload
        // target gets overwritten.
        fileOutputStream = new FileOutputStream (uploadDownloadRequest.getFileObj());
        uploadFileWorker = new UploadFileWorker (inputStrem, fileOutputStream, ndBulkDataconn, fileSize); 
        // WRITING USING A THREAD TO THE OUTPUT STREAM FROM INPUT STREAM 
        uploadFileWorker.setName("DaemonNDHandleUpload");
        uploadFileWorker.setDaemon(true);
        uploadFileWorker.start();
        try {
          // Same timed wait as in downloadFile: it ends when the worker finishes or after the
          // timeout, and 0 means no limit.
          uploadFileWorker.join(uploadDownloadRequest.getTimeOut());
          downloaduploadTimoutOccurred = true;
        } catch (InterruptedException ex) {
          downloaduploadTimoutOccurred = true;
          if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue, className, "uploadFile", "InterruptedException is occured", ex);
          return;
        }
        finally {
          // Closes the streams whether the wait ended normally, timed out or was interrupted.
          closeUploadConnectionGracefully(inputStrem, fileOutputStream); 
        }
      } catch (Exception e) {		
        Server.sendOutput("upload_file_rep:Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Uploading failed!\n");
        if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", "upload_file_rep:Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Uploading failed!\n", "");

        if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue, className, "uploadFile", "Exception while uploading file content", e);
        return ;
      }
    }

    /**
     * Flushes and closes the file before closing the bulk socket, so data already written reaches
     * the file. Any exception stops the remaining steps and is only logged.
     */
    public void closeUploadConnectionGracefully(InputStream inputStream, FileOutputStream fileOutputStream) {
      try {
        if(null != fileOutputStream) {
          fileOutputStream.flush();
          fileOutputStream.close();
          // Setting the parameters to null only affects these local copies, not the caller's
          // variables.
          fileOutputStream = null;
        }

        if (null != ndBulkDataconn) { //CLOSING SOCKET & INPUT, OUTPUT STREAMS TOO
          ndBulkDataconn.closeSocket(null);
        }
        
        if(null != inputStream) {
          inputStream.close();
          inputStream = null;
        }

      }catch(Exception e) {
        if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue, className, "uploadFile", "Exception occured while close dataConnection after timeout", e);
      }
    }
    /*
     * UPLOAD END 
     */

    /*
     * MAIN LOGIC
     */
    private void executeRequest() {
      // Operation type 1 downloads and 2 uploads; any other value does nothing, and no socket is
      // closed on that path.
      if (uploadDownloadRequest.getOperationType() == DOWNLOAD_FILE) {  // DOWNLOAD FILE
        try {
          // Announces the transfer on the bulk connection with the agent's tier, server and
          // instance names. For downloads it also sends the file length read at this moment, so
          // that length can differ from what is actually streamed if the file changes.
          ndBulkDataconn.sendOutput("download_file_data_req" + ':' + "Id=" + uploadDownloadRequest.getRequestId() + ';' 
              + "FileName=" + uploadDownloadRequest.getFileName() + ';' + "Tier=" + NDSettings.ndBCISettings.getTierName()
              + ';' + "Server=" + NDSettings.ndBCISettings.getAppServerName() + ';' + "Instance=" + NDSettings.ndBCISettings.getAppName() + ';'+ "Size=" + uploadDownloadRequest.getFileObj().length() + ';' + '\n');

          if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", "download_file_data_req" + ':' + "Id=" + uploadDownloadRequest.getRequestId() + ';' + "FileName=" + uploadDownloadRequest.getFileName()
              + ';' + "Tier=" + NDSettings.ndBCISettings.getTierName() + ';' + "Server=" + NDSettings.ndBCISettings.getAppServerName() + ';' + "Instance=" + NDSettings.ndBCISettings.getAppName() + ';' + "Size=" + uploadDownloadRequest.getFileObj().length() + ';' + '\n', "");
          // This line is sent on the bulk connection before any file bytes are streamed.
          ndBulkDataconn.sendOutput("File Downloaded\n");
          if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "File Downloading......File Path: " + uploadDownloadRequest.getFileObj().getAbsolutePath());
          
          downloadFile();
        } catch (Exception e) {
          if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue, className, "executeRequest", ""+e);
          Server.sendOutput("download_file_rep:Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Downloading Failed!!\n");
          if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", "download_file_rep:Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Download Failed!!\n", "");

          return;
        }finally {
          // Closes the bulk socket again after downloadFile's own close, and also covers failures
          // before the worker started.
          if (null != ndBulkDataconn) { //CLOSING SOCKET AND INPUT, OUTPUT STREAMS TOO
            ndBulkDataconn.closeSocket(null);
          }
        }
      } else if(uploadDownloadRequest.getOperationType() == UPLOAD_FILE){ // UPLOAD FILE
        try {
          // The upload announcement carries no Size field; the expected size is used only locally
          // by UploadFileWorker.
          ndBulkDataconn.sendOutput("upload_file_data_req:Id=" + uploadDownloadRequest.getRequestId() + ";FileName=" 
              + uploadDownloadRequest.getFileName() + ";Tier=" + NDSettings.ndBCISettings.getTierName() + ";Server=" 
              + NDSettings.ndBCISettings.getAppServerName() + ";Instance=" + NDSettings.ndBCISettings.getAppName() + ";\n");
          if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", "upload_file_data_req:Id=" + uploadDownloadRequest.getRequestId() + ";FileName=" + uploadDownloadRequest.getFileName() + ";Tier=" + NDSettings.ndBCISettings.getTierName() + ";Server=" + NDSettings.ndBCISettings.getAppServerName() + ";Instance=" + NDSettings.ndBCISettings.getAppName() + ";\n", "");

          uploadFile();
        } catch (Exception e) {
          if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue, className, "executeRequest", ""+e);
          Server.sendOutput("upload_file_rep:Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Upload Failied!\n");
          if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", "upload_file_rep:Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Upload Failied!\n", "");
          
          return;
        }finally {
          // Same final close as for downloads, so the socket is released even when uploadFile
          // returns early.
          if (null != ndBulkDataconn) { //CLOSING SOCKET AND INPUT, OUTPUT STREAMS TOO
            ndBulkDataconn.closeSocket(null);
          }
        }
      }
    }
  }

  /*
   * PUBLIC STATIC INTERFACE TO HANDLE THE REQ
   */
  public static void handleUploadDownload(String clientMsg) {
    // Entry point for one request message: replies Success or Error on the Server channel, then
    // hands a valid request to a daemon thread. It returns without waiting for the transfer.
    StringBuilder errorMsg = new StringBuilder();
    String[] headerRequest = clientMsg.split(":");

    String replyMsg = "";
    // Upload matches any header that begins with "upload_file_req", while download needs an exact
    // match. Any other header leaves replyMsg empty, so error replies go out without a reply name.
    if(headerRequest[0].startsWith("upload_file_req")) {
      replyMsg = "upload_file_rep";
    } else if(headerRequest[0].equals("download_file_req")) {
      replyMsg = "download_file_rep";
    }

    NDHandleUploadDownload ndHandleUploadDownload = new NDHandleUploadDownload();
    UploadDownloadRequest uploadDownloadRequest = null; 
    try
    {
      // The parser handles its own errors and returns null after replying, so a null result needs
      // no further reply here.
      uploadDownloadRequest = ndHandleUploadDownload.parseUploadDownloadClientMsg(clientMsg, replyMsg);
    } catch (Exception e) {
      Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Error in Parsing the message\n");
      if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Error in Parsing the message\n", "");
      if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue, className, "handleUploadDownload", "Exception in parsing upload/download file message - " + clientMsg, e);
      return;
    }

    if (null != uploadDownloadRequest) { 
      // Success is sent before the bulk connection is opened, so a later connection failure
      // follows a Success reply for the same Id.
      Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Success;\n");
      if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Success;\n", "");

      NDBulkDataConnection bulkDataConnection = new NDBulkDataConnection();
      try {
        // Each request gets its own bulk data connection, and the transfer thread takes it over;
        // nothing here keeps a reference to it afterwards.
        bulkDataConnection.makeNewConnection(errorMsg);
      } catch (Exception e) { //on exception dont start the upload/download & return
        Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Exception occured while making connection\n");
        if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Exception occured while making connection\n", "");
        if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue, className, "handleUploadDownload", "Exception occured while making connection " + clientMsg, e);
        bulkDataConnection = null;
        return;
      }

      //STARTING UPLOAD\DOWNLOAD THREAD 
      try {
        ExecuteUploadDownloadReq executeUploadDownloadReq = new ExecuteUploadDownloadReq(uploadDownloadRequest, bulkDataConnection);
        // The thread is stored in the shared static field, replacing any earlier transfer thread.
        thread = new Thread (executeUploadDownloadReq, "NDUploadDownload");
        thread.setDaemon(true);
        thread.start();

      } catch (Exception e) {
        Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Some Exception occured while processing Request;\n");
        if(NDSys.getBCITrace()>0) NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Some Exception occured while processing Request;\n", "");
        if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue,  className, "", "Exception in starting the thread -" + clientMsg , e);
        // The thread never got the connection, so it is closed here.
        bulkDataConnection.closeSocket(errorMsg);
        bulkDataConnection = null;
      } 
    }else {
      // Only logged: parseUploadDownloadClientMsg has already sent the error reply.
      if(NDSys.getEnableBCIErrorlog()>0) NDListener.logBCIError(Server.TestRunIDValue, className, "", "Exception in parsing -" + clientMsg);
    }
  }
}
