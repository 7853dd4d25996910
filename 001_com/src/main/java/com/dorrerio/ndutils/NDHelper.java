package com.dorrerio.ndutils;

import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shared agent state: the method id tables (clookup: fqm to id, mlookup: id to fqm), the header
 * names the adapters inject, the start flags, and the reading of instrumentation profiles into
 * NDInstrumentManager.
 */
public class NDHelper
{
  public static int logLevel = 0;
  public static boolean isWL12C = false;
  public static boolean isRetransform = false;
  public static boolean isSocketBasedIP = false;
  public static String ND_HOME_PATH = "/opt/dorrerio/netdiagnostics";

  public static String headerName = "CavNDFPInstance";
  public static String cavRequestNetDelayHeader = "CavNDReqNetDelay";
  public static String cavResponseNetDelayHeader = "CavNDResNetDelay";
  public static String cavRequestNetFPHeader = "CavNDReqNetFP";

  public static final String METHOD_META_RECORD_ID = "5";

  public static ConcurrentHashMap<String, Integer> clookup = new ConcurrentHashMap<String, Integer>(1000);
  public static ConcurrentHashMap<Integer, String> mlookup = new ConcurrentHashMap<Integer, String>(1000);
  private static int nextMethodId = 0;

  public static void setRetransform(boolean retransform)
  {
    isRetransform = retransform;
  }

  public static void socketBasedIPEnable(boolean enable)
  {
    isSocketBasedIP = enable;
  }

