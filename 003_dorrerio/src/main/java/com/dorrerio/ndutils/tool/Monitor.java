/*
 * Runs on its own thread to finish one command for the shared NDExecuteScriptCommand held in
 * Server.commExecObj, writing results into the caller's output and error builders. When the JVM
 * type reads IBM Corporation, it checks free disk space and takes a heap dump through the
 * com.ibm.jvm.Dump API. If only the older no-argument API exists, it then finds the newest .phd
 * file and moves it to the command's target file. Otherwise it drains the child process's stdout
 * and stderr and records its exit code. In both cases, when compress mode is 1 and neither a kill
 * nor a compression timeout has happened, the target file gets a _tmp suffix and is zipped into
 * the file named by getFileObj().
 */
package com.dorrerio.ndutils.tool;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

//Start of Monitor Class
class Monitor extends Thread {

    /**
     * Child process whose streams and exit code are read in the non-IBM branch of run; the IBM
     * branch never touches it.
     */
    private final Process process;
    /**
     * Exit status: the process's waitFor result, or 0 once an IBM heap dump call returns; stays
     * null when neither happens.
     */
    Integer exit;
    /**
     * Caller-owned buffer that run appends error text to; process lines are stored with ':'
     * encoded as %3A and %0A after each line.
     */
    StringBuilder cmdError;
    /**
     * Caller-owned buffer for the process's standard output or the IBM dump message, in the same
     * encoding as cmdError.
     */
    StringBuilder cmdOutput;
    /**
     * Shared command object taken from Server.commExecObj at construction; it supplies the target
     * file name, compress mode and kill state, and performs renames.
     */
    NDExecuteScriptCommand ndExScriptObj;
    /**
     * Wall-clock time set just before an IBM dump is requested; getHeapDumpFilePath ignores .phd
     * files modified earlier.
     */
    long heapDumpStartTime;
    /**
     * Set when only the no-argument HeapDump method exists, so run must locate and move the dump
     * file itself.
     */
    boolean ibmOldHeapDumpApi = false;
    /**
     * Last directory chosen by getDirectory, overwritten by each call from getHeapDumpFilePath and
     * memoryValidator.
     */
    String directoryPath;

    /**
     * Stores the caller's builder references, so text appended by run lands in the caller's own
     * objects.
     */
    Monitor(Process process, StringBuilder commOutput, StringBuilder commError) {
        this.process = process; 
        this.cmdError = commError;
        this.cmdOutput = commOutput;
        ndExScriptObj = Server.commExecObj;
    }

