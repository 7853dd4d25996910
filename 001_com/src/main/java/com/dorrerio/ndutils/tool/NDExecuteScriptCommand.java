/*
 * Parses a command request from a server into an instance, and when run on a thread, runs a script
 * from the agent home's scripts directory and reports its result. On non-IBM JVMs, flight recorder
 * and heap dump commands can instead go to helper classes loaded by reflection. parseClientMsg
 * must come first, because run relies on the name, id, command type and timeout it fills in. run
 * starts a process or helper, waits on a Monitor thread up to the timeout, then hands the output
 * to handleSyncAsyncCase. That method picks the reply path by type: 1 replies inline through
 * Server.sendOutput, 2 over a fresh bulk data connection, and 3 also streams the named file
 * through sendFile. Server's static execution state and the two static flags are shared across
 * instances and touched on most exit paths.
 */
package com.dorrerio.ndutils.tool;

import com.dorrerio.ndutils.NDBulkDataConnection;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeoutException;

/**
 * One instance carries one request from parsing to reply; run is the Runnable body and blocks its
 * thread until the script ends, its timeout passes, or the reply is sent.
 */
public class NDExecuteScriptCommand implements Runnable {
  
  /**
   * Script file name, resolved relative to the scripts directory under the agent home in
   * constructCommand.
   */
  private  String commandName = null;
  /**
   * Stays -1 until parseClientMsg sets 1 for sync, 2 for async or 3 for async with file download;
   * handleSyncAsyncCase branches on it.
   */
  private  int commandType = -1;
  /**
   * Stays null when a reflective helper handled the command, on an IBM JVM, or after
   * killCurrentCommand; run's timeout check is skipped while it is null.
   */
  private  Process process = null;
  /**
   * Raised by killCurrentCommand and read once in run after the wait; run also resets it to false
   * at start.
   */
  boolean isCommandKilled = false;
  /**
   * Milliseconds; -1 means no usable TimeOut field was sent, and run then picks 60000 for sync and
   * 600000 otherwise.
   */
  long timeout=-1;
  private  String commandArgs = null;
  /**
   * Path of the file to download for type 3, checked in parsing to lie inside the agent home.
   */
  private  String fileObj = null;
  /**
   * Only kept when the message made the command type 3 before the CompressMode field was read.
   */
  private  int compressMode = 0;
  private  static final String className = "NDExecuteScriptCommand";
  private  String responseHeader=null;
  private  String requestId = null;
  /**
   * Set when DownloadFile=2; handleSyncAsyncCase resets it to false after its delete attempt.
   */
  private  Boolean deleteFile = false;
  /**
   * Set at the start of run; the deadline, the remaining file-send budget and the logged total
   * times are measured from it.
   */
  long startTime=0;
  /**
   * Cleared before and set after each wait on a send worker; being static, it is shared by every
   * instance.
   */
  public static boolean sendFileTimoutOccurred = false;
  /**
   * Cleared before the process wait and set after it on every path; static like the flag above.
   */
  public static boolean compressionTimeoutOcurred = false;
  /**
   * When true, run starts neither a process nor a helper, so only the Monitor thread runs and the
   * reply carries whatever the buffers hold.
   */
  public boolean isIbmJava = false;
  /**
   * Filled from the freeHeapPerc field; within this class it is only stored and returned.
   */
  private int freeHeapPerc = 5;// By default minimum free heap will be 5%
  
  /**
   * Created for each async reply in handleSyncAsyncCase; closeConnectionGracefully closes it and
   * sets it back to null.
   */
  public NDBulkDataConnection ndBulkDataconn;