  /**
   * Returns the id of fqm. An unseen method gets the next id (ids run from 0 without gaps) and its
   * "5,<fqm>,<id>" meta record is dumped once.
   */
  public static int getMethodId(String fqm)
  {
    Integer mid = clookup.get(fqm);
    if (mid != null)
      return mid.intValue();

    synchronized (clookup)
    {
      mid = clookup.get(fqm);
      if (mid != null)
        return mid.intValue();

      int id = nextMethodId++;
      mlookup.put(id, fqm);
      clookup.put(fqm, id);
      if (logLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDHelper | getMethodId | new method " + fqm + " id " + id);
      dumpMethodMetaRecord(fqm, id);
      return id;
    }
  }

  private static void dumpMethodMetaRecord(String fqm, int id)
  {
    try
    {
      NDSys.dumpRecMetaData(METHOD_META_RECORD_ID + "," + fqm + "," + id);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHelper", "dumpMethodMetaRecord", "Error in dumping method meta record for " + fqm, e);
    }
  }

  /**
   * Dumps the meta record of every method that has an id.
   */
  public static void dumpMethodMetadata()
  {
    Iterator<Map.Entry<String, Integer>> itr = clookup.entrySet().iterator();
    while (itr.hasNext())
    {
      Map.Entry<String, Integer> entry = itr.next();
      dumpMethodMetaRecord(entry.getKey(), entry.getValue().intValue());
    }
  }

  /**
   * Replays all cached meta data on a new data connection: methods, pages, BTs, SQL queries, HTTP
   * headers and exception records.
   */
  public static void dump_metadata()
  {
    dumpMethodMetadata();
    NDFlowpathGenerator.dumpCachedPageRecord();
    NDBTManager.dumpCachedBTRecord();
    NDSQLProcessor.dumpCachedPreparedQueries();
    NDSQLProcessor.dumpCachedNonPreparedQueries();
    NDHttpCapture.dumpCachedHTTPHeadersRecord();
    NDExceptionStats.dumpCachedExceptionStats();
  }

  /**
   * True when the class is a targeted interface: listed in the interface file or in the
   * instrumentation profile as type interface.
   */
  public static boolean isInInterfaces(String name)
  {
    return NDInterfaceProcessor.currentInterfaceMap.containsKey(name) || NDInstrumentManager.currInstrInterfaceMap.containsKey(name);
  }

  /**
   * Reads the installed build from the version file (same form as at start-up) and returns
   * whether the running build is that one; a mismatch is kept as NDSys latest build. A version file
   * that cannot be read gives true, as there is nothing to compare.
   */
  public static boolean parseNDVersion()
  {
    File versionFile = new File(ND_HOME_PATH + File.separator + "etc" + File.separator + "version");
    if (!versionFile.exists())
      versionFile = new File(ND_HOME_PATH + File.separator + "version");
    if (!versionFile.canRead())
      return true;
    try
    {
      BufferedReader br = new BufferedReader(new FileReader(versionFile));
      try
      {
        String build = "";
        String line = br.readLine();
        while (null != line)
        {
          build = build + " " + line;
          line = br.readLine();
        }
        return NDSys.verifyDeployedBuildAndBCIRunningBuild(build);
      }
      finally
      {
        br.close();
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHelper", "parseNDVersion", "Error in reading build version.", e);
      return true;
    }
  }

  /**
   * Applies the keywords of a start_instrumentation message: the same keyword=value fields that a
   * modify message carries.
   */
  public static void setArgsInProperties(String clientMsg, NDListener listener)
  {
    NDRuntimeChanges ndRuntimeChanges = new NDRuntimeChanges();
    String errorMessage = ndRuntimeChanges.handleRunTimeChangeCase(clientMsg);
    ndRuntimeChanges.applyASRunTimeChanges();
    ndRuntimeChanges.applyAppLogRunTimeChanges(listener.getNdSysObj());
    if (!"".equals(errorMessage.trim()))
      NDListener.logBCIError(Server.TestRunIDValue, "NDHelper", "setArgsInProperties", "Error in start_instrumentation arguments : " + errorMessage);
  }

  /**
   * File-only mode (ndCfg=<file>): each line of the file names a class or a method
   * (package.Class.method(signature)) to instrument; '#' starts a comment. A relative name is
   * taken under ND_HOME_PATH/config. Returns the path read, or null when there is no such file.
   */
  public String getBlackAndWhiteListFilePath(String fileName)
  {
    File file = new File(fileName);
    if (!file.isAbsolute())
      file = new File(ND_HOME_PATH + File.separator + "config" + File.separator + fileName);
    if (!file.exists())
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHelper", "getBlackAndWhiteListFilePath", "File not exists. File = " + file.getPath());
      return null;
    }
    try
    {
      BufferedReader br = new BufferedReader(new FileReader(file));
      try
      {
        String line;
        while ((line = br.readLine()) != null)
        {
          line = line.trim();
          if (line.length() == 0 || line.startsWith("#") || line.indexOf('.') == -1)
            continue;
          if (line.indexOf('(') != -1)
          {
            String fqc = line.substring(0, line.substring(0, line.indexOf('(')).lastIndexOf('.'));
            NDInstrumentManager.addClassInCurrentInstrMap(fqc);
            NDInstrumentManager.addMethodInCurrentInstrMap(line);
          }
          else
            NDInstrumentManager.addClassInCurrentInstrMap(line);
        }
      }
      finally
      {
        br.close();
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDHelper", "getBlackAndWhiteListFilePath", "Error in reading " + file.getPath(), e);
    }
    return file.getPath();
  }

  /**
   * Puts a parsed instrumentation profile into the current instrumentation collections:
   * instrumentationprofile / package (name, instrument) / class (name, instrument, type class or
   * interface) / method (name, instrument). Entries whose instrument is not "yes" are skipped.
   * Profiles add to the collections; Server resets them when the profile list changes.
   */
  public void setIPListAndMetaData(Document doc, boolean firstSend)
  {
    NodeList packages = doc.getDocumentElement().getElementsByTagName("package");
    for (int p = 0; p < packages.getLength(); p++)
    {
      Element pkg = (Element) packages.item(p);
      if (!isToInstrument(pkg))
        continue;
      String fqp = childText(pkg, "name");
      NDInstrumentManager.addPackageInCurrentInstrMap(fqp);
      NodeList classes = pkg.getElementsByTagName("class");
      for (int c = 0; c < classes.getLength(); c++)
      {
        Element cls = (Element) classes.item(c);
        if (!isToInstrument(cls))
          continue;
        String fqc = fqp + "." + childText(cls, "name");
        boolean isInterface = "interface".equalsIgnoreCase(childText(cls, "type"));
        if (isInterface)
        {
          NDInstrumentManager.isInterfaceTargetedByXml = true;
          NDInstrumentManager.addInterfaceInCurrentInstrMap(fqc);
        }
        else
          NDInstrumentManager.addClassInCurrentInstrMap(fqc);

        NodeList methods = cls.getElementsByTagName("method");
        for (int m = 0; m < methods.getLength(); m++)
        {
          Element method = (Element) methods.item(m);
          if (!isToInstrument(method))
            continue;
          String fqm = fqc + "." + childText(method, "name");
          if (isInterface)
            NDInstrumentManager.addInterfaceMethodInCurrentInstrMap(fqm);
          else
            NDInstrumentManager.addMethodInCurrentInstrMap(fqm);
        }
      }
    }
  }

  private static boolean isToInstrument(Element e)
  {
    String instrument = childText(e, "instrument");
    return instrument == null || "yes".equalsIgnoreCase(instrument);
  }

  private static String childText(Element e, String tag)
  {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName()))
        return n.getTextContent().trim();
    }
    return null;
  }
}
