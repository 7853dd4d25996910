/*
 * Receives a file pushed over a control socket and turns its lines into filter settings for auto
 * discovery. parseClientMessageForFileContent wraps the socket input in the shared reader br,
 * which waitForFilecontent and startFileReciever then read from, so it must be set first.
 * waitForFilecontent waits up to one minute for the first character. startFileReciever reads lines
 * until the size given in the request is used up, keeping values of selected keys.
 * createFilterCollectionObject splits those values on commas for
 * NDClientManager.startAutoDiscoveryWithCurrentFilter, and each outcome is passed to
 * Server.sendOutput and logged.
 */
package com.dorrerio.ndutils.file;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.tool.NDClientManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Used to hold & create the file contents that were read from the controller in ND control connection, 
 * to create & populate filter object 
 */
public class NDControlConnFileHandler 
{
	/**
	 * Shared reader over the socket input; waitForFilecontent and startFileReciever both use it,
	 * so they only work after parseClientMessageForFileContent assigns it.
	 */
	private BufferedReader br = null;
	
	/**
	 * Returns the three values from auto discovery, or {-1, -1, -1} when the reader can't be
	 * opened or no first character arrives in time.
	 */
	public long[] parseClientMessageForFileContent (String clientMsg, Socket clientSocket)
	{
		long[] allFields = {-1, -1, -1};
	    String toaskFileInfo = NDClientManager.ParseAndCreateFileBasedFilterSetting(clientMsg, false);

		try 
		{
			br = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
		} 
		catch (IOException e) 
		{
			Server.sendOutput("nd_control_rep:action=send_file_content;" + toaskFileInfo + ";result=Error:<Unable to receive content of specified file" + 
					"for auto discovery filter settings>");

			NDListener.logBCITrace("", "", "nd_control_rep:action=send_file_content;" + toaskFileInfo + 
					";result=Error:<Unable to receive content of specified file" + 
					"for auto discovery filter settings>", "");
			return allFields;
		}
		
		// Slot 0 holds the "adsf" value and slot 1 the "size" value, which is "0" when absent.
		String nameAndSizeOfFile[] = parseClientMessage(clientMsg);
		// The first character is read separately and handed on, since readLine would otherwise
		// consume it.
		Object[] ndcResoponsResult = waitForFilecontent(clientSocket);

		if(!(boolean)ndcResoponsResult[0])
		{
			NDListener.logBCITrace("", "", "nd_control_rep:action=send_file_content;" + toaskFileInfo + 
					";result=Error:<Unable to receive content of specified file" + 
					"for auto discovery filter settings>", "");

			Server.sendOutput("nd_control_rep:action=send_file_content;" + toaskFileInfo + ";result=Error:<Unable to receive content of specified file" + 
					"for auto discovery filter settings>");
			return allFields;
		}
		
		// A size field that is not a number makes parseInt throw NumberFormatException out of this
		// method.
		int targetedSize = Integer.parseInt(nameAndSizeOfFile[1].toString());
		String[] allLinesInsideFile = startFileReciever((int)ndcResoponsResult[1], targetedSize);

		// Success is reported once the lines are read, before any filter is built.
		Server.sendOutput("nd_control_rep:action=send_file_content;" + toaskFileInfo + ";result=Success;\n");

		NDListener.logBCITrace("", "", "nd_control_rep:action=send_file_content;" + toaskFileInfo + 
				";result=Success;\n", "");

		NDListener.logBCITrace("", "", "", "creating filter collection object for autodiscovery of classes,methods .... file size : " + targetedSize + 
				" line length : " + allLinesInsideFile.length);
		
		for (String line : allLinesInsideFile)
		  	if (null != line)
		  		NDListener.logBCITrace("", "", "", "line : " + line);
		
		// If filter creation throws, this stays null and is still passed to discovery.
		Object[] targetCollectionObj = null;

		try
		{
			targetCollectionObj = createFilterCollectionObject(allLinesInsideFile);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		try 
		{
			allFields = NDClientManager.startAutoDiscoveryWithCurrentFilter (System.currentTimeMillis(), targetCollectionObj);
			NDListener.logBCITrace("", "", "", "Collecting from discoveryyyyyyyyy completed ...values...." + allFields[0] + "  " + allFields[1] + "  " + allFields[2]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return allFields;
	}

	/**
	 * Splits kept lines on commas into slots 0 to 4 in arrival order, skipping null slots and
	 * lines starting with "nd_control_req:". Lines past the fifth are ignored and slot 5 stays
	 * null. Example: [null, "a,b", "c"] gives slot 0 {"a","b"} and slot 1 {"c"}.
	 */
	private Object[] createFilterCollectionObject(String[] allLinesInsideFile)
	{
		Object[] myObj = new Object[6];

		int i = 0;
		
		for(String eachLine : allLinesInsideFile)
		{
			// A null slot is left by a line the receiver skipped, and is passed over.
			if(null == eachLine)
				continue;

			if(eachLine.startsWith("nd_control_req:"))
				continue;

			// No case matches once i reaches 5, so further lines are dropped.
			switch (i)
			{
				case 0:
						NDListener.logBCITrace("", "", "", "executing current line ... " + eachLine);
						myObj[i] = eachLine.split(",");
						i++;
						break;
				case 1:
						NDListener.logBCITrace("", "", "", "executing current line ... " + eachLine);
						myObj[i] = eachLine.split(",");
						i++;
						break;
				case 2:
						NDListener.logBCITrace("", "", "", "executing current line ... " + eachLine);
						myObj[i] = eachLine.split(",");
						i++;
						break;
				case 3:
						NDListener.logBCITrace("", "", "", "executing current line ... " + eachLine);
						myObj[i] = eachLine.split(",");
						i++;
						break;
				case 4:
						NDListener.logBCITrace("", "", "", "executing current line ... " + eachLine);
						myObj[i] = eachLine.split(",");
						i++;
						break;
			}
		}

		NDListener.logBCITrace("", "", "", "creation of filtering object is completed");

		for(Object curr : myObj)
			if(null != curr)
				for(String cr : (String[])curr)
					NDListener.logBCITrace("", "", "", "Inner targeted thing is : " + cr.toString());

		NDListener.logBCITrace("", "", "", "Inner targeted thing is completed, so returning");

		return myObj;
	}	

	/**
	 * Returns {true, character} after one read, or {false, 0} on a timeout or any IO error. The
	 * one-minute timeout stays set on the socket, so later reads in startFileReciever are bounded
	 * by it too.
	 */
	private Object[] waitForFilecontent(Socket clientSocket)
	{
		Object[] returnObj = {false, 0};

		try 
		{
			clientSocket.setSoTimeout(60000);  // throw exception if not received in 1 minute
			returnObj[1] = br.read();
		} 
		catch (SocketTimeoutException ste)
	    { 
			return returnObj;
	    }
	    catch (SocketException se)
	    { 
	    	return returnObj; 
	    }
		catch (IOException ioe) 
		{
			return returnObj;
		}

		returnObj[0] = true;
		return returnObj;
	}	
	
	/**
	 * Reads lines until targetedSize characters are consumed, counting one extra for each
	 * line break. For example, two lines of 9 characters count as 20, which a size of 20 ends.
	 * Only lines starting with bpfm, bpfc, wpfm, wpfc or mode are kept, and only the
	 * text after the first '='. Results go in fixed slots of 20, so skipped lines leave null gaps.
	 */
	private String[] startFileReciever(int firstByte, int targetedSize)
	{
		int readSize = 0;
		String[] allLines = new String[20];
		// The character taken by waitForFilecontent begins the first line, keeping its key intact.
		String currLine = ((char)firstByte) + "";
		int i = 0;

		// With a size of 0 no line is read and all 20 slots stay null.
		while(readSize < targetedSize)
		{
			try
			{
				// On a read error, including a timeout, reading stops.
				String readLine = br.readLine();
				// The end of the stream also ends reading early.
				if (null == readLine)
					break;
				currLine = currLine + readLine;				
			}
			catch (SocketTimeoutException ste)
		    { break; }
		    catch (SocketException se)
		    { break; }
			catch (IOException e) { break; }

			if(currLine.startsWith("bpfm") || currLine.startsWith("bpfc") || currLine.startsWith("wpfm") || currLine.startsWith("wpfc") || currLine.startsWith("mode"))
			{
				NDListener.logBCITrace("",  "", "", "adding current line ..." + currLine);
				// Only the part between the first and second '=' is kept, so "mode=a=b" stores
				// "a".
				String s[] = currLine.split("=");
				// A line with nothing after '=' is not stored, and lines past the twentieth are
				// dropped while counting goes on.
				if (s.length > 1 && i < allLines.length)
				{
					NDListener.logBCITrace("", "", "", "current method " + s[1].toString());
					allLines[i] = s[1].toString();
				}
			}
			else
			{
				NDListener.logBCITrace("", "", "", "not adding current line ..." + currLine);
			}

			readSize = readSize + currLine.length() + 1;
			i++;
			// Cleared so only the first line carries the extra character.
			currLine = "";
		}
		
		return allLines;
	}

	/**
	 * Splits on ';' and takes the text after '=' in fields containing "adsf" or "size". The match
	 * is by substring and a later match wins. Example: "action=x;adsf=f.txt;size=20" gives
	 * {"f.txt", "20"}.
	 */
	private String[] parseClientMessage(String clientMsg)
	{
		String[] allFields = clientMsg.split (";");
		String[] targetedCol = {"", "0"};

		for (String eachField : allFields) 
		{
			if(eachField.contains("adsf"))
			{
				String[] bothKeyAndVal = eachField.split ("=");
				
				if (bothKeyAndVal.length > 1) 
				{
					targetedCol[0] = bothKeyAndVal[1].toString().trim();
				}
			}
			else if (eachField.contains("size"))
			{
				String[] bothKeyAndVal = eachField.split ("=");
				
				if (bothKeyAndVal.length > 1)
				{
					targetedCol[1] = bothKeyAndVal[1].toString().trim();
				}
			}
		}
		
		return targetedCol;
	}
}
