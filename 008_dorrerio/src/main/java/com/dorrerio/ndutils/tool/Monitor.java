/*
 * Finishes a script command on its own thread. On an IBM JVM it captures a heap dump: it checks
 * free disk space, calls com.ibm.jvm.Dump by reflection, and for the older API moves the newest
 * .phd file onto the command's output path. On other JVMs it drains the spawned process's stdout
 * and stderr into the caller's builders, with ':' written as %3A and line ends as %0A, then
 * records the exit code. When compression is on, the output file is renamed to path_tmp and zipped
 * back to the original path. State is shared through Server.commExecObj and the static
 * NDExecuteScriptCommand.compressionTimeoutOcurred flag.
 */
package com.dorrerio.ndutils.tool;

import com.dorrerio.ndutils.IConstants;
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

class Monitor extends Thread {
    private final Process process;
    /**
     * Null until set; 0 after a successful IBM dump, otherwise the process exit code.
     */
    Integer exit;
    /**
     * Both builders come from the caller, and results are appended to them rather than replacing
     * their content.
     */
    StringBuilder cmdError;
    StringBuilder cmdOutput;
    NDExecuteScriptCommand ndExScriptObj;
    /**
     * Set just before the IBM dump call; getHeapDumpFilePath rejects .phd files modified before
     * it.
     */
    long heapDumpStartTime;
    /**
     * True only when the fallback HeapDump() API ran; run then has to find and move the file it
     * wrote.
     */
    boolean ibmOldHeapDumpApi = false;
    /**
     * Overwritten by each memoryValidator and getHeapDumpFilePath call through getDirectory.
     */
    String directoryPath;

    Monitor(Process process, StringBuilder commOutput, StringBuilder commError) {

        this.process = process;
        cmdError = commError;
        cmdOutput = commOutput;
        // Read once at construction, so a later reassignment of Server.commExecObj is not seen by
        // this thread.
        ndExScriptObj = Server.commExecObj;

    }

    /**
     *
     * @param fileToCompress
     * this Method zips the given file into the command's output file
     *
     */
    public void zip(String fileToCompress) {

        try {

            // The command's output path; run has already renamed the original file to
            // fileToCompress (path + "_tmp"), so the zip is written at the original path.
            String compressedFile = ndExScriptObj.getFileObj();

            BufferedInputStream origin = null;
            FileInputStream fi = null;
            // Create output stream to zip file
            FileOutputStream dest = new FileOutputStream(compressedFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            try {
            byte data[] = new byte[IConstants.COMPRESSION_BUFFER_SIZE];

            // Create file input stream for file to be zipped
            fi = new FileInputStream(fileToCompress);
            origin = new BufferedInputStream(fi, IConstants.COMPRESSION_BUFFER_SIZE);

            // The entry name is the path string exactly as passed in, directories and "_tmp"
            // suffix included.
            ZipEntry entry = new ZipEntry(fileToCompress);

            // Write zip entry to output stream
            out.putNextEntry(entry);
            int count;

            while ((count = origin.read(data, 0, IConstants.COMPRESSION_BUFFER_SIZE)) != -1) {
                // Checked once per buffer. On timeout the exception goes to the outer catch, which
                // passes the temp file and output path to moveAndRename.
                if (NDExecuteScriptCommand.compressionTimeoutOcurred) {
                    throw new NDSendFileTimoutException("Timeout occurred while compressing file content");
                }
                out.write(data, 0, count);
            }

            // On the normal path both streams are closed here; the finally block closes fi and out
            // again quietly so a failure midway still releases them.
            origin.close();
            out.close();
            } finally {
                closeQuietly(fi);
                closeQuietly(out);
            }
            ndExScriptObj.setFileObj(compressedFile);

            try {

                // Removes the temp file only after a successful zip; deleteIfExists returns false
                // instead of throwing when the file is missing.
                Files.deleteIfExists(Paths.get(fileToCompress));
            } catch (NoSuchFileException e) {
                // A missing file or a non-empty directory is logged only at error level above 1,
                // other I/O failures above 0.
                if (NDSys.getEnableBCIErrorlog() > 1)
                    NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "zip", "No such file/directory exists", e);
            } catch (DirectoryNotEmptyException e) {
                if (NDSys.getEnableBCIErrorlog() > 1)
                    NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "zip", "Directory is not empty", e);
            } catch (IOException e) {
                if (NDSys.getEnableBCIErrorlog() > 0)
                    NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "zip", "Invalid permissions", e);
            }

