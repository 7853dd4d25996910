package com.dorrerio.ndutils9;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import jdk.management.jfr.FlightRecorderMXBean;
import jdk.management.jfr.RecordingInfo;

/**
 * NDFlightRecorder is used to start flight recording, stop flight recording, show flight recordings and delete
 * flight recordings
 * */

public class NDFlightRecorder
{

  /**
   * mBean through which we access flight recorder
   */
  public static FlightRecorderMXBean flightRecorderMXBean;

  /**
   * states whether existing file should be overwrited or not
   */
  static String toOverWrite = "1";

  /**
   * Operations allowed are start, stop, show or remove  
   */
  static String operation;

  /**
   * command whose options are parsed
   */
  static String command;
  static String CONFIG = "profile";

  /**
   * Main execution method
   *
   * @param outputMsg
   *          , will not be empty incase of success, will be filled by success message specified what had been done
   * @param errorMsg
   *          , will not be empty in case of error, will be filled by error message specifying what is the error
   *
   * @throws Exception
   *           custom exception mentioned in the msg field of Exception
   */
  public static void execute(final String command, StringBuilder outputMsg, StringBuilder errorMsg)
      throws Exception

  {
    try
    {
      NDFlightRecorder.command = command;
      flightRecorderMXBean = ManagementFactory.getPlatformMXBean(FlightRecorderMXBean.class);
    }
    catch (Exception e)
    {
      throw e;
    }

    try
    {
      String val = getVal("-o");

      if (val == null)
        throw new Exception("Flight Recorder can't be started, can't execute command without -o(i.e. operation argument ");

      String operation = val;
      if (operation.equalsIgnoreCase("start"))
      {
        startFlightRecording(outputMsg, errorMsg);
      }
      else if (operation.equalsIgnoreCase("show"))
      {
        checkFlightRecording(outputMsg, errorMsg);
      }
      else if (operation.equalsIgnoreCase("stop"))
      {
        stopFlightRecording(outputMsg, errorMsg);
      }
      else if (operation.equalsIgnoreCase("remove"))
      {
        deletJFRFile(outputMsg, errorMsg);
      }
      else
        throw new Exception("Flight Recorder operation " + operation + " is not supported, please provide start, stop, show or remove with -o ");


    }
    catch (IllegalArgumentException i)
    {

      if(errorMsg.length() == 0)
        errorMsg.append("Flight Recorder can't be started, FlightRecorderMXBean is not a platform management interface or not a singleton platform MXBean ");


      throw i;
    }
    catch (Exception e)
    {
      if(errorMsg.length() == 0)
        errorMsg.append(e.getMessage());

      throw e;
    }

  }

  /**
   * get value for a particular option from command
   * @param option
   *          options \-r Recording id in case of stopping recording
         \-m whether multiple recordings are allowed (0 disallows)
         \-S maximum size of dumping file.
         \-l path of dumping file.
         \-o operation to be performed(start/stop/show/remove).
         \-d Duration of recording.
   *
   * @return value of particular option mentioned in command, or null if option is absent
   */


  private static String getVal(String option)
  {
    int startIdx = command.indexOf(option) + 2;
    if (startIdx > 1)
    {

      int eidx = command.indexOf(" -", startIdx);

      final int endIdx = (eidx == -1) ? command.length() : eidx;

      return command.substring(startIdx, endIdx).trim();

    }

    return null;
  }

