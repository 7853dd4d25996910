package com.dorrerio.commons.messages;

import com.dorrerio.commons.agent.api.Connection;

/**
 * Reads and writes NDMessage frames over a Connection; a header line is decoded first, then a body
 * of contentLength characters is read.
 */
public class NDMessageProtocol {
  protected MessageLogger logger;
 
  public NDMessageProtocol(MessageLogger logger) {
    this.logger = logger;
  }

   /**
   * This function identifies that current client is using new protocol.
   * If first message starts with 'NetDiagnosticMessage' then we consider the 
   * message as new protocol.
   * @param clientMessage
   * @return
   */
  public boolean isNewProtocolMessage(String clientMessage) {
    try {
      // Leading and trailing whitespace is ignored before the prefix check; a null message throws
      // inside the try and yields false.
      if (!clientMessage.trim().startsWith("NetDiagnosticMessage")) {
        return false;
      }

      logger.logAlways("NDMessageProtocol", "isNewProtocolMessage", "Client message : " + clientMessage);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * This function read NDMessage from Connection and process it as message.
   * 1. read message Header from connection.
   * 2. read message Body based on Header fields - contentType and contentLength.
   * 3. set header and messageBody to NDMessage object and return.
   * 
   * @param clientMessage
   * @param connection
   * @return
   */
  public NDMessage readMessage(String clientMessage, Connection connection) {
    logger.logMessageTrace("NDMessageProtocol", "readMessage", " clientMessage : " +clientMessage);
    NDMessage ndMessage = new NDMessage(logger);
    try {
      // Read Message Header
      NDMessageHeader ndMessageHeader = new NDMessageHeader(logger);
      // The header is decoded from the line already read by the caller, so the connection is
      // positioned at the start of the body.
      ndMessageHeader.decode(clientMessage);
      
      // A "1.0" header throws here, after its body is skipped and before the header is stored, so
      // the caller gets an NDMessage with no header and no body.
      if(ndMessageHeader.getVersion().equals("1.0"))
	   {
		   skipBody(ndMessageHeader, connection);
		   throw new Exception("Currently, version 1 is not supported in 4.11.0");
	   }
      
      logger.logMessageDebug("NDMessageProtocol", "readMessage", " Message Header : " +ndMessageHeader.toString());
      ndMessage.setNdMessageHeader(ndMessageHeader);

      // Read body only if it is available
      String msgBody = null;
      // A length of zero or less means no body, and also no trailing line is consumed.
      if (ndMessageHeader.getContentLength() > 0) {
        // read response Body as per message header attributes
        try {
          long declaredLength = ndMessageHeader.getContentLength();
          // The cast to int below would wrap for lengths over Integer.MAX_VALUE, so such lengths
          // are rejected first.
          if (declaredLength > Integer.MAX_VALUE) {
            throw new Exception("Content length exceeds supported size : " + declaredLength);
          }
          int contentLength = (int)declaredLength;
          // Read in chunks so memory grows only with the data actually received
          char[] buffer = new char[Math.min(contentLength, 8192)];
          StringBuilder message = new StringBuilder(buffer.length);
          int length = 0;
          
          while(length < contentLength)
         {
           // Each request is capped at the remaining count, so the loop never reads past the body
           // into the next message.
           long read = connection.readResponse(buffer, 0, Math.min(buffer.length, contentLength - length));
           // A negative count means end of stream; without this check the loop would never end.
           if (read < 0) {
             throw new Exception("Connection closed before message body was fully read");
           }
           message.append(buffer, 0, (int)read);
           length += read;
         }

          msgBody = message.toString();
          logger.logMessageDebug("NDMessageProtocol", "readMessage", " Message Body : " +msgBody);

        }catch (Exception e) {
          logger.logMessageError("NDMessageProtocol", "readMessage", " Exception in reading body on connection "+e);
          // On any read failure the body is dropped, but the trailing line is still read below.
          msgBody = null;
        }

        // Read the rest of the line after the body so the trailing '\n' is consumed
        // and does not corrupt the next message.
        try {
          // Runs even when the body failed to read or decode, keeping the stream aligned on the
          // next line.
          connection.readResponseLine();
        } catch (Exception e) {
          logger.logMessageError("NDMessageProtocol", "readMessage", " Exception in reading new line. "+e);
        }

        // decode body
        if (msgBody != null) {
          // An unknown or null content type falls back to a text body.
          NDMessageBody ndMessageBody = getTypeOfMessageBody(ndMessageHeader);
          ndMessageBody.logger = logger;

          if (null != ndMessageBody) {
            ndMessageBody.deCode(msgBody,ndMessageHeader.getVersion());
            ndMessage.setNdMessageBody(ndMessageBody);
          }
        }
      }

      // A partly filled message is returned rather than null on every path, so callers must check
      // for the header and body.
      return ndMessage;

    }catch (Exception e) {
      logger.logMessageError("NDMessageProtocol", "readMessage", " Error in read message ", e);
    }

    return ndMessage;
  }
  
  private void skipBody(NDMessageHeader ndMessageHeader, Connection connection) throws Exception {
    long remaining = ndMessageHeader.getContentLength();
    if (remaining <= 0)
      return;
    char[] buffer = new char[8192];
    while (remaining > 0) {
      int read = connection.readResponse(buffer, 0, (int)Math.min(buffer.length, remaining));
      if (read < 0)
        throw new Exception("Connection closed before message body was fully read");
      remaining -= read;
    }
    connection.readResponseLine();
  }

  /**
   * get Type of Message Body and return instance of object
   * @param ndMessageHeader
   * @return
   */
  private  NDMessageBody getTypeOfMessageBody(NDMessageHeader ndMessageHeader) {
    try {
      String contentType = ndMessageHeader.getContentType();

      // A null content type throws in the switch, and the catch below returns a text body.
      switch (contentType) {
        case "text":
          return new NDMessageTextBody();
          
        case "json":
          return new NDMessageJsonBody();
          
        case "binary":
          return new NDMessageBinaryBody();

        default:
          return new NDMessageTextBody();
      }

    } catch (Exception e) {
      logger.logMessageError("NDMessageProtocol", "getTypeOfMessageBody", " Exception in getTypeOfMessageBody. "+e);
    }
    return new NDMessageTextBody();
  }

  /**
   *This function is to write NDMessage body as per header.
   * @param ndMessage
   * @param connection
   */
  public  void writeMessage(NDMessage ndMessage, Connection connection){
    // The protocol's logger is copied onto the message before encoding, since encoding may log.
    ndMessage.logger = logger;
    ndMessage.enCode(ndMessage.getNdMessageHeader(), ndMessage.getNdMessageBody(),connection);
  }
}
