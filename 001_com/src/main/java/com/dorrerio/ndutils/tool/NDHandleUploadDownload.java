/*
 * Handles file transfers and content pushes over a separate bulk data connection, driven either by
 * colon-separated text requests on the control channel or by version 2.0 message headers. For text
 * requests, handleUploadDownload parses the request into an UploadDownloadRequest and checks the
 * type, name, id, folder containment and file permissions. It answers on the control channel,
 * opens an NDBulkDataConnection and hands both to an ExecuteUploadDownloadReq on a daemon thread.
 * The initiateSendContent methods build a header instead and reach the same runner through
 * readAndWriteMessage. The runner writes a header line, then copies bytes in a worker thread that
 * it waits on for the request timeout before closing the streams and socket.
 */
package com.dorrerio.ndutils.tool;

import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.commons.messages.NDMessage;
import com.dorrerio.commons.messages.NDMessageHeader;
import com.dorrerio.ndutils.NDBulkDataConnection;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

public class NDHandleUploadDownload 
{
  /**
   * File type codes stored in UploadDownloadRequest.fileType. The value 0 is never assigned here
   * and marks a request with no FileType field. Each fixed type maps to a folder under the ND
   * home, while CUSTOM_PATH_FILE takes its folder from the request.
   */
  private static final int SCRIPT_FILE = 1;
  private static final int LOG_FILE = 2;
  private static final int CONFIG_FILE = 3;
  private static final int JAD_FILE = 4;
  private static final int CUSTOM_PATH_FILE = 5;
  
  /**
   * Operation codes for the colon-separated request protocol. They share
   * UploadDownloadRequest.operationType with the two public codes below, so all four values must
   * stay distinct for executeRequest to pick a single branch.
   */
  private static final int DOWNLOAD_FILE = 1;
  private static final int UPLOAD_FILE = 2;
  
  /**
   * Operation codes for the header-based protocol. Code 3 sends a body or file out through
   * sendContent, and code 4 writes incoming bytes to a file through uploadFile.
   */
  public final static int DOWNLOAD_CONTENT_NEW_PROTOCOL = 3;
  public final static int UPLOAD_CONTENT_NEW_PROTOCOL = 4;

  /**
   * Holds the runner thread started by the most recent handleUploadDownload call, and each call
   * replaces it. readAndWriteMessage keeps its thread in a local variable instead.
   */
  public static Thread thread = null;
  /**
   * Request id recorded as soon as the Id field is parsed, so the catch-all handler in
   * parseUploadDownloadClientMsg can report it. It stays -1 if parsing fails before the Id field
   * is reached.
   */
  private int id= -1;
 
  /**
   * Source tag passed to the BCI error and trace logs.
   */
  private static final String className = "NDHandleUploadDownload";