  /**
   * Method to start Flight Recording
   * @throws Exception 
   */
  private static void startFlightRecording(StringBuilder outputMessage, StringBuilder errorMessage) throws Exception
  {

    try
    {

      boolean isAllowMultipleJFR = true;

      //m argument will tell whether multiple recording should be allowed now or not 
      String allowMultipleJFR = getVal("-m");

      if (allowMultipleJFR != null)
        isAllowMultipleJFR = allowMultipleJFR.equals("0") ? false : true;

      if ((isAllowMultipleJFR == false) && (isJFRRunning()))
      {

        throw new Exception("Flight Recorder can't be started as another flight recording is already running and allow multiple recording is not enabled");
      }

      //to store the value of maximum storage size of file 
      String maxSize = "0";

      //S argument tells maximum size in M , K or G 
      String val= getVal("-S");
      if (val != null)
      {

        long msize = 0;

        if (val.contains("M"))
        {
          val = val.substring(0, val.indexOf("M"));
          msize = Integer.parseInt(val) * 1000000L;
        }
        else if (val.contains("K"))
        {
          val = val.substring(0, val.indexOf("K"));
          msize = Integer.parseInt(val) * 1000L;
        }
        else if (val.contains("G"))
        {
          val = val.substring(0, val.indexOf("G"));
          msize = Integer.parseInt(val) * 1000000000L;
        }
        else
          //in case provided argument was not in required  format, format should be M or K or G like 8M or 8K or 8G 
          throw new Exception("Flight Recorder can't be started, value of size does not have a supported format please provide M for megabyte K for Killobyte G for gigabyte");

        //maxSize in bytes
        maxSize = String.valueOf(msize);  
      }

      //to store value of duration
      String duration = "";
      // to store value of filePath/loaction of flight recorder file
      String filePath = "";


      val = getVal("-d");
      if (val == null)
        throw new Exception("Flight Recorder can't be started, please provide duration ");
      else
        duration = val;

      val = getVal("-l");
      if (val == null)
        throw new Exception("Flight Recorder can't be started, please provide path for dumping file ");
      else
        filePath = val;

      final long recId = flightRecorderMXBean.newRecording();

      flightRecorderMXBean.setPredefinedConfiguration(recId, CONFIG);

      final String fileNameWithExtension = (filePath.substring(filePath.lastIndexOf(File.separator) + 1));

      String fileNameWithoutExtension = "";

      if (fileNameWithExtension.contains("."))
        fileNameWithoutExtension = fileNameWithExtension.substring(0, fileNameWithExtension.indexOf("."));
      else
        fileNameWithoutExtension = fileNameWithExtension;

      //put according to value received
      Map<String, String> setOpt = new HashMap<String, String>()
      {  
      };

      setOpt.put("name", fileNameWithoutExtension);
      setOpt.put("duration", duration);
      setOpt.put("destination", filePath);
      setOpt.put("maxSize", maxSize);
      setOpt.put("disk", "true");

      //take values of options
      flightRecorderMXBean.setRecordingOptions(recId, setOpt);

      flightRecorderMXBean.startRecording(recId);

      //create message for Collector
      outputMessage.append(createSuccesssMessage(recId, fileNameWithoutExtension, duration, filePath)); 
    }
    catch (IllegalStateException i)
    {
      errorMessage.append("Flight Recorder can't be started, check if commercial features are  unlocked or not");
      throw i;

    }
    catch (SecurityException s)
    {
      errorMessage.append("Flight Recorder can't be started, security manager exists, caller may not have ManagementPermission(\"control\")");

      throw s;

    }
    catch (Exception e)
    {
      errorMessage.append(e.getMessage());
      throw e;

    }
  }


  /**
   * Method used to create message for collector
   * 
   * @param id
   * @param name
   * @param duration
   * @param filePath
   * @return
   */
  private static String createSuccesssMessage(final long id, final String name, String duration, final String filePath)
  {
    StringBuilder successMessage = new StringBuilder();

    successMessage.append("RecordingId|RecordingName|Status|Duration|RecordingFileName|FileSize|FileLastModificationTime|Compression%0A");

    successMessage.append(id + "|" + name + "|RUNNING|" + duration + "|" + filePath + "|||");

    return successMessage.toString();


  }
  /**
   * method to check whether flight recording is running or not, if running return true
   * @return
   */
  private static boolean isJFRRunning()
  {
    List<RecordingInfo> beanList = flightRecorderMXBean.getRecordings();

    if (beanList.size() > 0)
    {
      for (final RecordingInfo recordingInfo : beanList)
      {
        if (recordingInfo.getState().equals("RUNNING") || recordingInfo.getState().equals("STARTING"))
        {
          return true;
        }
      }
    }
    return false;

  }

  /**
   * Method used show all the recordings
   *
   * @param outputMessage
   * @param errorMessage
   */
  private static void checkFlightRecording(StringBuilder outputMessage, StringBuilder errorMessage)
  {

    try
    {
      List<RecordingInfo> beanList = flightRecorderMXBean.getRecordings();

      StringBuilder sb = outputMessage;

      sb.append("RecordingId|RecordingName|Status|Duration|RecordingFileName|FileSize|FileLastModificationTime|Compression%0A");

      if (beanList.size() > 0)
      {
        for (final RecordingInfo info : beanList)
        {
          String filePath = info.getDestination();

          if (filePath != null)
          {

            sb.append(info.getId() + "|");
            sb.append(info.getName() + "|");
            sb.append(info.getState() + "|");
            sb.append(info.getDuration() + "|");
            sb.append(filePath + "|");

            File jfrFile = new File(filePath);

            long jfrFileSize = info.getSize();

            if (jfrFileSize == 0)
              jfrFile.getTotalSpace();

            sb.append(jfrFileSize + "|");
            sb.append(jfrFile.lastModified() + "|");
            sb.append("|%0A");
          }
        }
      }

    }
    catch (SecurityException s)
    {
      errorMessage.append(s.toString());
      throw s;

    }

  }