    /**
     * Writes fileToCompress as a single entry into a new zip named by ndExScriptObj.getFileObj(),
     * then deletes the source. The entry name is the full path passed in, such as
     * /d/out.hprof_tmp. On a timeout or any other failure, both streams are closed and
     * moveAndRename is asked to move the source back to the getFileObj() name.
     */
    public void zip(String fileToCompress) {
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try {
            String compressedFile = ndExScriptObj.getFileObj();// Compressed File name is same as minus _tmp
            FileOutputStream dest = new FileOutputStream(compressedFile);
            out = new ZipOutputStream(new BufferedOutputStream(dest));

            // Data is copied in 16384-byte chunks, the same size as the input buffer.
            byte data[] = new byte[16384];
            FileInputStream fi = new FileInputStream(fileToCompress);
            origin = new BufferedInputStream(fi, 16384);

            ZipEntry entry = new ZipEntry(fileToCompress);
            out.putNextEntry(entry);
            int count;

            while ((count = origin.read(data, 0, 16384)) != -1) {
                // The static timeout flag is checked once per chunk, so a timeout set from another
                // thread stops the copy at the next read; the throw routes to the cleanup handler
                // below.
                if (NDExecuteScriptCommand.compressionTimeoutOcurred) {
                    throw new NDSendFileTimoutException("Timeout occurred while compressing file content");
                }
                out.write(data, 0, count);
            }
            // Both streams are closed before deletion, so the zip is complete on disk and the
            // source is no longer held open.
            origin.close();
            out.close();
            // Records the zip name on the shared object, so later steps see it as the result file.
            ndExScriptObj.setFileObj(compressedFile);//set the new file name in object for further use
            // NoSuchFileException and DirectoryNotEmptyException are subclasses of IOException, so
            // they must be caught before it. They are logged only when the error log level exceeds
            // 1, while other I/O errors log at any level above 0.
            try {
                Files.deleteIfExists(Paths.get(fileToCompress));
            } catch (NoSuchFileException e) {
                if (NDSys.getEnableBCIErrorlog() > 1) {
                    NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "zip", "No such file/directory exists", e);
                }

            } catch (DirectoryNotEmptyException e) {
                if (NDSys.getEnableBCIErrorlog() > 1) {
                    NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "zip", "Directory is not empty", e);
                }
            } catch (IOException e) {
                if (NDSys.getEnableBCIErrorlog() > 0) {
                    NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "zip", "Invalid permissions", e);
                }
            }
            if (NDSys.getBCITrace() > 0) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "Deletion successful of" + fileToCompress, "");
            }

        } catch (NDSendFileTimoutException te) {
            // Timeout cleanup: close whatever was opened, then hand the source back to the target
            // name; closeQuietly accepts null for streams never created.
            closeQuietly(origin);
            closeQuietly(out);
            ndExScriptObj.moveAndRename(fileToCompress, ndExScriptObj.getFileObj());
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "zip", "Timeout occurred while compressing the file content", te);
            }
        }catch (Exception e) {
            // Any other failure, including errors opening either file before the first read, gets
            // the same cleanup as a timeout but a different log message.
            closeQuietly(origin);
            closeQuietly(out);
            ndExScriptObj.moveAndRename(fileToCompress, ndExScriptObj.getFileObj());
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "zip", "Exception occured while compressing the file content", e);
            }
        }
    }// end of compress fun()

    /**
     * Closes c, ignoring null and any IOException, so cleanup inside catch blocks cannot raise a
     * second exception.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns the first writable directory among four candidates in fixed order, or null when none
     * is writable. Each candidate has its own try, so an exception on one is logged and the next
     * is tried. Trace output needs a level above 2 for most candidates but above 0 for user.dir.
     */
    public String getDirectory()
    {
        File ibmHeapdumpdir = null;
        File currentDirectory = null;
        File tmpDir = null;
        File tempDirectory = null;

        //for first priority 'IBM_HEAPDUMPDIR'
        try
        {
            // Read from the process environment, unlike the later candidates, which are system
            // properties.
            String ibmHeapdumpdirPath = System.getenv("IBM_HEAPDUMPDIR");
            
            if(ibmHeapdumpdirPath != null) 
            {
                ibmHeapdumpdir = new File(ibmHeapdumpdirPath);
                // canWrite is false for a missing directory, so an unset-up path falls through to
                // the next candidate.
                if(ibmHeapdumpdir.canWrite()) 
                {
                    if (NDSys.getBCITrace() > 2)
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Path for Heap Dump generation is " + ibmHeapdumpdirPath);

                    return ibmHeapdumpdirPath;
                }
            }
        } catch (Exception e) 
        {
            if (NDSys.getEnableBCIErrorlog() > 0) 
            {
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "getDirectory", "IBM_HEAPDUMPDIR is not set  ", e);
            }
        }

        //for second priority current directory '.'
        try
        {
            String currentDirectoryPath = System.getProperty("user.dir");
            if(currentDirectoryPath != null) 
            {
                currentDirectory = new File(currentDirectoryPath);
                if(currentDirectory.canWrite()) 
                {
                    if (NDSys.getBCITrace() > 0) 
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Path for Heap Dump generation is " + currentDirectoryPath);   

                    return currentDirectoryPath;
                } 

            } 
        } catch (Exception ex) 
        {
            if (NDSys.getEnableBCIErrorlog() > 2) 
            {
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "getDirectory", "current Directory is not set  ", ex);
            }
        }

        //for third priority TMPDIR
        //this is not a standard java property, but the user can define it as a system property.
        try
        {
            String tmpDirPath = System.getProperty("TMPDIR");
            if(tmpDirPath != null) 
            {
                tmpDir = new File(tmpDirPath);
                if(tmpDir.canWrite()) 
                {
                    if (NDSys.getBCITrace() > 2) 
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Path for Heap Dump generation is " + tmpDirPath);   

                    return tmpDirPath;
                }
            } 
        } catch (Exception excep) 
        {
            if (NDSys.getEnableBCIErrorlog() > 2) 
            {
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "getDirectory", "TMPDIR is not set  ", excep);
            }
        }

        //for last and fourth priority java.io.tmpdir 
        try
        {
            // If java.io.tmpdir is unset, the method returns null at once; if it is set but not
            // writable, control reaches the final return null.
            String tempDirectoryPath = System.getProperty("java.io.tmpdir");
            if(tempDirectoryPath != null) 
            {
                tempDirectory = new File(tempDirectoryPath);
                if(tempDirectory.canWrite()) 
                {
                    if (NDSys.getBCITrace() > 2) 
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Path for Heap Dump generation is " + tempDirectoryPath);

                    return tempDirectoryPath;
                }

            } else 
                return null;
        } catch(Exception exep) 
        {
            if (NDSys.getEnableBCIErrorlog() > 2) 
            {
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "getDirectory", "tmp directory is not set  ", exep);
            }
            
        }

        return null;

    }

    /**
     * Finds the dump written by the older IBM API. It lists .phd files in the getDirectory()
     * directory, sorts them oldest first by modification time, and takes the last one. The full
     * path is returned only if that file was modified at or after heapDumpStartTime. For example,
     * with a start time of 5000 and the newest file at 4990, the result is null, so an older dump
     * is not mistaken for the new one. Any exception is logged and yields null.
     */
    public String getHeapDumpFilePath() 
    {
        try
        {
            directoryPath = getDirectory();
            if (directoryPath == null)
                return null;

            File dir = new File(directoryPath);
            if (dir == null)
                return null;

            //Only .phd files in directoryPath are considered
               FilenameFilter  filter = (new FilenameFilter ()   
                {  
                    @Override
                    public boolean accept(File dir, String name) 
                    {  
                        return name.endsWith(".phd");  
                    }  
                });  
               
               if (filter == null) 
                    return null;
                            
            // listFiles returns null when the path is not a readable directory; Arrays.sort then
            // throws, and the outer catch returns null.
            File[] files = dir.listFiles(filter);
            String latestHeapDumpFile = null;
            // Sorts all the files by its time Increasing wise
            Arrays.sort(files, new Comparator<File>() 
            {
                public int compare(File f1, File f2) 
                {
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                }
            });

            // An empty listing means no dump file exists yet.
            if((files.length - 1) < 0)
                return null;
            
            File file = files[files.length - 1];
            if(file.lastModified() >= heapDumpStartTime) 
                latestHeapDumpFile = file.getName();
            
            if(latestHeapDumpFile == null) 
                return null;
    
            String HeapDumpFilePath;
            // The bare name from getName is joined back onto the chosen directory, e.g. /dumps and
            // a.phd give /dumps/a.phd.
            HeapDumpFilePath = directoryPath +  File.separator + latestHeapDumpFile;

            if (NDSys.getBCITrace() > 0)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HeapDumpFilePath is " + HeapDumpFilePath );
            return HeapDumpFilePath;

        } catch(Exception e) 
        {
            if (NDSys.getEnableBCIErrorlog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "getHeapDumpFilePath", "Exception occured while getting getHeapDumpFilePath ", e);
            return null;
        }
    }
    
    /**
     * Asks the IBM JVM for a heap dump via reflection on com.ibm.jvm.Dump. The preferred
     * heapDumpToFile(String) writes straight to the command's target file. If that method is
     * absent, the no-argument HeapDump is used and ibmOldHeapDumpApi is set, so run later locates
     * and moves the file. Any failure, including the class being absent, is logged and rethrown as
     * a plain Exception, which run reports as an error.
     */
    public void processIbmHeapDump() throws Exception
    {
        Class<?> aClass = null;
        try 
        {
            // Recorded before the dump starts, so the file the older API writes is newer than this
            // time.
            heapDumpStartTime = System.currentTimeMillis();
            aClass = Class.forName("com.ibm.jvm.Dump");
            Method method = aClass.getDeclaredMethod("heapDumpToFile" , String.class);
            method.setAccessible(true);
            //File Name for Heap Dump
            method.invoke(aClass, ndExScriptObj.getFileObj());
            exit = 0;
        } catch (NoSuchMethodException e) 
        {
            try
            {
                Method method = aClass.getDeclaredMethod("HeapDump");
                method.setAccessible(true);
                method.invoke(aClass);
                // exit is 0 whenever either API call returns without throwing.
                exit = 0;
                ibmOldHeapDumpApi=true;
            }catch(Exception ex)
            {
                if (NDSys.getEnableBCIErrorlog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "processIbmHeapDump", "Exception occured while invoking IBM HeapDump api ", ex);
                throw new Exception("Exception occured while invoking IBM HeapDump api ");
            }
            // The missing-method error is logged only after the fallback succeeds; if the fallback
            // fails, the throw above skips this line.
            if (NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "processIbmHeapDump", "NoSuchMethodException occured while invoking IBM heapDumpToFile api ", e);
        }catch(Exception e)
        {
            if (NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "processIbmHeapDump", "Exception occured while invoking IBM heapDumpToFile api ", e);
            throw new Exception("Exception occured while invoking IBM heapDumpToFile api ");
        }
    }
    
    /**
     * Returns true only when free space in the getDirectory() directory is strictly greater than
     * Runtime.maxMemory(). For example, a 4 GB maximum heap with 3 GB free gives false. If the JVM
     * reports no heap limit, maxMemory is Long.MAX_VALUE and the check fails. A null directory or
     * any exception also gives false.
     */
    public boolean memoryValidator() 
    {
        try
        {
            directoryPath = getDirectory();
            if (directoryPath == null)
                return false;
        
            long heapMaxSize = Runtime.getRuntime().maxMemory();
        
            File root = new File(directoryPath);
            long diskSpace = root.getFreeSpace();
            if(heapMaxSize >= diskSpace)
                return false;
        
            return true;
        }catch(Exception e) 
        {
            if (NDSys.getEnableBCIErrorlog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "memoryValidator", "Exception occured while validating memory ", e);
            return false;
        }
    }

    /**
     * Does the whole job on this thread and reports only through cmdOutput, cmdError and exit;
     * every early return skips the compression step. Any exception escaping the branches is
     * appended to cmdError, and logged to the error log when the trace level is above 0.
     */
    @Override
    public void run() 
    {
        try {
            //specific for IBM heap dump
            if(NDSettings.ndBCISettings.getJvmType().equalsIgnoreCase("IBM Corporation")) 
            {
        
                try 
                {
                    // The space check runs before the dump, so nothing is written when the
                    // directory cannot hold a heap-sized file.
                    if(!memoryValidator()) 
                    {
                        cmdError.append("Unable to capture heap dump, insufficient disk space...");
                        return;
                    }
                    processIbmHeapDump();
                    cmdOutput.append("Dumping heap to " + ndExScriptObj.getFileObj() + " ...%0AHeap dump file created%0A" );
                } catch (Exception e) 
                {
                    cmdError.append("Exception occured while invoking HeapDump...");
                    return;
                }
        
                // Only after the older API must the dump be found by searching; heapDumpToFile was
                // already given getFileObj() directly.
                if(ibmOldHeapDumpApi) 
                {
                    String fileToMove = getHeapDumpFilePath();
        
                    //Checking if Heap Dump File is created or not.
                    if (null == fileToMove) 
                    {
                        cmdError.append(" Heap Dump File is not created...");
                        return;
                    }
                
                    //Destination path for the heap dump file
                    String tempfile = ndExScriptObj.getFileObj();
        
                    //Moving the Heap Dump file to the destination path
                    ndExScriptObj.moveAndRename(fileToMove, tempfile);
                }
        
            } else // this is specific for other then IBM  
            {
                //error lines are read on their own thread while the output is read, so neither pipe fills up
                final BufferedReader errReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                // Filled only by errThread and read here only after join, so only this thread
                // touches cmdError.
                final StringBuilder errText = new StringBuilder();
                Thread errThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            String lineErr="";
                            while ((lineErr = errReader.readLine())!= null)
                            {
                                // Every ':' becomes %3A and each line ends with %0A, so an error
                                // line a:b is stored as a%3Ab%0A.
                                lineErr = lineErr.replaceAll(":", "%3A");
                                errText.append(lineErr).append("%0A");
                            }
                            errReader.close();
                        } catch (IOException e) {
                            if (NDSys.getEnableBCIErrorlog() > 0)
                                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "run", "Exception occured while reading the error stream", e);
                        }
                    }
                };
                errThread.start();

                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line="";
                while ((line = reader.readLine())!= null) 
                {
                    // Output lines use the same encoding as the error lines.
                    line = line.replaceAll(":", "%3A");
                    cmdOutput.append(line).append("%0A");
                }
                reader.close();
        
                // Joining before the append guarantees all error lines are in errText; waitFor
                // follows only after both pipes are fully drained.
                errThread.join();
                cmdError.append(errText);
                exit = process.waitFor();
            }
        
             //Compressed file
            if (ndExScriptObj.getCompressMode() == 1 && !ndExScriptObj.isCommandKilled && !NDExecuteScriptCommand.compressionTimeoutOcurred) 
            {
                // Runs after either branch when compress mode is 1 and the command was neither
                // killed nor timed out. Example: target /d/out.hprof is renamed to
                // /d/out.hprof_tmp, and zip then writes its archive to the getFileObj() name.
                String fileToMove = ndExScriptObj.getFileObj();
                String tempfile = fileToMove + "_tmp";
                ndExScriptObj.moveAndRename(fileToMove, tempfile);
                zip(tempfile);
            }
             
        } catch (Exception e) 
        {
            // The exception's toString is appended after the fixed message.
            cmdError.append("Exception occured while monitoring the process execution, Exception - ").append(e);
            if (NDSys.getBCITrace() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "run", "Exception occured while monitoring the process execution:" ,e );
            }
        }
    }
}//End of Monitor