  /**
   * Parses a request such as upload_file_req:FileName=a.txt;FileType=logs;Id=7;Size=120 into an
   * UploadDownloadRequest. On any rejection it returns null after it has already sent an error
   * reply, named by replyMsg, on the control channel. Checks run in a fixed order: mandatory
   * fields, request id, folder containment, then download readability or upload creation.
   * Unexpected exceptions are caught at the end and reported with the id field, so callers get
   * null rather than an exception.
   */
  public UploadDownloadRequest parseUploadDownloadClientMsg(String clientMsg, String replyMsg) 
  {
    try
    {
      UploadDownloadRequest uploadDownloadRequest = new UploadDownloadRequest();
      
      // Only the text between the first and second colon is read as fields, so anything after a
      // second colon is dropped. A message with no colon throws at headerRequest[1] and ends in
      // the catch-all below.
      String headerRequest[] = clientMsg.split(":");
      
      // replyMsg alone decides the operation. Any other value leaves operationType at 0, which
      // skips both the download and upload checks and matches no branch in executeRequest.
      if (replyMsg.equals("upload_file_rep"))
        uploadDownloadRequest.setOperationType(UPLOAD_FILE);
      else if (replyMsg.equals("download_file_rep"))
        uploadDownloadRequest.setOperationType(DOWNLOAD_FILE);

      // Fields are split on semicolons and each field on '=', so a value containing '=' is cut at
      // that sign. A recognised key without '=' throws at keyAndValue[1] and is reported by the
      // catch-all. Unknown keys are ignored, and a repeated key overwrites the earlier value.
      String[] allFields = headerRequest[1].split(";");

      for (String eachField : allFields) 
      {
        String[] keyAndValue = eachField.split("=");

        if (keyAndValue[0].equals("FileName")) 
        {
          uploadDownloadRequest.setFileName(keyAndValue[1]);
        } 
        else if (keyAndValue[0].equals("FileType")) 
        {
          // Known type names map to fixed folders under the ND home. Any other value is taken as a
          // folder path, which is later checked to lie inside the ND home.
          if ((keyAndValue[1].equals("log")) || (keyAndValue[1].equals("logs"))) 
          {
            uploadDownloadRequest.setFileType(LOG_FILE); //2
            uploadDownloadRequest.setFilePath(NDSys.getNDHome() + "/logs/");
          } 
          else if ((keyAndValue[1].equals("scripts")) || (keyAndValue[1].equals("script"))) 
          {
            uploadDownloadRequest.setFileType(SCRIPT_FILE); //1
            uploadDownloadRequest.setFilePath(NDSys.getNDHome() + "/scripts/");
          } 
          else if (keyAndValue[1].equals("jad")) 
          {
            uploadDownloadRequest.setFileType(JAD_FILE); //4
            uploadDownloadRequest.setFilePath(NDSys.getNDHome() + "/InsClassInByteCode/");
          }
          else if (keyAndValue[1].equals("config")) 
          {
            uploadDownloadRequest.setFileType(CONFIG_FILE); //3
            uploadDownloadRequest.setFilePath(NDSys.getNDHome() + "/config/");
          }
          else                                 
          {
            // For a custom type, the FileType value is the directory. For example,
            // FileType=/opt/nd/data with FileName=x.txt gives /opt/nd/data/x.txt, which is
            // accepted only if it resolves under the ND home.
            uploadDownloadRequest.setFileType(CUSTOM_PATH_FILE);//5
            uploadDownloadRequest.setFilePath(keyAndValue[1]);
          }
        } 
        else if (keyAndValue[0].equals("TimeOut")) 
        {
          // Both an unparsable TimeOut and an explicit -1 leave the -1 marker, and both get the
          // 600000 ms default. The value is used later as a Thread.join wait in milliseconds.
          uploadDownloadRequest.setTimeOut(keyAndValue[1]);
          
          if (-1 == uploadDownloadRequest.getTimeOut())
          {
            uploadDownloadRequest.setTimeOut("600000"); //setting default timeout 10 min
          }
        } 
        else if (keyAndValue[0].equals("DeleteFile")) 
        {
          // Only the exact value 1 sets the flag. Any other value leaves the default false.
          if (keyAndValue[1].equals("1")) {
              uploadDownloadRequest.setDeleteFile(true);
          }  
        }
        else if (keyAndValue[0].equals("Id")) 
        {
          uploadDownloadRequest.setRequestId(keyAndValue[1]);

          // Copies the parsed id into the instance field for the catch-all reply. A non-numeric Id
          // leaves -1, and the request is later rejected as invalid.
          id = uploadDownloadRequest.getRequestId();
        } 
        else if (keyAndValue[0].equals("Size")) 
        {
          // A non-numeric Size leaves 0, which the upload check below rejects. Downloads do not
          // read this field.
          uploadDownloadRequest.setFileSize(keyAndValue[1]);
        }
      }

      // Covers requests with no TimeOut field at all, which the check inside the loop never sees.
      // Without it the -1 would reach Thread.join, which throws IllegalArgumentException for a
      // negative wait.
      if (-1 == uploadDownloadRequest.getTimeOut())
      {
        uploadDownloadRequest.setTimeOut("600000"); //setting default timeout 10 min
      }

      // fileType is 0 only when no FileType field was seen, because every FileType value maps to a
      // code from 1 to 5.
      if (uploadDownloadRequest.getFileType() == 0) 
      {
        Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Mandatory field FileType is missing in request\n");
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Mandatory field FileType is missing in request\n", "");
        return null;
      }

      if (null == uploadDownloadRequest.getFileName()) 
      {
        Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Mandatory field FileName is missing in request\n");
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Mandatory field FileName is missing in request\n", "");
        return null;
      }

      if (null == uploadDownloadRequest.getFilePath()) 
      {
        Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Mandatory field FilePath is missing in request\n");
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Mandatory field FilePath is missing in request\n", "");
        return null;
      }

      // This check runs after the field checks. A request missing both FileType and Id therefore
      // reports the FileType error, with Id=-1.
      if (uploadDownloadRequest.getRequestId() == -1) 
      {
        Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Invalid request id\n");
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Invalid request id\n", "");
        return null;
      }

      // Resolves the name against the chosen folder. The name may contain sub-folders or '..'
      // segments, which the containment test below resolves before comparing.
      File file = new File(uploadDownloadRequest.getFilePath(), uploadDownloadRequest.getFileName());

      // For fixed types the base is the type's own folder, and for custom paths it is the ND home.
      // Example: FileType=logs with FileName=../config/x resolves to <home>/config/x, which lies
      // outside <home>/logs, so it is refused. If isInsideFolder throws IOException, the catch-all
      // handles it.
      if (!isInsideFolder(new File(uploadDownloadRequest.getFileType() == CUSTOM_PATH_FILE ? NDSys.getNDHome() : uploadDownloadRequest.getFilePath(), "."), file))
      {
        Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Invalid file name;\n");
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Invalid file name;\n", "");
        return null;
      }

      // Downloads need an existing, readable file. The size sent to the receiver is read from the
      // file itself later, not from the request.
      if(uploadDownloadRequest.getOperationType() == DOWNLOAD_FILE) 
      {
        if (!file.exists()) 
        {
          Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Download file does not exsist;\n");
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Download file does not exsist;\n", "");
          return null;
        } 
        else 
        {
          //Check for read permission
          if (file.canRead())
          {
           if (NDSys.getBCITrace() > 3)
             NDListener.logBCITrace(Server.TestRunIDValue, "", "", "File to Download exists & has permisson to read");
          }
          else 
          {
            Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Download file does not has read permisson;\n");
            if (NDSys.getBCITrace() > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Download file does not has read permisson;\n", "");
                
             return null;
          }
        }
      }
      
      // Uploads need a positive declared size and a writable target file. The file is created here
      // if absent, so its permissions can be tested before any data arrives.
      if (uploadDownloadRequest.getOperationType() == UPLOAD_FILE) 
      {
        boolean result = false;
          
        //Validate file size
        if(uploadDownloadRequest.getFileSize()<=0)
        {
          Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Invalid file size \n");
          if (NDSys.getEnableBCIErrorlog() > 0) 
            NDListener.logBCIError(Server.TestRunIDValue, className, "", "Invalid file size " + clientMsg);  
          return null;
        }

        // createNewFile returns false when the file already exists, which leads to the overwrite
        // case below when the file is writable.
        try 
        {
          //Creating upload file
          result = file.createNewFile();

          if (result && file.canWrite()) 
          {
            if (NDSys.getBCITrace() > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, className, "", " New upload file created Successfully\n");
          }
          else 
          {
            // When the first test fails there are three outcomes. A file that was created but is
            // not writable is refused, and so is an existing or uncreated file that is not
            // writable. An existing, writable file is accepted and is later truncated by the
            // FileOutputStream in uploadFile.
            if ((result == true) && (file.canWrite() == false)) 
            {
              Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=upload file created but  does not have write permissin\n");
              if (NDSys.getBCITrace() > 0)
                NDListener.logBCITrace(Server.TestRunIDValue, className, "", " upload file created but  does not have write permissin\n");
              return null;
            } 
            else if (file.canWrite() == false) 
            {
              Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=upload file  do not have write permissin\n");
              if (NDSys.getBCITrace() > 0)
                NDListener.logBCITrace(Server.TestRunIDValue, className, "", " upload file  do not have write permissin\n");
              return null;
            } 
            else 
            {
              //Existing file will be overwritten
              if (NDSys.getBCITrace() > 3)
                NDListener.logBCITrace(Server.TestRunIDValue, className, "", "File already exsist,Going to overwrite the file");
            }
          }
        } 
        catch (IOException e) 
        {
          // An IOException from createNewFile, for example when the parent folder does not exist,
          // ends the request with an error reply.
          Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Unable to create the file\n");
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Unable to create the file\n", "");
          if (NDSys.getEnableBCIErrorlog() > 0) 
            NDListener.logBCIError(Server.TestRunIDValue, className, "", "Unable to create the file,Some Exception occured ,ignoring - " + clientMsg, e);
          return null;
        }
      }

      // The resolved File is what the runner opens. The path and name strings are used only in
      // replies and headers.
      uploadDownloadRequest.setFileObj(file);
      return uploadDownloadRequest;
    } 
    catch (Exception e) 
    {
      // Uses the id field rather than the request object, because the failure may have happened
      // before the request was filled in.
      Server.sendOutput(replyMsg + ":Id=" + id + ";Result=Error;Output=Exception Occured while parsing the message, Exception - " + e + "\n");
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + id + ";Result=Error;Output=Exception Occured while parsing the message\n", "");
      if (NDSys.getEnableBCIErrorlog() > 0) 
        NDListener.logBCIError(Server.TestRunIDValue, className, "", "Exception while parsing ignoring-" + clientMsg, e);
      return null;
    }
  }