  /**
   * Method used to stop flight recording
   * 
   * @param outputMessage
   * @param errorMessage
   * @throws Exception
   */
  private static void stopFlightRecording(StringBuilder outputMessage, StringBuilder errorMessage) throws Exception
  {
    try
    {

      String val = getVal("-r");
      if (val == null)
        throw new Exception(" recording id (-r argument) is mandatory for stop operation ");

      String recordingIdToStop = val;
      Boolean isStopped = flightRecorderMXBean.stopRecording(Long.parseLong(recordingIdToStop));

      if (isStopped)
        //if successfully stopped 
        outputMessage.append("Result=Success");
      else 
        //if error in stopping Flight Recording due to some reason
        errorMessage.append("Error=Error in stopping Flight Recording");

    }
    catch (IllegalArgumentException i)
    {
      errorMessage.append(" maybe recording with the specified id does not exist");
      throw i;
    }
    catch (Exception e)
    {
      errorMessage.append(e);
      throw e;
    }

  }


  /**
   * method used to delete JFR file, 
   * @param outputMessage used to store success message [JFR recording file deleted sucessfully]
   * @param errorMessage used to store error message[JFR recording file cannot be deleted, please check permissions OR JFR recording file is not present]
   */
  private static void deletJFRFile(StringBuilder outputMessage, StringBuilder errorMessage)
  {

    try
    {

      String path = getVal("-l");
      if (path == null)
        throw new IllegalArgumentException("cannot find path in argument, please provide path with -l argument");


      File jfrFile = new File(path);

      if (jfrFile.exists())
      {
        if (jfrFile.delete())
          outputMessage.append("JFR recording file deleted sucessfully");
        else
          errorMessage.append("JFR recording file cannot be deleted, please check permissions ");
      }
      else
        errorMessage.append("JFR recording file is not present");

    }
    catch (Exception e)
    {
      errorMessage.append("JFR recording file cannot be deleted due to exception " + e.getMessage());
      throw e;
    }

  }

  //for testing
  public static void main(String[] args)
  {

    Scanner sc = new Scanner(System.in);

    while (true)
    {

      System.out.println("1: for starting flight recording \n 2: for showing all flight recording \n 3: for stopping recording\n 4: for deleting file ");

      try
      {
        System.out.println("enter option ");
        int opt = sc.nextInt();

        switch (opt)
        {


          case 1:
            System.out.println("enter file path ");
            String filePath = sc.next();
            String allowMultipleJFR = "0";
            System.out.println("enter option 1 to allow multiple and 0 to not allow");
            allowMultipleJFR = sc.next();

            StringBuilder outputMessage = new StringBuilder();
            StringBuilder errorMessage = new StringBuilder();
            try
            {
              execute("/home/team/netdiagnostics/scripts/nsi_flight_recorder_int -d 10m -S 100M -O 0 -o start -p 25424 -l " + filePath + " -m " + allowMultipleJFR + " -w 600000\n", outputMessage, errorMessage);
            }
            catch (Exception e)
            {
            }
        System.out.println("output = " + outputMessage + "error = " + errorMessage);
        continue;


      case 2:
        outputMessage = new StringBuilder();
        errorMessage = new StringBuilder();
        execute("/home/team/netdiagnostics/scripts/nsi_flight_recorder_int -u sampleuser -o show -p 25424", outputMessage, errorMessage);
        System.out.println("output = " + outputMessage + "error = " + errorMessage);
        continue;


      case 3:
        outputMessage = new StringBuilder();
        errorMessage = new StringBuilder();
        System.out.println("enter the recording id to stop \n");
        String id = sc.next();

        execute("/home/team/netdiagnostics/scripts/nsi_flight_recorder_int -u sampleuser -o stop -p 25424 -r " + id + " -l /tmp/jsrr", outputMessage, errorMessage);
        System.out.println("output = " + outputMessage + "error = " + errorMessage);
        continue;

      case 4:
        outputMessage = new StringBuilder();
        errorMessage = new StringBuilder();
        System.out.println("enter the recording file to delete \n");
        String file = sc.next();
        execute("/home/team/netdiagnostics/scripts/nsi_flight_recorder_int -u sampleuser -o remove -p 25424 -l " + file + "", outputMessage, errorMessage);
        System.out.println("output = " + outputMessage + "error = " + errorMessage);
        continue;


        }

      }
      catch (Exception e)
      {
        System.out.println(Arrays.toString(e.getStackTrace()));
      }
    }

  }


}