  /**
   * Names must match message keys exactly, case included; valueOf fails on any other key, and
   * parseClientMsg then rejects the whole message. ExecuteForceFully has no case and falls to
   * default.
   */
  private enum MsgFields {
    Command, Arguments, FileName,DownloadFile,CompressMode,TimeOut,Id,ExecuteForceFully,freeHeapPerc
  }
  

  
  /**
   * It is used to parse msg
   * @param clientMsg complete msg received from client
   * @param responseHeader its is decide whether msg is of sync or Async
   * @param errMsg contain error message
   * @return NDExecuteScriptCommand 
   */
  public static NDExecuteScriptCommand parseClientMsg(String clientMsg , String responseHeader,StringBuilder errMsg) {
    // Filled field by field below; the instance is returned only after every check passes, and
    // null is returned otherwise.
    NDExecuteScriptCommand ndExecuteScriptCommand = new NDExecuteScriptCommand();
    try {
      if(NDSys.getBCITrace()>2)
        NDListener.logBCITrace(Server.TestRunIDValue,"", "", "In parseClientMsg");   
      String messageToParse ="";
      // Everything after the first colon is parsed, so for "x:Command=a.sh;Id=7" the fields are
      // "Command=a.sh" and "Id=7".
      if(clientMsg.indexOf(":") == -1) {
        errMsg.append("Message Format received invalid");
        if(NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue,"Server","handleExecuteCommandMsg","Execute_command;Result=Error;Output=;"+errMsg.toString()+" Ignoring msg -"+clientMsg+"\n");
        return null;
      } else {
       messageToParse = clientMsg.substring(clientMsg.indexOf(":")+1);
      }
      ndExecuteScriptCommand.setResponseHeader(responseHeader);
      // Only this exact header gives a sync command; any other header gives async type 2, which a
      // DownloadFile field may upgrade to 3.
      if(responseHeader.equals("run_sync_command_rep:")) {
        ndExecuteScriptCommand.setCommandType(1);
      } else {
       ndExecuteScriptCommand.setCommandType(2);
      }
      // Fields are split on ';' and each one on '=', and only the part before a second '=' is used
      // as the value. That is why arguments carry ';' and '=' as %3B and %3D, decoded in
      // constructCommand.
      String[] allFields = messageToParse.split(";");
      for (int i = 0; i < allFields.length; i++) {
        String[]keyValue = allFields[i].trim().split("=");
        // Fields with no '=' are skipped, and so is "Id=": split drops trailing empty strings and
        // leaves one element.
        if (keyValue.length < 2) {
          continue;
        }
        // An unknown or misspelled key makes valueOf throw IllegalArgumentException, which the
        // outer catch turns into a parse failure.
        switch (MsgFields.valueOf(keyValue[0])) {
          case Command:
            ndExecuteScriptCommand.setCommandName(keyValue[1].trim());
            break;
          case Arguments:
            ndExecuteScriptCommand.setCommandArgs(keyValue[1].trim());
            break;
          case DownloadFile:
            // Values 1 and 2 upgrade an async request to type 3, and 2 also marks the file for
            // deletion. A sync request keeps type 1 and ignores the field.
            if("1".equals(keyValue[1].trim()) || "2".equals(keyValue[1].trim())){//check if sync msg in case of async
              if(ndExecuteScriptCommand.getCommandType() != 1) {
                ndExecuteScriptCommand.setCommandType(3);
                if("2".equals(keyValue[1].trim())) {
                  ndExecuteScriptCommand.setDeleteFile(true);
                }
              }
              
            }
            break;
          case FileName:
            ndExecuteScriptCommand.setFileObj(keyValue[1].trim());
          break;
          case CompressMode:
            // Depends on field order: with "CompressMode=1;DownloadFile=1" the mode is read while
            // the type is still 2 and is dropped.
            if(ndExecuteScriptCommand.getCommandType() == 3)//check in case of file download
              ndExecuteScriptCommand.setCompressMode(Integer.parseInt(keyValue[1].trim()));
            break;
          case TimeOut:
           // A non-numeric value is only logged, leaving timeout at -1 so run applies its default.
           ndExecuteScriptCommand.setTimeout(keyValue[1].trim());
           break;
          case Id:
            ndExecuteScriptCommand.setRequestId(keyValue[1].trim());
            break;
          case freeHeapPerc:
            // A non-numeric value throws NumberFormatException and the whole message is rejected.
            ndExecuteScriptCommand.setFreeHeapPerc(Integer.parseInt(keyValue[1].trim()));
            break;
          default:
           break;
        }
      }
      
      // Command and Id are mandatory; without either, nothing runs and the caller gets the error
      // text through errMsg.
      if(null == ndExecuteScriptCommand.getCommandName() || null == ndExecuteScriptCommand.getRequestId()) {
        errMsg.append("Mandatory Condition failed");
        if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue,"","","Execute_command;Result=Error;Output="+errMsg.toString()+" ;Ignoring msg -"+clientMsg+"\n");
        return null;
      }
      
      // A download needs a non-empty FileName that isInsideFolder accepts as lying under the agent
      // home; otherwise the request is rejected before any script runs.
      if((ndExecuteScriptCommand.getCommandType() == 3)&&((null == ndExecuteScriptCommand.getFileObj()) || ("".equals(ndExecuteScriptCommand.getFileObj())) || !NDHandleUploadDownload.isInsideFolder(new File(NDSys.getNDHome(), "."), new File(ndExecuteScriptCommand.getFileObj())))) {
        errMsg.append("Error in name of file");
        if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue,"","","Execute_command;Result=Error;Output="+errMsg.toString()+"; Ignoring msg -"+clientMsg+"\n");
        return null;
      }
     } catch(Exception ex) {
      // Any failure in parsing, including unknown keys and bad numbers, ends here with the
      // exception text appended for the caller.
      errMsg.append("Parsing failed - "+ex);
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, className, "parseClientMsg","Parsing failed, Exception - ",ex);
        return null;
     }
    return ndExecuteScriptCommand;
  }
  
  /**
   * It is used construct command
   * @param error output for failed command execution
   * @return command 
   */
  public String constructCommand(StringBuilder error) {
    // Builds one string: the script's absolute path, then a space and the decoded arguments if any
    // were sent.
    StringBuilder sb = new StringBuilder();
    try {
      // Scripts are looked up only under the "scripts" directory of the agent home.
      File scriptDir = new File(NDSys.getNDHome(), "scripts");
      if (!scriptDir.exists()) {
        if (!scriptDir.canWrite()) {
          error.append("Script Directory does not exist.");
          return null;
        } else {
          scriptDir.mkdir();
        }
      }

      File script = new File(scriptDir, getCommandName());
      // Both paths are made absolute and normalized before comparing, so "../x.sh" resolves
      // outside the directory and is refused. A name of "." resolves to the directory itself and
      // is refused by the equality test.
      Path scriptDirPath = scriptDir.toPath().toAbsolutePath().normalize();
      Path scriptPath = script.toPath().toAbsolutePath().normalize();
      if (!scriptPath.startsWith(scriptDirPath) || scriptPath.equals(scriptDirPath)) {
        error.append("Script is not inside Script Directory");
        return null;
      }
      if (!script.exists()) {
        error.append("Script does not exist");
        return null;
      }
      // A script lacking execute permission gets it here; if setExecutable fails the command is
      // refused rather than run.
      if (!script.canExecute()) {
        if(NDSys.getBCITrace()>1)
          NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Script is not executable making it executable");
        boolean result = script.setExecutable(true);
        if (!result) {
          error.append("Unable to make Script Executable");
          return null;
        }
      }
      sb.append(script.getAbsolutePath()); 
      if(NDSys.getBCITrace()>1)
       NDListener.logBCITrace(Server.TestRunIDValue,"", "","Script Name :"+ getCommandName());
      String arg = getCommandArgs();
      if (null != arg) {
        // For example the argument text "a%3Db%3Bc" becomes "a=b;c"; neither pattern holds a regex
        // metacharacter, so replaceAll matches them literally.
        arg = arg.replaceAll("%3B",";").replaceAll("%3D", "=");
        sb.append(" ");
        sb.append(arg);
      }
      if(NDSys.getBCITrace()>1)
        NDListener.logBCITrace(Server.TestRunIDValue,"", "", "Command to be executed:"+sb.toString());
      return sb.toString();
    } catch (Exception e) {
      // Every early return above also appends to error, so run can tell failure by the null result
      // and forward the appended text.
      error.append("Exception Occured while constructing command, Exception - "+e);
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, className, "constructCommand", error.toString(), e);
      return null;
    }
  }

 

  /**
   * Used to execute the command
   */
  public void run() {
    // Must come first: the deadline below and the elapsed times in the replies are measured from
    // it.
    setStartTime(System.currentTimeMillis());
    Server.isCommandExecutionProgress = true;
    isCommandKilled = false;
    StringBuilder cmdOutput = new StringBuilder();
    StringBuilder cmdError = new StringBuilder();
    // Example: a sync command with no TimeOut field waits 60000 ms, and an async one waits 600000
    // ms.
    if(-1 == timeout){
      timeout =(getCommandType() == 1)? 60000:600000;
    }
    // Absolute deadline passed on to handleSyncAsyncCase, where a file download gets only the time
    // left before it.
    Long maxExecutionTime = getStartTime()+timeout;
    try {
      if(NDSys.getBCITrace()>3)
      NDListener.logBCITrace(Server.TestRunIDValue, "","", "In execute Command:" + getCommandName());
      String command = constructCommand(cmdError);
      // On a construct failure the requester gets an error reply and Server's executor state is
      // cleared, so nothing is started.
      if (null == command) {
        Server.sendOutput(getResponseHeader()+"Id="+getRequestId()+";Result=Error;Output=Error in Constructing command! "+cmdError.toString()+"\n");
        if(NDSys.getBCITrace()>0)
          NDListener.logBCITrace(Server.TestRunIDValue, "",getResponseHeader()+"Id="+getRequestId()+";Result=Error;Output=Error in Constructing command! "+cmdError.toString()+"\n","");
        Server.killExecObject();
        Server.commExecObj = null;
        return;
      } else if(!"".equals(cmdError.toString())) {
        Server.sendOutput(getResponseHeader()+"Id="+getRequestId()+";Result=Error;Output=Error in Constructing command! "+cmdError.toString()+"\n");
        if(NDSys.getBCITrace()>0)
          NDListener.logBCITrace(Server.TestRunIDValue, "",getResponseHeader()+"Id="+getRequestId()+";Result=Error;Output=Error in Constructing command!"+cmdError.toString()+"\n","");
          Server.killExecObject();
          Server.commExecObj = null;
          return ;
      }
      // On an IBM JVM the command is not run at all; process stays null and the reply holds only
      // what the empty buffers contain.
      if(NDSettings.ndBCISettings.getJvmType().equalsIgnoreCase("IBM Corporation")) {
        isIbmJava = true;
      }else {
        boolean useScript = true;
        NDListener.logBCITrace(Server.TestRunIDValue, "","","NDExecuteScript | run | java version is "+NDSettings.ndBCISettings.getExactJavaVersion());
        // Flight recorder commands get "-p" set to this JVM's own process id, e.g. "jfr.sh -p 1 -d
        // 60" becomes "jfr.sh -p <pid> -d 60".
        if (command.contains("flight_recorder")){
          command = replaceArgument(command,"-p" , String.valueOf(NDSys.getPID()));
          // On Java 9 or later the static execute method of NDFlightRecorder gets the command and
          // buffers. On any exception useScript stays true and the shell script runs instead.
          if(NDSettings.ndBCISettings.getExactJavaVersion() >= 9) {
            try {
              NDListener.logBCITrace(Server.TestRunIDValue, "","","NDExecuteScript | run | invoking flight recording bean");
              ClassLoader classLoader = getClass().getClassLoader();
              Class<?> flightRecorderClass = Class.forName("com.dorrerio.ndutils9.NDFlightRecorder", true, classLoader);
              Method method = flightRecorderClass.getMethod("execute", String.class, StringBuilder.class, StringBuilder.class);
              method.invoke(null, command, cmdOutput, cmdError);
              useScript = false;
              NDListener.logBCITrace(Server.TestRunIDValue, "","","NDExecuteScript | run | invoked flight recording bean successfully");
            }catch (Exception e) {
              NDListener.logBCIError(Server.TestRunIDValue, className, "run", "Exception in starting jfr through FlightRecorderMXBean. Flight recording will be executed using shell", e);
            }
          }
        }
        // Heap dump commands go to an NDHeapDumpProvider instance whatever the Java version;
        // useScript is reset to true only if loading or invoking it throws.
        if(command.contains("java_heap_dump")){
          try {
            useScript = false;
            if(NDSys.getBCITrace()>1)
             NDListener.logBCITrace(Server.TestRunIDValue, "","","NDExecuteScript | run | java version is "+NDSettings.ndBCISettings.getExactJavaVersion()+" command = "+command);
            ClassLoader classLoader = getClass().getClassLoader();
            Class<?> heapDumpClass = Class.forName("com.dorrerio.ndutils.tool.NDHeapDumpProvider", true, classLoader);  
            Object heapDumpInstance = heapDumpClass.getDeclaredConstructor().newInstance();
            Method method = heapDumpClass.getMethod("executeHeapDump", String.class, StringBuilder.class, StringBuilder.class); 
            method.invoke(heapDumpInstance, command, cmdOutput, cmdError);
          }catch (Exception e) {
            useScript = true;
            NDListener.logBCIError(Server.TestRunIDValue, className,"executeCommand", "Exception in taking heapDump" , e);
          }
          
        }
        if(useScript) {
         // Runtime.exec(String) splits the command on whitespace, so an argument containing spaces
         // reaches the script as several arguments.
         process = Runtime.getRuntime().exec(command);
         setProcess(process);
        }
      }
      compressionTimeoutOcurred = false;
      // Started even when process is null, with the same buffers a reflective helper may already
      // have filled.
      Monitor worker = new Monitor(process,cmdOutput, cmdError);
      worker.setName("DaemonNDExScript-Process");
      worker.setDaemon(true);
      worker.start();
      try {
        // join returns after at most timeout ms whether or not the worker finished. The worker's
        // exit field still being null, while a process exists, is what marks the time limit as
        // reached.
        worker.join(timeout);
        compressionTimeoutOcurred = true;
        if(NDSys.getBCITrace()>5)  
          NDListener.logBCITrace(Server.TestRunIDValue, "","","Exsiting From join at "+System.currentTimeMillis());
        if(process != null && null == worker.exit)
          throw new TimeoutException();
      } catch (TimeoutException te) {
        // On timeout or interrupt the process is destroyed, and the error reply carries the
        // partial output and error gathered so far.
        if(!isIbmJava) {
          if(process != null)
            process.destroy();
        }
        Server.sendOutput(getResponseHeader()+"Id="+getRequestId()+";Result=Error;Output="+cmdOutput.toString()+"Error=" + cmdError.toString() + "Timeout occured,Error in Executing script!!!\n");
        compressionTimeoutOcurred = true;
        if(NDSys.getBCITrace()>0)
          NDListener.logBCITrace(Server.TestRunIDValue, "",getResponseHeader()+"Id="+getRequestId()+";Result=Error;Output="+cmdOutput.toString()+"Error=" + cmdError.toString() + "Timeout occured,Error in Executing script!\n","");
        if (NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDHandleCommandExecution", "run", "Interrupted Exception Occured ", te);
        return;
      } catch (InterruptedException ex) {
        if(!isIbmJava) {
          if(process != null)
            process.destroy();
        }
        Server.sendOutput(getResponseHeader()+"Id="+getRequestId()+";Result=Error;Output="+cmdOutput.toString()+"Error=" + cmdError.toString() + "Intterupt Exception occured,Error in Executing script!!!\n");
        compressionTimeoutOcurred = true;
        if(NDSys.getBCITrace()>0)
          NDListener.logBCITrace(Server.TestRunIDValue, "",getResponseHeader()+"Id="+getRequestId()+";Result=Error;Output="+cmdOutput.toString()+"Error=" + cmdError.toString() + "Intterupt Exception occured,Error in Executing script!\n","");
        if (NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDHandleCommandExecution", "run", "Interrupted Exception Occured ", ex);
        return;
      }
      // killCurrentCommand may have been called from another thread during the wait; the requester
      // then gets only a forced-termination error and no result.
      if (isCommandKilled) { 
        Server.sendOutput(getResponseHeader()+"Id="+getRequestId()+";Result=Error;Output=Execution terminated Forcefully\n");
        if(NDSys.getBCITrace()>0)
          NDListener.logBCITrace(Server.TestRunIDValue, "","Stoping further execution "+getResponseHeader()+"Id="+getRequestId()+";Result=Error;Output=Execution terminated Forcefully\n","");
        return;
      }
      // Normal completion: the reply path is chosen by command type, using the deadline computed
      // above.
      handleSyncAsyncCase(maxExecutionTime,cmdOutput,cmdError);
      Server.killExecObject();
    } catch (Exception e) {
      // Any unexpected failure, such as exec being unable to start the script, gets a generic
      // error reply and clears Server's executor state.
      Server.sendOutput(getResponseHeader()+"Id="+getRequestId()+";Result=Error;Output=Error in Executing script!\n");
      if(NDSys.getBCITrace()>0)
        NDListener.logBCITrace(Server.TestRunIDValue, "",getResponseHeader()+"Id="+getRequestId()+";Result=Error;Output=Error in Executing script!\n","");
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDHandleCommandExecution", "run", "Exception occured while executing the script", e);
      Server.killExecObject();
    }
  }

  /**
   * Getter for request Id
   * @return requestId
   */
  public String getRequestId() {
    return requestId;
  }

  /**
   * Used to set request Id
   * @param requestId
   */
  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }
  
  /**
   * It is used to get response header
   * @return responseHeader
   */
  public String getResponseHeader() {
    return responseHeader;
  }

  /**
   * It is used to set response  header
   * @param responseHeader
   */
  public void setResponseHeader(String responseHeader) {
    this.responseHeader = responseHeader;
  }

  /**
   * It is used get the command name of executable script
   * @return commandName
   */
  public String getCommandName() {
    return commandName;
  }

  /**
   * It is used to set Command name of executable script
   * @param commandName of executable script
   */
  public void setCommandName(String commandName) {
    this.commandName = commandName;
  }
  
  /**
   * It is used to get type of command
   * @return commandType - sync,async or async with file fetch 
   */
  public int getCommandType() {
    return commandType;
  }

  /**
   * It is used to set type of command
   * @param commandType -sync,async or async with file fetch
   */
  public void setCommandType(int commandType) {
    this.commandType = commandType;
  }

  /**
   * It is used to get the command process
   * @return process
   */
  public Process getProcess() {
    return process;
  }

  /**
   * It is used to set process of certain command
   * @param process of certain command
   */
  public void setProcess(Process process) {
    this.process = process;
  }
 
  /**
   * It is used to kill command
   */
  public void killCurrentCommand() {
    // Only drops the process reference and raises the flag; run reads the flag after its wait and
    // answers with a forced-termination error instead of the normal result.
    this.process = null;
    this.isCommandKilled= true;
  }

  /**
   * Used to get the timeout of command
   * @return timeout
   */
  public long geTimeout() {
    // Returns -1 until run applies the default, unless a numeric TimeOut field was parsed.
    return timeout;
  }

  /**
   * Used to set the timeout of commande
   * @param defaultAsyncTimeout
   */
  
  public void setTimeout(String defaultAsyncTimeout) {
    try {
      // On a parse failure the previous value, normally -1, is kept.
      this.timeout = Long.parseLong(defaultAsyncTimeout);
    } catch (Exception e) {
      if(NDSys.getBCITrace()>0)
        NDListener.logBCITrace(Server.TestRunIDValue, "","Error in paring time","");
    }
  }

  /**
   * It is used to get command Argument
   * @return commandArgs
   */
  public String getCommandArgs() {
    return commandArgs;
  }
  
  /**
   * It is used to set command Argument
   * @param commandArgs
   */
  public void setCommandArgs(String commandArgs) {
    this.commandArgs = commandArgs;
  }

  /**
   * It is used to get operation object
   */
  
  public String getFileObj() {
    return fileObj;
  }

  /**
   * Used to set file object
   * @param keyValue
   */
  public void setFileObj(String keyValue) {
    this.fileObj = keyValue;
  }

  /**
   * Used to get compress mode
   * @return compressMode
   */
  public int getCompressMode() {
    return compressMode;
  }

  /**
   * It is used to set compress mode
   * @param compressMode
   */
  public void setCompressMode(int compressMode) {
    this.compressMode = compressMode;
  }

  /**
   * It is used to decide whether to delete file or not
   * @return deleteFile
   */
  public Boolean getDeleteFile() {
    // Read in handleSyncAsyncCase after a download to decide whether the file is removed.
    return deleteFile;
  }

  /**
   * It is used to decide whether to delete file or not
   * @param deleteFile
   */
  public void setDeleteFile(Boolean deleteFile) {
    this.deleteFile = deleteFile;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public int getFreeHeapPerc() {
    return freeHeapPerc;
  }

  public void setFreeHeapPerc(int freeHeapPerc) {
    this.freeHeapPerc = freeHeapPerc;
  }
  
  /**
   * It is used to send file
   * @param fileToDownload file to be send
   * @param cmdOutput command output
   * @param sendFileTimeout time left for send file
   */
  public void sendFile(File fileToDownload,StringBuilder cmdOutput,long sendFileTimeout) {
    // Sends a header line, then the command output line, then the file content, all over
    // ndBulkDataconn, which handleSyncAsyncCase must have connected first.
    FileInputStream inputStream = null;
    SendFileWorker sendFileWorker = null;
    StringBuilder errMsg = new StringBuilder();
    if (NDSys.getBCITrace()>3) 
     NDListener.logBCITrace(Server.TestRunIDValue,  "", "", "File Name is :------>  "+ fileToDownload.getName()+" ,timeout will occur in case of send file: "+sendFileTimeout);
    
    try {
      // A missing or unreadable file gets an error header plus the output line but no content.
      // These early returns skip the finally below, leaving the connection for handleSyncAsyncCase
      // to close.
      if (!fileToDownload.exists()) {
        ndBulkDataconn.sendOutput("run_async_command_data_req:" + "Command=" + getCommandName() + ";Id=" + getRequestId() + ";Tier=" + NDSettings.ndBCISettings.getTierName() + ";Server=" + NDSettings.ndBCISettings.getAppServerName() + ";Instance=" + NDSettings.ndBCISettings.getAppName() + ";Result=Error;Output=Failed to generate output file for download due to some internal error.\n");
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "run_async_command_data_req:" + "Command=" + getCommandName() + ";Id=" + getRequestId() + ";Tier=" + NDSettings.ndBCISettings.getTierName() + ";Server=" + NDSettings.ndBCISettings.getAppServerName() + ";Instance=" + NDSettings.ndBCISettings.getAppName() + ";Result=Error;Output=Failed to generate output file for download due to some internal error.\n","");
          ndBulkDataconn.sendOutput(cmdOutput.toString() + "\n");
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", cmdOutput.toString() + "\n", "");
          return ;
      } else if (!fileToDownload.canRead()) {
        ndBulkDataconn.sendOutput("run_async_command_data_req:" + "Command=" + getCommandName() + ";Id=" + getRequestId() + ";Tier=" + NDSettings.ndBCISettings.getTierName() + ";Server=" + NDSettings.ndBCISettings.getAppServerName() + ";Instance=" + NDSettings.ndBCISettings.getAppName() + ";Result=Error;Output=Do not have permission to read generated output file.\n");
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "","run_async_command_data_req:" + "Command=" + getCommandName() + ";Id=" + getRequestId() + ";Tier=" + NDSettings.ndBCISettings.getTierName() + ";Server=" + NDSettings.ndBCISettings.getAppServerName() + ";Instance=" + NDSettings.ndBCISettings.getAppName() + ";Result=Error;Output=Do not have permission to read generated output file.\n","");
        ndBulkDataconn.sendOutput(cmdOutput.toString() + "\n");
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", cmdOutput.toString() + "\n", "");
        return;
      } else {
        // Size carries the file length in bytes, sent before any content.
        ndBulkDataconn.sendOutput("run_async_command_data_req:" + "Command=" + getCommandName() + ";Id=" + getRequestId() + ";Tier=" + NDSettings.ndBCISettings.getTierName() + ";Server=" + NDSettings.ndBCISettings.getAppServerName() + ";Instance=" + NDSettings.ndBCISettings.getAppName() + ";Size=" + fileToDownload.length() + ";\n");
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "","run_async_command_data_req:" + "Command=" + getCommandName() + ";Id=" + getRequestId() + ";Tier=" + NDSettings.ndBCISettings.getTierName() + ";Server=" + NDSettings.ndBCISettings.getAppServerName() + ";Instance=" + NDSettings.ndBCISettings.getAppName() + ";Size=" + fileToDownload.length() + ";\n","");
        ndBulkDataconn.sendOutput(cmdOutput.toString() + "\n");
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", cmdOutput.toString() + "\n", "");
      }
      sendFileTimoutOccurred = false;
      // Opens the path from getFileObj, which is the same path handleSyncAsyncCase used to build
      // fileToDownload.
      inputStream = new FileInputStream(getFileObj());
      sendFileWorker = new SendFileWorker(inputStream,ndBulkDataconn,errMsg);
      sendFileWorker.setName("DaemonNDExScript-SendFile");
      sendFileWorker.setDaemon(true);
      sendFileWorker.start();
      try {
        // Waits at most the remaining budget; a worker still alive afterwards means the content
        // was not fully written and a timeout error goes out on the main connection.
        sendFileWorker.join(sendFileTimeout);
        sendFileTimoutOccurred = true;
        if (sendFileWorker.isAlive()) {
          Server.sendOutput(getResponseHeader()+"Id="+getRequestId()+";Result=Error;Output=Timeout occured while writing file content;\n");
          return;
        }
        long totalExecutionTime = System.currentTimeMillis() - getStartTime();
        if (NDSys.getBCITrace() > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","Data Sent successfully,Total Time taken:" +  totalExecutionTime);
      } catch (InterruptedException ex) {
        Server.sendOutput(getResponseHeader()+"Id="+getRequestId()+";Result=Error;Output=InterruptedException occured while writing file content;\n");
        sendFileTimoutOccurred = true;
        if(NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, className, "sendFile", "InterruptedException occured while writing file content", ex);
        return;
      } finally {
        // Runs on every path from here on and nulls ndBulkDataconn, so handleSyncAsyncCase's later
        // null check skips a second close.
        closeConnectionGracefully(inputStream);
      }
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, className, "sendFile", "Exception occured while writing file content", e);
      Server.sendOutput(getResponseHeader()+"Id="+getRequestId()+";Result=Error;Output=Exception occured while writing file content;\n");
      return ;
    }
  }
  
  /**
   * It is used to move and rename file
   * @param original name of original file
   * @param temporary name of temporary file
   */
  public void moveAndRename(String original,String temporary) {
    // Does nothing for a missing source or a directory, replaces any existing destination, and
    // only logs an IOException.
    Path sourcePath = Paths.get(original);
    Path destinationPath = Paths.get(temporary);
    File file = new File(sourcePath.toString());
    if (!file.exists() || file.isDirectory()) {
      return;
    } else {
      try {
        Files.move(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        if(NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, className,"moveAndRename","Exception occured while moving and renaming file", e);
      }
    }
  }
  
  /**
   * Used to close connection gracefully
   * @param inputStream to close it
   */
  public void closeConnectionGracefully(FileInputStream inputStream){
    // The input stream is closed before the socket; if closing the stream throws, the socket close
    // and the nulling of the field are both skipped.
    try {
      if(null != inputStream) {
        inputStream.close();
      }
      if(null != ndBulkDataconn) {
        ndBulkDataconn.closeSocket(null);
      }
      ndBulkDataconn = null ;
    } catch (Exception e) {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, className,"closeConnectionGracefully","Exception occured while closing the input stream and bulk data", e);
    }
  }
  
  /**
   * It is used to to sync and async case
   * @param maxExecutionTime time for command execution
   * @param cmdOutput command output
   * @param cmdError command Error
   */
  public void handleSyncAsyncCase(long maxExecutionTime,StringBuilder cmdOutput,StringBuilder cmdError) {
    // Merges the error text into the output, e.g. output "done" and error "warn" give
    // "doneError=warn"; with no error the output is unchanged.
    if (!"".equals(cmdError.toString()))
      cmdOutput.append("Error=");
    cmdOutput.append(cmdError.toString());
    // Sync replies go out as one line on the main connection via Server.sendOutput, with no bulk
    // connection.
    if(commandType==1){//In case of Sync
       long totalExecutionTime = System.currentTimeMillis() - getStartTime();
      try{
        Server.sendOutput(getResponseHeader()+"Id="+getRequestId()+";Result=Complete;Output="+cmdOutput.toString()+"\n");
        if(NDSys.getBCITrace()>0)
          NDListener.logBCITrace(Server.TestRunIDValue, "",getResponseHeader()+"Id="+getRequestId()+";Result=Complete;Output="+cmdOutput.toString()+"\n\t Total Time Taken = "+ totalExecutionTime,"");
          Server.killExecObject();
        return;
       } catch(Exception e) {
         if(NDSys.getEnableBCIErrorlog() > 0)
         NDListener.logBCIError(Server.TestRunIDValue, "NDHandleCommandExecution", "handleSyncAsyncCase", "Exception occured while sending command output in case of Sync ", e); 
       }
       
    } else if (commandType == 3) {
      try {
        // Download replies use a new bulk connection; if connecting fails, an error reply with the
        // text left in cmdError goes out on the main connection instead.
        ndBulkDataconn = new NDBulkDataConnection();
        try { 
          ndBulkDataconn.makeNewConnection(cmdError);
        } catch (Exception e) {
          Server.sendOutput(getResponseHeader() + "Id=" + getRequestId() + ";Result=Error;Output=" + cmdError.toString() + ";\n");
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", getResponseHeader() + "Id=" + getRequestId() + ";Output=" + cmdError.toString() + ";\n","");
          return ;
        } 
        File fileToDownload = new File(getFileObj());
        // Example: start 1000 with timeout 600000 gives a deadline of 601000, so a script ending
        // at 50000 leaves 551000 ms for sending. A negative value means the deadline has already
        // passed.
        long sendFileTimeout = maxExecutionTime - System.currentTimeMillis();
        if(sendFileTimeout < 0) {
          Server.sendOutput(getResponseHeader() + "Id=" + getRequestId() + ";Result=Error;Output=Timeout occured unable to send file\n");
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", getResponseHeader() + "Id=" + getRequestId() + ";Result=Error;Output=Timeout occured unable to send file\n","");
          ndBulkDataconn.closeSocket(new StringBuilder());
          return;
        }
        sendFile(fileToDownload,cmdOutput,sendFileTimeout);
        // Still non-null only when sendFile returned before its finally block, for a missing or
        // unreadable file.
        if (null != ndBulkDataconn) {
          ndBulkDataconn.closeSocket(new StringBuilder());
        }
          // Runs after any send attempt, successful or not; the flag is reset even when deleting
          // throws.
          if (getDeleteFile()) {
            try {
              if (fileToDownload.exists() && fileToDownload.canWrite()) {
                if(NDSys.getBCITrace()>0)
                 NDListener.logBCITrace(Server.TestRunIDValue,  "","","File exsist...."+fileToDownload.getName()+"Deleting it.....");
                fileToDownload.delete();
                if(NDSys.getBCITrace()>0)
                 NDListener.logBCITrace(Server.TestRunIDValue,  "","","File got Deleted");
              }
              setDeleteFile(false);
            } catch (Exception e) {
              setDeleteFile(false);
              if(NDSys.getEnableBCIErrorlog() > 0)
              NDListener.logBCIError(Server.TestRunIDValue, "NDHandleCommandExecution", "handleSyncAsyncCase", "Unable to delete file ", e);
            }
          } else if (!getDeleteFile() && NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Keeping file successfull of " + fileToDownload.getName());
        
      } catch (Exception e) {
        ndBulkDataconn.closeSocket(new StringBuilder());
        if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDHandleCommandExecution", "handleSyncAsyncCase", "Exception occured while sending file content in case of Async with File Fetch ", e);
      }
      // Both paths out of the download branch that reach here clear Server's executor state; the
      // early returns above skip it.
      Server.killExecObject();
      Server.commExecObj = null;
      return;
    } else {
      // Plain async: the whole merged output follows the header on the bulk connection, and Result
      // is Error whenever cmdError is non-empty, otherwise Success.
      try { 
        ndBulkDataconn = new NDBulkDataConnection();
        try { 
          ndBulkDataconn.makeNewConnection(cmdError);
        } catch (Exception e) {
          Server.sendOutput(getResponseHeader() + "Id=" + getRequestId() + ";Result=Error;Output=" + cmdError.toString() + ";\n");
          if (NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", getResponseHeader() + "Id=" + getRequestId() + ";Output=" + cmdError.toString() + ";\n","");
          return;
        }  
       long totalExecutionTime = System.currentTimeMillis() - getStartTime();
       if(!"".equals(cmdError.toString())){
         ndBulkDataconn.sendOutput("run_async_command_data_req:"+"Command="+getCommandName()+";Id="+getRequestId()+";Tier="+NDSettings.ndBCISettings.getTierName()+";Server="+NDSettings.ndBCISettings.getAppServerName()+";Instance="+NDSettings.ndBCISettings.getAppName()+";Result=Error;\n"+cmdOutput.toString()+"\n");
         if(NDSys.getBCITrace()>0)
          NDListener.logBCITrace(Server.TestRunIDValue,  "","run_async_command_data_req:"+"Command="+getCommandName()+";Id="+getRequestId()+";Tier="+NDSettings.ndBCISettings.getTierName()+";Server="+NDSettings.ndBCISettings.getAppServerName()+";Instance="+NDSettings.ndBCISettings.getAppName()+";Result=Error;\n","");
          if(NDSys.getBCITrace()>0)
          NDListener.logBCITrace(Server.TestRunIDValue, "",cmdOutput.toString()+"\t Total time taken:" + totalExecutionTime,"");
          ndBulkDataconn.closeSocket(new StringBuilder());
          Server.killExecObject();
       } else {
         ndBulkDataconn.sendOutput("run_async_command_data_req:"+"Command="+getCommandName()+";Id="+getRequestId()+";Tier="+NDSettings.ndBCISettings.getTierName()+";Server="+NDSettings.ndBCISettings.getAppServerName()+";Instance="+NDSettings.ndBCISettings.getAppName()+";Result=Success;\n"+cmdOutput.toString()+"\n");
         if(NDSys.getBCITrace()>0)
          NDListener.logBCITrace(Server.TestRunIDValue,  "","","run_async_command_data_req:"+"Command="+getCommandName()+";Id="+getRequestId()+";Tier="+NDSettings.ndBCISettings.getTierName()+";Server="+NDSettings.ndBCISettings.getAppServerName()+";Instance="+NDSettings.ndBCISettings.getAppName()+"\n");
         if(NDSys.getBCITrace()>0)
         NDListener.logBCITrace(Server.TestRunIDValue, "",cmdOutput.toString()+"\t Total time taken:" + totalExecutionTime,"");
         ndBulkDataconn.closeSocket(new StringBuilder());
         Server.killExecObject();
       }
      }catch(Exception e) {
        ndBulkDataconn.closeSocket(new StringBuilder());
        if(NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDHandleCommandExecution", "handleSyncAsyncCase","Exception occured while sending Command output in case of Async without File Fetch ",e);
      }
    }
  }
  
  // Replaces the value following the given flag, or appends the flag with the value if it is absent
  public static String replaceArgument(String argument , String argFlag , String argValue){
    if (NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDExecuteScriptCommand.java | replaceArgument  |  " + argument);
     
    // indexOf finds only the first occurrence of the flag, even inside another word or path.
    int startIdx = argument.indexOf(argFlag) + 2 ; // + 2 as flag is 2 characters (-f)
    // Since indexOf gives -1 when the flag is absent, startIdx is then 1, so a value above 1 means
    // the flag was found.
    if(startIdx > 1){
      int endIdx = 0;
      // The value ends at the next '-' after the flag, or at the end of the text; a value that
      // itself contains '-' is cut there.
      int eidx =  argument.indexOf("-", startIdx);
      endIdx = (eidx == -1 )? argument.length():eidx;  // Index for next argument(-) in command

      String prefix = argument.substring(0, startIdx);
      String postfix = argument.substring(endIdx, argument.length());
      // Example: "x.sh -p 123 -d 60" with "-p" and "999" gives prefix "x.sh -p" and postfix "-d
      // 60", so the result is "x.sh -p 999 -d 60".
      return prefix +" "+ argValue + " " + postfix;
    }
    // When the flag is absent, it is appended with its value, e.g. "x.sh" becomes "x.sh -p 999".
    return argument + " " + argFlag + " "+argValue; 
  }
}