            if (NDSys.getBCITrace() > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "Deletion successful of temp file " + fileToCompress, "");

        } catch (NDSendFileTimoutException te) {

            // Same moveAndRename call that run uses for the rename, with the arguments reversed:
            // temp file first, output path second.
            ndExScriptObj.moveAndRename(fileToCompress, ndExScriptObj.getFileObj());
            if (NDSys.getEnableBCIErrorlog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "zip", "Timeout occurred while compressing the file content", te);
        } catch (Exception e) {
            ndExScriptObj.moveAndRename(fileToCompress, ndExScriptObj.getFileObj());
            if (NDSys.getEnableBCIErrorlog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "zip", "Exception occured while compressing the file content", e);

        }
    }

    /**
     * Ignores null and swallows IOException so that closing in a finally block cannot replace an
     * exception already thrown.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    /**
     *
     * @return the first writable directory for heap dumps, or null if none is found
     *
     */
    public String getDirectory() {

        // Checks candidates in order: the IBM_HEAPDUMPDIR environment variable, user.dir, the
        // TMPDIR system property, then java.io.tmpdir. The first non-null, writable path is
        // returned; for example, with IBM_HEAPDUMPDIR unset and user.dir read-only, TMPDIR is
        // tried next.
        File ibmHeapdumpdir = null;
        File currentDirectory = null;
        File tmpDir = null;
        File tempDirectory = null;

        try {
            String ibmHeapdumpdirPath = System.getenv("IBM_HEAPDUMPDIR");

            if ((ibmHeapdumpdirPath != null)) {
                ibmHeapdumpdir = new File(ibmHeapdumpdirPath);
                if (ibmHeapdumpdir.canWrite()) {
                    if (NDSys.getBCITrace() > 2)
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Path for Heap Dump generation is " + ibmHeapdumpdirPath);

                    return ibmHeapdumpdirPath;
                }
            }

        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "getDirectory", "IBM_HEAPDUMPDIR is not set  ", e);

        }
        // if IBM_HEAPDUMPDIR is not set then we will get directpry path from current Working Directory
        try {

            String currentDirectoryPath = System.getProperty("user.dir");

            if ((currentDirectoryPath != null)) {

                currentDirectory = new File(currentDirectoryPath);
                if (currentDirectory.canWrite()) {
                    if (NDSys.getBCITrace() > 0)
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Path for Heap Dump generation is " + currentDirectoryPath);

                    return currentDirectoryPath;

                }
            }
        } catch (Exception ex) {
            if (NDSys.getEnableBCIErrorlog() > 2)
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "getDirectory", "current Directory is not set  ", ex);

        }

        try {

            // Read with System.getProperty, so only a JVM property named TMPDIR is seen here.
            String tmpDirPath = System.getProperty("TMPDIR");
            if ((tmpDirPath != null)) {

                tmpDir = new File(tmpDirPath);
                if (tmpDir.canWrite()) {
                    if (NDSys.getBCITrace() > 2)
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Path for Heap Dump generation is " + tmpDirPath);

                    return tmpDirPath;
                }
            }
        } catch (Exception excep) {
            if (NDSys.getEnableBCIErrorlog() > 2)
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "getDirectory", "TMPDIR is not set  ", excep);

        }
        // if  current directoryPath is not set then we will get directory path from temp directory
        try {

            String tempDirectoryPath = System.getProperty("java.io.tmpdir");

            // Last candidate: a null or unwritable java.io.tmpdir returns null.
            if ((tempDirectoryPath == null))
                return null;
            else {
                tempDirectory = new File(tempDirectoryPath);
                if (tempDirectory.canWrite()) {
                    if (NDSys.getBCITrace() > 2)
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Path for Heap Dump generation is " + tempDirectoryPath);
                    return tempDirectoryPath;
                }

                else
                    return null;
            }
        } catch (Exception exep) {
            if (NDSys.getEnableBCIErrorlog() > 2)
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "getDirectory", "tmp directory is not set  ", exep);
            return null;

        }
    }

    /**
     *
     * @return HeapDumpFilePath
     * this method is currently use only for ibm ,here we are taking directory path from method getDirectory
     * and returning the latest modified .phd file created since the heap dump was started
     *
     */
    public String getHeapDumpFilePath() {
        try {
            directoryPath = getDirectory();

            if (directoryPath == null)
                return null;

            // Creating a File object for directory
            File dir = new File(directoryPath);
            if (dir == null)
                return null;

            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".phd");
                }
            };
            if (filter == null)
                return null;

            // listFiles returns null if the path is not a readable directory; Arrays.sort then
            // throws NullPointerException, and the catch below turns that into a null result.
            File[] files = dir.listFiles(filter);
            String latestHeapDumpFile = null;

            // Sort the array based on modified time
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                }
            });

            // No .phd files yields null.
            if ((files.length - 1) < 0)
                return null;

            File file = files[files.length - 1];

            // Only the newest file is checked; with a start time of 5000 and a newest mtime of
            // 4999 the result is null.
            if (file.lastModified() >= this.heapDumpStartTime)
                latestHeapDumpFile = file.getName();

            if (latestHeapDumpFile == null)

                return null;

            else

            {
                // Joins the directory from getDirectory and the file name with the platform
                // separator.
                String HeapDumpFilePath = directoryPath + File.separator + latestHeapDumpFile;

                if (NDSys.getBCITrace() > 0)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "HeapDumpFilePath is " + HeapDumpFilePath);

                return HeapDumpFilePath;
            }

        }

        catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "getHeapDumpFilePath", "Exception occured while getting getHeapDumpFilePath ", e);
            return null;

        }
    }

    /**
     *
     * @throws Exception
     * Used for IBM JVMs. Calls com.ibm.jvm.Dump.heapDumpToFile through reflection; if that method
     * does not exist, falls back to the older HeapDump api and marks ibmOldHeapDumpApi.
     * Throws if the fallback also fails.
     *
     */
    public void processIbmHeapDump() throws Exception {

        Class<?> aClass = null;

        try {

            // Recorded before the dump call so the file the dump writes has an mtime at or after
            // it.
            heapDumpStartTime = System.currentTimeMillis();
            aClass = Class.forName("com.ibm.jvm.Dump");
            Method method = aClass.getDeclaredMethod("heapDumpToFile", String.class);
            method.setAccessible(true);
            // The Class object is passed as the receiver, which a static method ignores.
            // heapDumpToFile gets the output path directly, while the fallback takes no path, so
            // its file has to be found later by getHeapDumpFilePath.
            method.invoke(aClass, ndExScriptObj.getFileObj());
            exit = 0;

        } catch (NoSuchMethodException e) {
            // aClass is non-null here, since NoSuchMethodException can only come from
            // getDeclaredMethod after forName succeeded.
            try {
               Method  method = aClass.getDeclaredMethod("HeapDump");
                method.setAccessible(true);
                method.invoke(aClass);
                exit = 0;
                ibmOldHeapDumpApi = true;

            } catch (Exception ex) {
                if (NDSys.getEnableBCIErrorlog() > 0)
                    NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "processIbmHeapDump", "Exception occured while invoking IBM HeapDump api ", ex);
                throw new Exception("Exception occured while invoking IBM HeapDump api ");
            }

            // Reached only after the fallback succeeded; the missing method is still logged as an
            // error.
            if (NDSys.getEnableBCIErrorlog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "processIbmHeapDump", "NoSuchMethodException occured while invoking IBM heapDumpToFile api ", e);

        } catch (Exception e) {
            // A missing class or failed invocation is rethrown as a new Exception with a fixed
            // message, which run turns into a cmdError entry.
            if (NDSys.getEnableBCIErrorlog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "processIbmHeapDump", "Exception occured while invoking IBM heapDumpToFile api ", e);
            throw new Exception("Exception occured while invoking IBM heapDumpToFile api ");
        }
    }

    /**
     *
     * @return boolean
     * this method compeare heap memory for JVM  with Disk Space and return true false
     *
     */
    public boolean memoryValidator() {
        try {
            directoryPath = getDirectory();

            if (directoryPath == null)
                return false;
            // Returns true only if free space is strictly greater than the maximum heap, so 4 GiB
            // of heap and 4 GiB free gives false. maxMemory returns Long.MAX_VALUE when there is
            // no limit, which also gives false.
            long heapMaxSize = Runtime.getRuntime().maxMemory();
            File root = new File(directoryPath);
            long diskSpace = root.getFreeSpace();

            if (heapMaxSize >= diskSpace)
                return false;
            else
                return true;
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "memoryValidator", "Exception occured while validating memory ", e);
            return false;
        }
    }

    @Override
    public void run() {

        try {

            // The vendor string is compared case-insensitively; on a matching JVM the process
            // streams are not read.
            if (NDSettings.ndBCISettings.getJvmType().equalsIgnoreCase("IBM Corporation")) //IBM specific code

            {

                try {
                    // check memory before hit heap dump
                    boolean result = memoryValidator();

                    // Insufficient space returns at once, which also skips compression.
                    if (!result) {
                        cmdError.append("Unable to capture heap dump, insufficient disk space...");
                        return;
                    } else {
                        this.processIbmHeapDump();
                        // %0A in this message matches the line-break encoding used for process
                        // output.
                        cmdOutput.append("Dumping heap to " + ndExScriptObj.getFileObj() + " ...%0AHeap dump file created%0A");
                    }
                } catch (Exception e) {
                    cmdError.append("Exception occured while invoking HeapDump...");
                    return;
                }

                // Only the old API needs the move, because heapDumpToFile already wrote to the
                // output path.
                if (ibmOldHeapDumpApi) {

                    String fileToMove = getHeapDumpFilePath();

                    if (null == fileToMove) {
                        cmdError.append(" Heap Dump File is not created...");
                        return;
                    }

                    // Moves the newest .phd file onto the command's output path.
                    String tempfile = ndExScriptObj.getFileObj();

                    ndExScriptObj.moveAndRename(fileToMove, tempfile);
                }

            } else {
                // A null process on a non-IBM JVM reads nothing and leaves exit null, but the
                // compression step below still runs.
                if (process != null) {
                    // Output and error streams are read while the process runs; the exit code is
                    // taken once both are drained.

                    /* Output and error lines are collected with every ':' escaped as %3A
                     * and line breaks written as %0A.
                     */

                    final BufferedReader errReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    final StringBuilder errText = new StringBuilder();
                    // Stderr is drained on its own thread while this thread reads stdout, so the
                    // child cannot stall on a full stderr pipe. errText stays local and reaches
                    // cmdError only after join.
                    Thread errThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                String lineErr = "";
                                while ((lineErr = errReader.readLine()) != null) {
                                    // replaceAll takes a regex, and ":" matches literally; the
                                    // line "a:b" is stored as "a%3Ab%0A".
                                    lineErr = lineErr.replaceAll(":", "%3A");
                                    errText.append(lineErr);
                                    errText.append("%0A");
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

                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        line = line.replaceAll(":", "%3A");
                        cmdOutput.append(line);
                        cmdOutput.append("%0A");
                    }
                    reader.close();

                    // join ensures all of stderr is collected before it is appended; waitFor then
                    // returns the exit code once both streams have been read.
                    errThread.join();
                    cmdError.append(errText);
                    exit = process.waitFor();
                }
            }
            // Compresses only in compressed mode, when the command was not killed and no
            // compression timeout was raised; "/x/out" becomes "/x/out_tmp", and zip writes the
            // archive to "/x/out".
            if (ndExScriptObj.getCompressMode() == IConstants.COMPRESSED
                    && (!(ndExScriptObj.isCommandKilled))
                    && (!NDExecuteScriptCommand.compressionTimeoutOcurred)) {
                String fileToMove = ndExScriptObj.getFileObj();
                String tempfile = fileToMove + "_tmp";
                ndExScriptObj.moveAndRename(fileToMove, tempfile);
                zip(tempfile);

            }
            return;

        } catch (Exception e) {

            // Any failure appends the exception's toString to cmdError, but it is logged only when
            // the BCI trace level is above 0.
            cmdError.append("Exception occured while monitoring the process execution, Exception - " + e);

            if (NDSys.getBCITrace() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDExecuteScriptCommand|Monitor", "run", "Exception occured while monitoring the process execution:", e);

            return;
        }

    }

}
