package com.dorrerio.ndutils.file;

import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.message.NDMessageHandler;
import com.dorrerio.ndutils.tool.NDClientManager;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

/**
 * Auto discovery of loaded classes and methods on request of the controller. The filters
 * (bpfm, bpfc, wpfm, wpfc, mode, enableDebug) come either in the request itself or in a settings
 * file that the controller sends over the control connection; the discovery itself is done by
 * NDClientManager.startAutoDiscoveryWithCurrentFilter.
 */
public class NDAutoDiscoveryHandler
{
  /** The "adsf=<file>" field of the last auto_discovery request, echoed in the file content reply. */
  private static String targetedFileInfo = "";

  /**
   * ndc_req:action=discover_loaded_classes;<filters>; discovers with the filters of the request
   * and replies with the totals. A request naming a settings file (adsf) only asks for that file.
   */
  public static void startLoadedClassDiscovery(String clientMsg)
  {
    try
    {
      long[] allFields = NDClientManager.handleAutoDiscoveryMessage(clientMsg, NDMessageHandler.server);
      if (null == allFields)
      {
        saveTargetedFileName(NDClientManager.ParseAndCreateFileBasedFilterSetting(clientMsg, false));
        return;
      }
      Server.sendOutput("ndc_rep:action=discover_loaded_classes;result=Success;totalTimeTaken=" + allFields[0] + ";totalClasses=" + allFields[1] + ";totalMethods=" + allFields[2] + ";" + '\n');
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDAutoDiscoveryHandler", "startLoadedClassDiscovery", "Error occur while discovering loaded classes", e);
      Server.sendOutput("ndc_rep:action=discover_loaded_classes;result=Error:<" + e + ">;" + '\n');
    }
  }

  /** Asks the controller for the settings file named in the request; returns its "adsf=<file>" field. */
  public static String ParseAndCreateFileBasedFilterSetting(String clientMsg)
  {
    return NDClientManager.ParseAndCreateFileBasedFilterSetting(clientMsg, true);
  }

  public static void saveTargetedFileName(String fileInfo)
  {
    targetedFileInfo = (null == fileInfo) ? "" : fileInfo;
  }

  /**
   * nd_control_rep:action=send_file_content;adsf=<file>;size=<bytes>; is followed by the file
   * content on the control connection. Reads that content (each line counts its length in bytes plus one
   * for the line break), builds the filters from its key=value lines and discovers with them.
   * Returns {time taken, loaded classes, discovered methods}, or null when the content did not
   * arrive (the error reply has then been sent).
   */
  public static long[] recieveSettingsFileAndDiscoverAllEntities(String clientMsg, Connection connection)
  {
    long targetedSize = parseSize(clientMsg);
    StringBuilder content = new StringBuilder();
    long readSize = 0;
    try
    {
      connection.setConnectionTimeOut(60000); // throw exception if not received in 1 minute
      while (readSize < targetedSize)
      {
        String line = connection.readResponseLine();
        readSize = readSize + line.getBytes().length + 1;
        content.append(line).append('\n');
      }
    }
    catch (Exception e)
    {
      String reply = "nd_control_rep:action=send_file_content;" + targetedFileInfo + ";result=Error:<Unable to receive content of specified file for auto discovery filter settings>";
      NDListener.logBCITrace(Server.TestRunIDValue, "", reply, "");
      Server.sendOutput(reply + '\n');
      return null;
    }

    Server.sendOutput("nd_control_rep:action=send_file_content;" + targetedFileInfo + ";result=Success;\n");
    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "creating filter collection object for autodiscovery of classes,methods .... file size : " + targetedSize);

    return NDClientManager.startAutoDiscoveryWithCurrentFilter(System.currentTimeMillis(), createFilterCollectionObject(content.toString().split("\n")));
  }

  /** size=<bytes> of the message; 0 when absent. */
  private static long parseSize(String clientMsg)
  {
    for (String eachField : clientMsg.split(";"))
    {
      String[] keyAndVal = eachField.trim().split("=", 2);
      if (keyAndVal.length > 1 && keyAndVal[0].equals("size"))
        return Long.parseLong(keyAndVal[1].trim());
    }
    return 0;
  }

  /**
   * Slots as startAutoDiscoveryWithCurrentFilter reads them: 0 method blacklist, 1 class
   * blacklist, 2 method whitelist, 3 class whitelist (comma separated patterns), 4 mode and
   * 5 debug level. Other lines are skipped.
   */
  private static Object[] createFilterCollectionObject(String[] allLinesInsideFile)
  {
    Object[] filters = new Object[6];
    for (String eachLine : allLinesInsideFile)
    {
      String[] keyAndVal = eachLine.trim().split("=", 2);
      if (keyAndVal.length < 2 || keyAndVal[1].trim().length() == 0)
        continue;
      String key = keyAndVal[0].trim();
      String value = keyAndVal[1].trim();
      if (key.equals("bpfm"))
        filters[0] = value.split(",");
      else if (key.equals("bpfc"))
        filters[1] = value.split(",");
      else if (key.equals("wpfm"))
        filters[2] = value.split(",");
      else if (key.equals("wpfc"))
        filters[3] = value.split(",");
      else if (key.equals("mode"))
        filters[4] = value;
      else if (key.equals("enableDebug"))
        filters[5] = value;
      else
        continue;
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "adding current line ..." + eachLine);
    }
    return filters;
  }

  /** Method name followed by its JVM descriptor, e.g. "getTimeStamp()J". */
  public static String toGenericString(Method method)
  {
    return method.getName() + MethodType.methodType(method.getReturnType(), method.getParameterTypes()).toMethodDescriptorString();
  }
}