  /**
   * Returns true only when file resolves strictly below base after both paths are canonicalised.
   * Canonicalisation removes '..' segments and, where the platform supports it, resolves symbolic
   * links. The length test rejects a file equal to the base itself. Example: base /nd/logs and
   * file /nd/logs/../config/a give /nd/config/a, which lacks the prefix /nd/logs/, so the result
   * is false.
   */
  static boolean isInsideFolder(File base, File file) throws IOException
  {
    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // The separator is appended so that /nd/logsX/a does not match base /nd/logs. A root base such
    // as / already ends with the separator, so it is used as it is rather than doubled.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.startsWith(prefix) && filePath.length() > prefix.length();
  }

  /**
   * Mutable holder for one transfer. The parser or initiateSendContent fills it, and
   * ExecuteUploadDownloadReq reads it. Sentinel values mark unset fields: fileType 0, requestId -1
   * and timeOut -1. The setters that take Strings log and swallow parse failures, leaving the
   * previous value in place.
   */
  static class UploadDownloadRequest 
  {
    private int fileType;
    private String filePath;
    private String fileName;
    private int requestId = -1;
    private int operationType;
    private long filesize;
    private File fileObj;
    private long timeOut = -1;
    /**
     * Set only by the parser, and only to true when DeleteFile=1.
     */
    private Boolean deleteFile = false;
    /**
     * Version 2.0 header used by operation codes 3 and 4. executeRequest updates and encodes it,
     * so it must be set before the runner starts for those codes.
     */
    private NDMessageHeader ndMsgHdr;
    /**
     * Text to send. When set, it takes precedence over fileObj in sendContent and in the content
     * length computed by executeRequest.
     */
    private String body = null;
    
    public NDMessageHeader getNdMsgHdr() {
        return ndMsgHdr;
    }

    public void setNdMsgHdr(NDMessageHeader ndMsgHdr) {
        this.ndMsgHdr = ndMsgHdr;
    }
    
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
    
    public Boolean getDeleteFile() {
      return deleteFile;
    }
    
    public void setDeleteFile(Boolean deleteFile) {
      this.deleteFile = deleteFile;
    }
    
