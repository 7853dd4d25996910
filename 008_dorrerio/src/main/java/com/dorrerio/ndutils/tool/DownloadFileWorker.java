/*
 * Worker thread that streams a file's content to the bulk data connection one buffer at a time.
 * Between chunks it checks the timeout flag on the shared ExecuteUploadDownloadReq. Operation type
 * 3 gets a trailing blank line after the content, and the source file is deleted afterwards when
 * the request asks for it. An IOException's message goes into the shared errMsg, while a timeout
 * or any other exception is only logged.
 */
package com.dorrerio.ndutils.tool;

import com.dorrerio.ndutils.IConstants;
import com.dorrerio.ndutils.NDBulkDataConnection;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.IOException;
import java.io.InputStream;

class DownloadFileWorker extends Thread {
    InputStream inputStream;
    NDBulkDataConnection ndBulkDataconn;
    /**
     * Shared with the caller; it is passed to every send and receives the IOException text if
     * reading or sending fails.
     */
    StringBuilder errMsg;
    NDHandleUploadDownload.ExecuteUploadDownloadReq execUpDown;

    DownloadFileWorker(InputStream inputStream, NDBulkDataConnection ndBulkDataconn, StringBuilder errMsg, NDHandleUploadDownload.ExecuteUploadDownloadReq execUpDown) {
        this.inputStream = inputStream;
        this.ndBulkDataconn = ndBulkDataconn;
        this.errMsg = errMsg;
        this.execUpDown = execUpDown;
    }

    @Override
    public void run() {

        try {

            byte[] buffer = new byte[IConstants.BUFFER_SIZE];

            int nRead = 0;

            // Only the nRead bytes of each read are sent, so a short final read does not resend
            // old buffer content. The timeout flag is checked after each read and before sending,
            // so the chunk read when the flag is set is dropped.
            while ((nRead = inputStream.read(buffer)) != -1) {
                if (execUpDown.downloaduploadTimoutOccurred) {
                    throw new NDSendFileTimoutException("Timeout occurred while sending file content");
                }
                ndBulkDataconn.sendOutputUsingByteBuffer(buffer, nRead, errMsg);
            }

            // For operation type 3, two newlines encoded with the platform charset follow the file
            // content.
            if (execUpDown.uploadDownloadRequest.getOperationType() == 3) {
                buffer = "\n\n".getBytes();
                ndBulkDataconn.sendOutputUsingByteBuffer(buffer, buffer.length, errMsg);
                if (NDSys.getBCITrace() > 0)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", new String(buffer), "   :  body ");

            }

            // delete the file
            if (execUpDown.uploadDownloadRequest.getDeleteFile()) {
                try {

                    // Deletes only a file that exists and is writable.
                    if (execUpDown.uploadDownloadRequest.getFileObj().exists() && execUpDown.uploadDownloadRequest.getFileObj().canWrite()) {
                        if (NDSys.getBCITrace() > 0)
                            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "File exsist...." + execUpDown.uploadDownloadRequest.getFileObj().getName() + "Going to deleting it.....");

                        execUpDown.uploadDownloadRequest.getFileObj().delete();
                        if (NDSys.getBCITrace() > 0)
                            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "File successfully Deleted");
                    }

                    // The request's delete flag is cleared whether deletion ran, was skipped, or
                    // failed.
                    execUpDown.uploadDownloadRequest.setDeleteFile(false);
                } catch (Exception e) {
                    execUpDown.uploadDownloadRequest.setDeleteFile(false);
                    if (NDSys.getEnableBCIErrorlog() > 0)
                        NDListener.logBCIError(Server.TestRunIDValue, "NDHandleUploadDownload", "executeRequest", "Unable to delete file ", e);

                }
            }
        } catch (IOException ie) {
            // Only this branch writes to errMsg; timeouts and other exceptions leave it unchanged.
            errMsg.append("IOException occured while sending file content: ").append(ie.getMessage());
            if (NDSys.getEnableBCIErrorlog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDHandleUploadDownload|DownloadFileWorker", "run", "IOException occured while monitoring the timeout in downloading file:", ie);
        } catch (NDSendFileTimoutException te) {
            // The timeout is written through the error logger, but only when the BCI trace level
            // is above 0.
            if (NDSys.getBCITrace() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDHandleUploadDownload|DownloadFileWorker", "run", "Timeout Exception occured while monitoring the timeout in downloading file:", te);
        } catch (Exception e) {
            if (NDSys.getBCITrace() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDHandleUploadDownload|DownloadFileWorker", "run", "Exception occured while monitoring the timeout in downloading file:", e);
        }

    }

}
