package com.dorrerio.ndutils.tool;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.BufferedReader;
import java.io.InputStreamReader;

//Monitor class to fetch command output
class Monitor extends Thread
{
  private final Process process;
  Integer exit;
  StringBuilder cmdError;
  StringBuilder cmdOutput;
  NDExecuteScriptCommand ndExScriptObj;
  
  // this constructor sets the fields of this class
  Monitor(Process process, StringBuilder commOutput, StringBuilder commError)
  {
    this.process = process;
    cmdError = commError;
    cmdOutput = commOutput;
  }

  public void run()
  {
    try 
    { 
      //command Errors are read on their own thread while the Outputs are read, so neither pipe fills up
      final BufferedReader errReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
      final StringBuilder errText = new StringBuilder();
      Thread errThread = new Thread()
      {
        public void run()
        {
          try
          {
            String lineErr = "";
            while ((lineErr = errReader.readLine())!= null)
            {
              //command Errors are encoded and appended here
              lineErr = lineErr.replaceAll(":","%3A");
              errText.append(lineErr);
              errText.append("%0A");
            }
            errReader.close();
          }
          catch(Exception e)
          {
            if(NDSys.getEnableBCIErrorlog() > 0)
              NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "run", "Exception occured while reading the error stream",e);
          }
        }
      };
      errThread.start();

      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line = "";
      while ((line = reader.readLine())!= null)
      {
        //command Outputs are encoded and appended here
        line = line.replaceAll(":","%3A");
        cmdOutput.append(line);
        cmdOutput.append("%0A");
      }
      reader.close();

      errThread.join();
      cmdError.append(errText);
      exit = process.waitFor();
    }
    catch(Exception e)
    {
      //If Any Exception occurs then control enters this block
      cmdError.append("Exception occured while monitoring the process execution, Exception - "+e);
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "run", "Exception occured while monitoring the process execution:",e);
    }
  }
}