    public UploadDownloadRequest() 
    {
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
     * Parses a decimal byte count. On failure filesize keeps its previous value, which is 0 for a
     * new request.
     */
    public void setFileSize(String file_size) 
    {
      try
      {
        this.filesize = Long.parseLong(file_size);
      }
      catch(Exception e)
      {
       if (NDSys.getEnableBCIErrorlog() > 0) 
        NDListener.logBCIError(Server.TestRunIDValue, "UploadDownloadRequest", "", "Exception occured while parsing size/invalid size" + e);
      }
    }

    public String getFileName() {
      return fileName;
    }

    public void setFileName(String fileName) 
    {
      try
      {
        this.fileName = fileName;
      }
      catch(Exception e)
      {
       if (NDSys.getEnableBCIErrorlog() > 0) 
        NDListener.logBCIError(Server.TestRunIDValue, "UploadDownloadRequest", "", "Exception occured while parsing fileName/invalid fileEntry" + e);
      }
    }

    public int getFileType() {
      return fileType;
    }

    public void setFileType(int fileType) 
    {
      try
      {
        this.fileType = fileType;
      }
      catch(Exception e)
      {
       if (NDSys.getEnableBCIErrorlog() > 0) 
        NDListener.logBCIError(Server.TestRunIDValue, "UploadDownloadRequest", "", "Exception occured while parsing fileType/invalid fileType" + e);
      }
    }

    public long getTimeOut() {
      return timeOut;
    }

    /**
     * Takes milliseconds directly. The header-based path passes the sender's timeout in seconds
     * times 1000, so 30 gives 30000. A value of 0 makes the later Thread.join wait without limit.
     */
    public void setTimeOut(long timeOut) {
      this.timeOut = timeOut;
    }

    /**
     * Parses milliseconds from the request text. On failure the field keeps its value, which is -1
     * unless it was already set.
     */
    public void setTimeOut(String timeOut) {
      try
      {
        this.timeOut = Long.parseLong(timeOut);
      }
      catch(Exception e)
      {
       if (NDSys.getEnableBCIErrorlog() > 0) 
        NDListener.logBCIError(Server.TestRunIDValue, "UploadDownloadRequest", "", "Exception occured while parsing timeout/invalid timeout" + e);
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
     * Parses an int id. On failure requestId stays -1, and the parser rejects the request as
     * having an invalid id.
     */
    public void setRequestId(String requestId) 
    {
      try {
        this.requestId = Integer.parseInt(requestId);
      }
      catch(Exception e)
      {
       if (NDSys.getEnableBCIErrorlog() > 0) 
        NDListener.logBCIError(Server.TestRunIDValue, "UploadDownloadRequest", "", "Exception occured while parsing Id/invalid Id" + e);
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
   * Runnable that performs one transfer on its own thread over its own bulk connection.
   * executeRequest sends a header line on the connection, then one transfer method starts a daemon
   * worker, waits for it up to the request timeout, and closes the streams and socket. The worker
   * is given this object, and with it access to the timeout flag.
   */
  static class ExecuteUploadDownloadReq implements Runnable 
  {
    final UploadDownloadRequest uploadDownloadRequest;
    final NDBulkDataConnection ndBulkDataconn;
    /**
     * Reset to false before each worker starts. It is set to true as soon as join returns or is
     * interrupted, whether or not the worker has finished.
     */
    public boolean downloaduploadTimoutOccurred = false;

    public ExecuteUploadDownloadReq(UploadDownloadRequest uploadDownloadRequest, NDBulkDataConnection ndBulkDataconn) {
      this.uploadDownloadRequest = uploadDownloadRequest;
      this.ndBulkDataconn = ndBulkDataconn;
    }

    @Override
    public void run() {
      executeRequest();
    }

    /**
     * Streams the request's file to the bulk connection through a DownloadFileWorker daemon
     * thread, passing errMsg to the worker as well. The calling thread waits at most the request
     * timeout. The finally block then closes the file and socket, even if the worker is still
     * running. A failure opening the file or starting the worker closes the socket and sends an
     * error reply on the control channel.
     */
    public void downloadFile() 
    {
      FileInputStream inputStream = null;
      DownloadFileWorker downloadFileWorker = null;
      StringBuilder errMsg = new StringBuilder();
      
      try 
      {
        //Creating inputStream Object
        downloaduploadTimoutOccurred = false;
        inputStream = new FileInputStream(uploadDownloadRequest.getFileObj());

        //Create & start Daemon Thread
        downloadFileWorker = new DownloadFileWorker(inputStream, ndBulkDataconn, errMsg, this);
        downloadFileWorker.setName("DaemonNDHandleDownload");
        downloadFileWorker.setDaemon(true);
        downloadFileWorker.start();

        try 
        {
          // Blocks for up to the timeout in milliseconds. The parser's default is 600000, and a
          // value of 0 would wait without limit.
          downloadFileWorker.join(uploadDownloadRequest.getTimeOut());
          this.downloaduploadTimoutOccurred = true; //it is in case if thread rich to alive and that time it is coming to pElse
        } 
        catch (InterruptedException ex) 
        {
           this.downloaduploadTimoutOccurred = true; //it is in case if thread interrupted and that time it is coming to pElse
           if (NDSys.getEnableBCIErrorlog() > 0) 
           {
             NDListener.logBCIError(Server.TestRunIDValue, className, "downloadFile", "InterruptedException is occured", ex);
           }
           // Returning from inside the try still runs the finally block, so the stream and socket
           // are also closed after an interruption.
           return;
        } 
        finally 
        {
          closedownloadConnectionGracefully(inputStream);
        }
      } 
      catch (Exception e) 
      {
        ndBulkDataconn.closeSocket(null);
        Server.sendOutput("download_file_rep:Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Downloading faiedl!\n");
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "download_file_rep:Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Downloading faiedl!\n", "");
        if (NDSys.getEnableBCIErrorlog() > 0) 
          NDListener.logBCIError(Server.TestRunIDValue, className, "downloadFile", "Exception while downloading file content", e);
      }
    }

    /**
     * Closes the input stream and then the bulk socket inside one try block. If closing the stream
     * throws, the socket close is skipped. executeRequest closes the socket again in its own
     * finally block.
     */
    public void closedownloadConnectionGracefully(InputStream inputStream) 
    {
      try
      {
        if(null != inputStream)
        inputStream.close();

         if(null != ndBulkDataconn)
         ndBulkDataconn.closeSocket(null);
      }
      catch(Exception e)
      {
       if (NDSys.getEnableBCIErrorlog() > 0) 
        NDListener.logBCIError(Server.TestRunIDValue, className, "downloadFile", "Exception occured while close dataConnection after timeout", e);
      }
    }

    /**
     * Writes bytes arriving on the bulk connection into the request's file through an
     * UploadFileWorker daemon thread, which is also given the declared size. Opening the
     * FileOutputStream truncates an existing file before any data arrives. After the timed wait,
     * closeUploadConnectionGracefully flushes and closes everything. This method is also called
     * for UPLOAD_CONTENT_NEW_PROTOCOL, so a failure there still replies in the upload_file_rep
     * format.
     */
    public void uploadFile() 
    {
      long fileSize = uploadDownloadRequest.getFileSize();
      Connection connect = null;
      FileOutputStream fileOutputStream = null;
      UploadFileWorker uploadFileWorker = null;
     
      try 
      {
        downloaduploadTimoutOccurred = false;
        // The raw Connection is read directly from the bulk connection, passed to the worker, and
        // closed separately afterwards.
        connect = this.ndBulkDataconn.connection;
        fileOutputStream = new FileOutputStream(uploadDownloadRequest.getFileObj());
        //Create & start Daemon Thread
        uploadFileWorker = new UploadFileWorker(connect,fileOutputStream, ndBulkDataconn, fileSize, this);
        uploadFileWorker.setName("DaemonNDHandleUpload");
        uploadFileWorker.setDaemon(true);
        uploadFileWorker.start();

        try 
        {
          uploadFileWorker.join(uploadDownloadRequest.getTimeOut());
          this.downloaduploadTimoutOccurred = true; //it is in case if thread rich to alive and that time it is coming to pElse
        } 
        catch (InterruptedException ex) 
        {
            this.downloaduploadTimoutOccurred = true; //it is in case if thread interrupted and that time it is coming to pElse
            if (NDSys.getEnableBCIErrorlog() > 0) 
            {
              NDListener.logBCIError(Server.TestRunIDValue, className, "uploadFile", "InterruptedException is occured", ex);
            }
            return;
        } 
        finally 
        {
          closeUploadConnectionGracefully(connect, fileOutputStream);
        }
      } 
      catch (Exception e) 
      {
        Server.sendOutput("upload_file_rep:Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Uploading failed!\n");
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "upload_file_rep:Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Uploading failed!\n", "");
        if (NDSys.getEnableBCIErrorlog() > 0) 
          NDListener.logBCIError(Server.TestRunIDValue, className, "uploadFile", "Exception while uploading file content", e);
      }
    }
    
    /**
     * Follows the same wait-and-close pattern as downloadFile, but for the header protocol. The
     * source is the body text when set, otherwise the file. Errors here only close the socket and
     * log; no reply goes to the control channel.
     */
    public void sendContent() 
    {
      InputStream inputStream = null;
      DownloadFileWorker downloadFileWorker = null;
      StringBuilder errMsg = new StringBuilder();
      
      try 
      {
        //Creating inputStream Object
        downloaduploadTimoutOccurred = false;
        // getBytes uses the platform default charset, the same conversion executeRequest used to
        // compute the header's content length.
        if(null != uploadDownloadRequest.getBody())
          inputStream = new ByteArrayInputStream( uploadDownloadRequest.getBody().getBytes() );
        else if(null != uploadDownloadRequest.getFileObj())  
          inputStream = new FileInputStream(uploadDownloadRequest.getFileObj());

        //Create & start Daemon Thread
        downloadFileWorker = new DownloadFileWorker(inputStream, ndBulkDataconn, errMsg, this);
        downloadFileWorker.setName("DaemonNDHandleSendContent");
        downloadFileWorker.setDaemon(true);
        downloadFileWorker.start();

        try 
        {
          downloadFileWorker.join(uploadDownloadRequest.getTimeOut());
          this.downloaduploadTimoutOccurred = true; //it is in case if thread rich to alive and that time it is coming to pElse
        } 
        catch (InterruptedException ex) 
        {
          this.downloaduploadTimoutOccurred = true; //it is in case if thread interrupted and that time it is coming to pElse
          if (NDSys.getEnableBCIErrorlog() > 0) 
          {
            NDListener.logBCIError(Server.TestRunIDValue, className, "sendContent", "InterruptedException occured...", ex);
          }
          return;
        } 
        finally 
        {
          closedownloadConnectionGracefully(inputStream);
        }
      } 
      catch (Exception e) 
      {
        ndBulkDataconn.closeSocket(null);
        if (NDSys.getEnableBCIErrorlog() > 0) 
          NDListener.logBCIError(Server.TestRunIDValue, className, "sendContent", "Exception while Sending content....", e);
      }
    }
    
    /**
     * Same as uploadFile, except that a failure closes the socket and only logs, sending no reply
     * on the control channel.
     */
    public void receiveContent() 
    {
      long fileSize = uploadDownloadRequest.getFileSize();
      Connection connect = null;
      FileOutputStream fileOutputStream = null;
      UploadFileWorker uploadFileWorker = null;
     
      try 
      {
        downloaduploadTimoutOccurred = false;
        connect = this.ndBulkDataconn.connection;
        fileOutputStream = new FileOutputStream(uploadDownloadRequest.getFileObj());
        //Create & start Daemon Thread
        uploadFileWorker = new UploadFileWorker(connect,fileOutputStream, ndBulkDataconn, fileSize, this);
        uploadFileWorker.setName("DaemonNDHandleReceive");
        uploadFileWorker.setDaemon(true);
        uploadFileWorker.start();

        try 
        {
          uploadFileWorker.join(uploadDownloadRequest.getTimeOut());
          this.downloaduploadTimoutOccurred = true; //it is in case if thread rich to alive and that time it is coming to pElse
        } 
        catch (InterruptedException ex) 
        {
            this.downloaduploadTimoutOccurred = true; //it is in case if thread interrupted and that time it is coming to pElse
            if (NDSys.getEnableBCIErrorlog() > 0) 
            {
              NDListener.logBCIError(Server.TestRunIDValue, className, "receiveContent", "InterruptedException is occured", ex);
            }
            return;
        } 
        finally 
        {
          closeUploadConnectionGracefully(connect, fileOutputStream);
        }
      } 
      catch (Exception e) 
      {
        ndBulkDataconn.closeSocket(null);
        if (NDSys.getEnableBCIErrorlog() > 0) 
          NDListener.logBCIError(Server.TestRunIDValue, className, "receiveContent", "Exception while Receiving content....", e);
      }
    }
    
    /**
     * Flushes and closes the file first so the received bytes reach disk, then closes the bulk
     * socket, and finally the raw connection. All three steps share one try block, so an exception
     * at any step skips the later ones and is only logged.
     */
    public void closeUploadConnectionGracefully(Connection connect,FileOutputStream fileOutputStream) 
    {
      try
      {
        if(null != fileOutputStream)
        {
          fileOutputStream.flush();
          fileOutputStream.close();
          fileOutputStream = null;
        }

        if(null != ndBulkDataconn)
          ndBulkDataconn.closeSocket(null);

        if( null!= connect)
          connect.closeConnection();
      }
      catch(Exception e)
      {
        if (NDSys.getEnableBCIErrorlog() > 0) 
         NDListener.logBCIError(Server.TestRunIDValue, className, "uploadFile", "Exception occured while close dataConnection after timeout", e);
      }
    }
    
    /**
     * Dispatches on operationType. For each of the four known codes, a finally block closes the
     * bulk socket, including after early returns. Any other code falls through every branch. In
     * every branch the header line goes out on the bulk connection before the transfer method
     * starts.
     */
    private void executeRequest() 
    {
      
      if(uploadDownloadRequest.getOperationType() == DOWNLOAD_FILE) 
      {
        try 
        {
          // The download header carries the request id, the file name, the agent's tier, server
          // and instance, and the file's current length as Size. It is sent before any file bytes,
          // followed by a fixed File Downloaded line.
          this.ndBulkDataconn.sendOutput("download_file_data_req:Id=" + uploadDownloadRequest.getRequestId() + ";FileName=" + uploadDownloadRequest.getFileName() + ";Tier=" + NDSettings.ndBCISettings.getTierName() + ";Server=" + NDSettings.ndBCISettings.getAppServerName() + ";Instance=" + NDSettings.ndBCISettings.getAppName() + ";Size=" + uploadDownloadRequest.getFileObj().length() + ";\n");
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "download_file_data_req:Id=" + uploadDownloadRequest.getRequestId() + ";FileName=" + uploadDownloadRequest.getFileName() + ";Tier=" + NDSettings.ndBCISettings.getTierName() + ";Server=" + NDSettings.ndBCISettings.getAppServerName() + ";Instance=" + NDSettings.ndBCISettings.getAppName() + ";Size=" + uploadDownloadRequest.getFileObj().length() + ";\n", "");

          this.ndBulkDataconn.sendOutput("File Downloaded\n");
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "File Downloading......File Path: " +  uploadDownloadRequest.getFileObj().getAbsolutePath());
          // Runs synchronously on this runner thread and returns once the worker finishes or the
          // timeout passes.
          downloadFile();
        } 
        catch (Exception e) 
        {
          if (NDSys.getEnableBCIErrorlog() > 0) 
            NDListener.logBCIError(Server.TestRunIDValue, className, "executeRequest", "" + e);
          Server.sendOutput("download_file_rep:Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Downloading Failed!!\n");
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "download_file_rep:Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Download Failed!!\n", "");
        } 
        finally 
        {
          if (null != ndBulkDataconn) 
          {
            ndBulkDataconn.closeSocket(null);
          }
        }
      } //Download Block End

      else if (uploadDownloadRequest.getOperationType() == UPLOAD_FILE) 
      {

        try 
        {
          // Unlike the download header, this one has no Size field. The expected size is passed to
          // the worker inside uploadFile instead.
          this.ndBulkDataconn.sendOutput("upload_file_data_req:Id=" + uploadDownloadRequest.getRequestId() + ";FileName=" + uploadDownloadRequest.getFileName() + ";Tier=" + NDSettings.ndBCISettings.getTierName() + ";Server=" + NDSettings.ndBCISettings.getAppServerName() + ";Instance=" + NDSettings.ndBCISettings.getAppName() + ";\n");
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "upload_file_data_req:Id=" + uploadDownloadRequest.getRequestId() + ";FileName=" + uploadDownloadRequest.getFileName() + ";Tier=" + NDSettings.ndBCISettings.getTierName() + ";Server=" + NDSettings.ndBCISettings.getAppServerName() + ";Instance=" + NDSettings.ndBCISettings.getAppName() + ";\n", "");
          uploadFile();
        } 
        catch (Exception e) 
        {
          if (NDSys.getEnableBCIErrorlog() > 0) 
            NDListener.logBCIError(Server.TestRunIDValue, className, "executeRequest", "" + e);
          Server.sendOutput("upload_file_rep:Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Upload Failied!\n");
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "upload_file_rep:Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Upload Failied!\n", "");
        } 
        finally 
        {
          if (null != ndBulkDataconn) 
          {
            ndBulkDataconn.closeSocket(null);
          }
        }
      }  //Upload Block End
      
      else if (uploadDownloadRequest.getOperationType() == DOWNLOAD_CONTENT_NEW_PROTOCOL) 
      {

        try 
        {
          // Sets the content length just before encoding, from the body's byte count or else the
          // file length. This replaces any length set earlier by initiateSendContent. Example: the
          // body a+b%26c gives 7.
          if(null != uploadDownloadRequest.getBody())
            uploadDownloadRequest.getNdMsgHdr().setContentLength(uploadDownloadRequest.getBody().getBytes().length);
          else if(null != uploadDownloadRequest.getFileObj())  
            uploadDownloadRequest.getNdMsgHdr().setContentLength(uploadDownloadRequest.getFileObj().length());
          
          this.ndBulkDataconn.sendOutput(uploadDownloadRequest.getNdMsgHdr().encode() + "\n"); 
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", uploadDownloadRequest.getNdMsgHdr().toString(), "");
          sendContent();
        } 
        catch (Exception e) 
        {
          if (NDSys.getEnableBCIErrorlog() > 0) 
            NDListener.logBCIError(Server.TestRunIDValue, className, "executeRequest", "" + e);
          // On failure the same header object is reused with a Failed status and message and sent
          // on the bulk connection. If that send also throws, the exception leaves run after the
          // finally block closes the socket.
          uploadDownloadRequest.getNdMsgHdr().setMessage("Failed to Send content !!").setStatus("Failed");
          this.ndBulkDataconn.sendOutput(uploadDownloadRequest.getNdMsgHdr().encode() + "\n");
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", uploadDownloadRequest.getNdMsgHdr().toString(), "");
        } 
        finally 
        {
          if (null != ndBulkDataconn) 
          {
            ndBulkDataconn.closeSocket(null);
          }
        }
      }  //Download content Block End
      
      else if (uploadDownloadRequest.getOperationType() == UPLOAD_CONTENT_NEW_PROTOCOL) 
      {
        try 
        {
          // This code requires a file name. Without one, a Failed header is sent, and the early
          // return still passes through the finally block that closes the socket.
          if(null == uploadDownloadRequest.getFileName())
          {
            uploadDownloadRequest.getNdMsgHdr().setMessage("Failed to get file Name content !!").setStatus("Failed");
            this.ndBulkDataconn.sendOutput(uploadDownloadRequest.getNdMsgHdr().encode() + "\n");
            return;
          }
          
          uploadDownloadRequest.getNdMsgHdr().getCustomHeaderList().put("FileName", uploadDownloadRequest.getFileName());
          
          this.ndBulkDataconn.sendOutput(uploadDownloadRequest.getNdMsgHdr().encode() + "\n"); 
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", uploadDownloadRequest.getNdMsgHdr().toString(), "");
          // Uses uploadFile, so the received bytes go to fileObj, which must be set for this code.
          uploadFile();
        } 
        catch (Exception e) 
        {
          if (NDSys.getEnableBCIErrorlog() > 0) 
            NDListener.logBCIError(Server.TestRunIDValue, className, "executeRequest", "" + e);
          uploadDownloadRequest.getNdMsgHdr().setMessage("Failed to Receive content !!").setStatus("Failed");
          this.ndBulkDataconn.sendOutput(uploadDownloadRequest.getNdMsgHdr().encode() + "\n");
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", uploadDownloadRequest.getNdMsgHdr().toString(), "");
        }
        finally 
        {
          if (null != ndBulkDataconn) 
          {
            ndBulkDataconn.closeSocket(null);
          }
        }
      }
    }
  }

  /**
   * Entry point for colon-separated upload_file_req and download_file_req messages. It parses the
   * request, replies Success on the control channel, opens a bulk connection, starts a daemon
   * runner thread, and returns without waiting for the transfer. Because Success is sent before
   * the connection is made, a connection failure produces a second reply, an Error, with the same
   * Id.
   */
  public static void handleUploadDownload(String clientMsg) 
  {
    StringBuilder errorMsg = new StringBuilder();
    String headerRequest[] = clientMsg.split(":");
    String replyMsg = "";

    // Upload commands match by prefix, downloads only by exact name. Any other command leaves
    // replyMsg empty, and the parser then sets no operation type.
    if (headerRequest[0].startsWith("upload_file_req"))
      replyMsg = "upload_file_rep";
    else if (headerRequest[0].equals("download_file_req"))
      replyMsg = "download_file_rep";

    NDHandleUploadDownload ndHandleUploadDownload = new NDHandleUploadDownload();

    UploadDownloadRequest uploadDownloadRequest = null;
    
    try 
    {
      // The parser catches its own exceptions and returns null after replying, so a null result
      // needs no further reply here.
      uploadDownloadRequest = ndHandleUploadDownload.parseUploadDownloadClientMsg(clientMsg, replyMsg);
    } 
    catch (Exception e) {

      Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Error in Parsing the message\n");
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Error in Parsing the message\n", "");
      if (NDSys.getEnableBCIErrorlog() > 0) 
        NDListener.logBCIError(Server.TestRunIDValue, className, "handleUploadDownload", "Exception in parsing upload/download file message - " + clientMsg, e);
      return;
    }

    if (null != uploadDownloadRequest) 
    {
      Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Success;\n");
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Success;\n", "");

      NDBulkDataConnection bulkDataConnection = new NDBulkDataConnection();

      try 
      {
        bulkDataConnection.makeNewConnection(errorMsg);
      } 
      catch (Exception e) 
      {
        Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Exception occured while making connection\n");
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Exception occured while making connection\n", "");
        if (NDSys.getEnableBCIErrorlog() > 0) 
          NDListener.logBCIError(Server.TestRunIDValue, className, "handleUploadDownload", "Exception occured while making connection " + clientMsg, e);
        bulkDataConnection = null;
        return;
      }

      try 
      {
        //Start Thread to make a temporary connection
        ExecuteUploadDownloadReq executeUploadDownloadReq = new ExecuteUploadDownloadReq(uploadDownloadRequest, bulkDataConnection);
        // Stored in the static field, replacing the reference to any earlier runner thread.
        thread = new Thread(executeUploadDownloadReq, "NDUploadDownload");
        thread.setDaemon(true);
        thread.start();
      } 
      catch (Exception e) 
      {
        Server.sendOutput(replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Some Exception occured while processing Request;\n");
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", replyMsg + ":Id=" + uploadDownloadRequest.getRequestId() + ";Result=Error;Output=Some Exception occured while processing Request;\n", "");

        if (NDSys.getEnableBCIErrorlog() > 0) 
          NDListener.logBCIError(Server.TestRunIDValue, className, "", "Exception in starting the thread -" + clientMsg, e);
        // The connection was opened above, so it is closed here when the runner thread cannot be
        // started.
        bulkDataConnection.closeSocket(errorMsg);
        bulkDataConnection = null;
      }
    } 
    else 
    {
      if (NDSys.getEnableBCIErrorlog() > 0) 
        NDListener.logBCIError(Server.TestRunIDValue, className, "", "Exception in parsing -" + clientMsg);
    }
  }
  
  /**
   * Sends a text body; the full overload URL-encodes it before sending.
   */
  public void initiateSendContent(NDMessage ndMessage, String content, String operation, String subOperation, String contentType, String status)
  {
    initiateSendContent(ndMessage, content, null,  operation, subOperation, contentType, status);
  }
  
  /**
   * Sends a file's bytes instead of a text body.
   */
  public void initiateSendContent(NDMessage ndMessage, File fileObj, String operation, String subOperation, String contentType, String status)
  {
    initiateSendContent(ndMessage, null, fileObj,  operation, subOperation, contentType, status);
  }
  
  /**
   * Builds a version 2.0 reply header from the incoming message. It keeps the message name and
   * transaction id, sets the source to JavaAgent and the destination to the request's source, and
   * adds the request's custom headers and this agent's tier, server and instance. The header is
   * wrapped in a DOWNLOAD_CONTENT_NEW_PROTOCOL request for readAndWriteMessage, which returns once
   * the runner starts. When both content and fileObj are given, content wins.
   */
  public void initiateSendContent(NDMessage ndMessage, String content, File fileObj, String operation, String subOperation, String contentType, String status) 
  {
    if (NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "initiateSendContent called ");
      
    NDListener nDListener = new NDListener();
    NDMessageHeader ndMsgHdr = new NDMessageHeader(nDListener);
    ndMsgHdr.setVersion("2.0")
            .setMsgName(ndMessage.getNdMessageHeader().getMsgName())
            .setTxnId(ndMessage.getNdMessageHeader().getTxnId())
            .setSrcComp("JavaAgent")
            .setDestComp(ndMessage.getNdMessageHeader().getSrcComp())
            .setMsgType((byte) 1)
            .setConnection("New").setTier(NDSettings.ndBCISettings.getTierName())
            .setServer(NDSettings.ndBCISettings.getAppServerName())
            .setInstance(NDSettings.ndBCISettings.getAppName())
            .setOperation(operation)
            .setStatus("Ok")
            .setCustomHeaderList(ndMessage.getNdMessageHeader().getCustomHeaderList());
            
    if(null!=contentType)
        ndMsgHdr.setContentType(contentType);
    
    // A subOperation is recorded only for the operations File and Both, and ignored for any other.
    if(null!=subOperation && (operation.equals("File") || operation.equals("Both")))
        ndMsgHdr.setSubOperation(subOperation);
    
    // Status starts as Ok, and a non-null argument replaces it.
    if(null!=status)
        ndMsgHdr.setStatus(status);
    
    UploadDownloadRequest uploadDownloadReq = new UploadDownloadRequest();
    
    uploadDownloadReq.setOperationType(DOWNLOAD_CONTENT_NEW_PROTOCOL);
    // The incoming header's timeout is in seconds and becomes milliseconds here. For example, 30
    // gives a 30000 ms wait, and 0 gives an unlimited join.
    uploadDownloadReq.setTimeOut(ndMessage.getNdMessageHeader().getTimeOut() * 1000L);
    uploadDownloadReq.setNdMsgHdr(ndMsgHdr);
    
    // The one-argument URLEncoder.encode uses the platform default charset and turns spaces into
    // +. For example, a b&c becomes a+b%26c. The header length is later computed from this encoded
    // text, not from the original.
    if(null != content)
    uploadDownloadReq.setBody(URLEncoder.encode(content));  //for handling special character in content
    else if(null != fileObj)
    uploadDownloadReq.setFileObj(fileObj);
    
    readAndWriteMessage(uploadDownloadReq);
  }
  
    /**
     * Sends the result of a metadata recovery. A non-empty errorMessage selects a Failed header
     * with the message MetaDataRecoveryError, the error text in the content type field and
     * sequence number 3. Otherwise it sends a Success header with MetaDataRecoveryCompleted,
     * sequence number 2 and the optional content type. Unlike the overload above, content is sent
     * without URL encoding. In both cases a non-null status overrides the status set here.
     */
    public void initiateSendContent(NDMessage ndMessage, String content,String contentType, String status, String errorMessage) 
    {
        if (NDSys.getBCITrace() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "initiateSendContent called ");
      
        NDListener nDListener = new NDListener();
        NDMessageHeader ndMsgHdr = new NDMessageHeader(nDListener);
        
        // In the error case the header length is errorMessage.length(). That length is sent only
        // when content is null, because executeRequest replaces it with the body's byte count
        // whenever a body is set.
        if(null!=errorMessage && errorMessage.length()>0)
        {
            ndMsgHdr.setVersion("2.0")
            .setMsgName(ndMessage.getNdMessageHeader().getMsgName())
            .setTxnId(ndMessage.getNdMessageHeader().getTxnId())
            .setSrcComp("JavaAgent")
            .setDestComp(ndMessage.getNdMessageHeader().getSrcComp())
            .setOperation("Forward")
            .setMsgType((byte) 1)
            .setConnection("New")
            .setMessage("MetaDataRecoveryError")
            .setTier(NDSettings.ndBCISettings.getTierName()).setServer(NDSettings.ndBCISettings.getAppServerName())
            .setPriority(Byte.parseByte("0"))
            .setInstance(NDSettings.ndBCISettings.getAppName())
            .setStatus("Failed")
            .setContentType(errorMessage)
            .setContentLength(errorMessage.length())
            .setSeqNo(3);
        }
        else
        {
            // The length set here is content.length(), a char count, but executeRequest replaces
            // it with the body's platform-charset byte count before sending. For all-ASCII text
            // the two agree.
            ndMsgHdr.setVersion("2.0")
            .setMsgName(ndMessage.getNdMessageHeader().getMsgName())
            .setTxnId(ndMessage.getNdMessageHeader().getTxnId())
            .setConnection("New")
            .setSrcComp("JavaAgent")
            .setDestComp(ndMessage.getNdMessageHeader().getSrcComp())
            .setMsgType((byte) 1)
            .setMessage("MetaDataRecoveryCompleted")
            .setOperation("Forward")
            .setTier(NDSettings.ndBCISettings.getTierName())
            .setServer(NDSettings.ndBCISettings.getAppServerName())
            .setInstance(NDSettings.ndBCISettings.getAppName())
            .setStatus("Success")
            .setContentLength(content.length())
            .setPriority(Byte.parseByte("0"))
            .setSeqNo(2);
            if(null!=contentType)
                ndMsgHdr.setContentType(contentType);
        }
        if(null!=status)
            ndMsgHdr.setStatus(status);

        UploadDownloadRequest uploadDownloadReq = new UploadDownloadRequest();
        uploadDownloadReq.setOperationType(DOWNLOAD_CONTENT_NEW_PROTOCOL);
        uploadDownloadReq.setTimeOut(ndMessage.getNdMessageHeader().getTimeOut() * 1000L);
        uploadDownloadReq.setNdMsgHdr(ndMsgHdr);
        if(null != content)
            uploadDownloadReq.setBody(content);
        readAndWriteMessage(uploadDownloadReq);
    }
  
  public void initiateReceiveContent(NDMessage ndMessage, String content) 
  {
  }
  
  /**
   * Opens a fresh bulk connection for one header-based request and starts a daemon runner thread
   * on it, returning immediately without waiting for the transfer.
   */
  public void readAndWriteMessage(UploadDownloadRequest uploadDownloadRequest)
  {
    NDBulkDataConnection bulkDataConnection = new NDBulkDataConnection();
    StringBuilder errorMsg = new StringBuilder();
    
    if (NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "readAndWriteMessage called......initiating temporary connection ");

    try 
    {
      bulkDataConnection.makeNewConnection(errorMsg);
    } 
    catch (Exception e) 
    {
      // When the connection cannot be made, the header is marked Failed, and its encoding is
      // written through the same bulk connection object before that object is dropped.
      uploadDownloadRequest.getNdMsgHdr().setMessage("Some exception while making new connection..").setStatus("Failed");
      bulkDataConnection.sendOutput(uploadDownloadRequest.getNdMsgHdr().encode() + "\n"); 
       
      if (NDSys.getEnableBCIErrorlog() > 0) 
        NDListener.logBCIError(Server.TestRunIDValue, className, "readAndWriteMessage", "Exception occured while making connection ", e);
      
      bulkDataConnection = null;
      return;
    }

    try 
    {
      //Start Thread to make a temporary connection
      ExecuteUploadDownloadReq executeUploadDownloadReq = new ExecuteUploadDownloadReq(uploadDownloadRequest, bulkDataConnection);
      Thread thread = new Thread(executeUploadDownloadReq, "NDSendReceiveContent");
      thread.setDaemon(true);
      thread.start();
    } 
    catch (Exception e) 
    {
      uploadDownloadRequest.getNdMsgHdr().setMessage("Some exception occured while processing Request..").setStatus("Failed");
      bulkDataConnection.sendOutput(uploadDownloadRequest.getNdMsgHdr().encode() + "\n"); 
      
      if (NDSys.getEnableBCIErrorlog() > 0) 
        NDListener.logBCIError(Server.TestRunIDValue, className, "", "Exception in starting the thread -", e);
      // Closes the connection opened above when the runner thread cannot be started.
      bulkDataConnection.closeSocket(errorMsg);
      bulkDataConnection = null;
    }
  }
}
