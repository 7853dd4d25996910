/*
 * Reads and writes NDMessage objects over a Connection. A header line is recognised by its
 * NetDiagnosticMessage prefix and decoded into an NDMessageHeader; the body, if any, is then read
 * as exactly contentLength characters followed by one line end. Headers with version 1.0 are
 * rejected only after their body has been drained, so the connection stays aligned with the next
 * header. The body class is chosen from contentType and given the body text and header version to
 * decode, and writing hands header, body and connection to NDMessage.enCode.
 */
package com.dorrerio.commons.messages;

import java.io.EOFException;

import com.dorrerio.commons.agent.api.Connection;

public class NDMessageProtocol {
  
  protected  MessageLogger logger;
  
  public NDMessageProtocol(MessageLogger logger){
    this.logger = logger;
  }
  
  /**
   * Returns false for a null message as well, since trim then throws and the catch turns that into
   * false; leading whitespace is ignored.
   */
  public boolean isNewProtocolMessage(String clientMessage){
    try{
      if(!clientMessage.trim().startsWith("NetDiagnosticMessage")){ //NetDiagnosticMessage 1.0;
        return false;
      }
      logger.logAlways("NDMessageProtocol", "isNewProtocolMessage", "Client message : " + clientMessage);
    }
    catch(Exception e){
      return false;
    }
    return true;
  }
  
  //return object of NDMessage
  public NDMessage readMessage(String clientMessage, Connection connection){
    // An NDMessage is returned even when a step fails, so it may be partly filled: it has no
    // header when version 1.0 is rejected, and no body when reading the body fails.
    logger.logMessageTrace("NDMessageProtocol", "readMessage", " clientMessage : " + clientMessage);
    NDMessage ndMessage = new NDMessage(logger);
    try{
      NDMessageHeader ndMessageHeader = new NDMessageHeader(logger);
      ndMessageHeader.decode(clientMessage);
      // A version of "1.0" is rejected after its body is skipped, so the next header starts on
      // the right line of the connection.
      if(ndMessageHeader.getVersion().equals("1.0"))
      {
          skipBody(ndMessageHeader, connection);
          throw new Exception("Currently, version 1 is not supported in 4.11.0");
      }
        
      
      logger.logMessageDebug("NDMessageProtocol", "readMessage", " Message Header : " + ndMessageHeader.toString());
      ndMessage.setNdMessageHeader(ndMessageHeader);
      
      String msgBody = null;
      //Read the body only when a response is expected and a content length is given
      if(ndMessageHeader.getReadResponse().equals("true") && ndMessageHeader.getContentLength() > 0)
      {
        try{
              int contentLength = (int)ndMessageHeader.getContentLength();
              // The buffer is capped at 8192 characters. For example, contentLength 20000 reads
              // 8192, 8192 and then 3616, while contentLength 10 uses a 10-character buffer. Each
              // request asks only for what is left, so no characters of the next message are
              // taken.
              char []chunk = new char [Math.max(1, Math.min(contentLength, 8192))];
              StringBuilder message = new StringBuilder(chunk.length);
              int length = 0;
              // reading message till the contect length
              while(length < contentLength)
              {
                //read message on connection as per content length
                int read = connection.readResponse(chunk, 0, Math.min(chunk.length, contentLength - length));
                // A negative count means the stream ended before the full body arrived.
                if(read < 0)
                {
                  throw new EOFException("Connection closed after " + length + " of " + contentLength + " characters");
                }
                message.append(chunk, 0, read);
                length += read;
              }
              msgBody = message.toString();
              logger.logMessageDebug("NDMessageProtocol", "readMessage", " Message Body : " + msgBody);
          }catch(Exception e){
            logger.logMessageError("NDMessageProtocol", "readMessage", " Exception in reading body on connection " + e);
            msgBody = null;//set msgBody null so that it will not decoded
          }
          
        // Runs even when the body read failed, to consume the line end that follows the body.
        try {
            // Read new line char, that is why no need to check retvalue
            connection.readResponseLine();
            
        } catch (Exception e) {
          logger.logMessageError("NDMessageProtocol", "readMessage", " Exception in reading new line. " + e);
        }
          if(msgBody != null){
            NDMessageBody ndMessageBody = getTypeOfMessageBody(ndMessageHeader);
            ndMessageBody.logger = logger;
                            
            if(null != ndMessageBody){
              ndMessageBody.deCode(msgBody, ndMessageHeader.getVersion());		       
              ndMessage.setNdMessageBody(ndMessageBody);
            }
          }
      }
      else 
      {
        logger.logMessageDebug("NDMessageProtocol", "readMessage", " No response so returning ndMessage : " + ndMessage);
      }  
    }catch(Exception e){
      logger.logMessageError("NDMessageProtocol", "readMessage", " Error in read message ", e);
    }
    
    return ndMessage;
  }
  
  private void skipBody(NDMessageHeader ndMessageHeader, Connection connection) throws Exception {
    // Uses the same condition readMessage uses to read a body, so it consumes exactly what a
    // supported header would have read, including the trailing line.
    if(!ndMessageHeader.getReadResponse().equals("true") || ndMessageHeader.getContentLength() <= 0)
      return;
    long remaining = ndMessageHeader.getContentLength();
    char []chunk = new char [8192];
    while(remaining > 0)
    {
      int read = connection.readResponse(chunk, 0, (int)Math.min(chunk.length, remaining));
      if(read < 0)
        throw new EOFException("Connection closed with " + remaining + " characters unread");
      remaining -= read;
    }
    connection.readResponseLine();
  }
  
  /**
   * Returns a text body for "text", for unknown types and for a null contentType (switch on null
   * throws and the catch returns a text body); otherwise the json or binary body.
   */
  private NDMessageBody getTypeOfMessageBody(NDMessageHeader ndMessageHeader){
    try{
      NDMessageBody tempNDMessageBody = null;
      String contentType = ndMessageHeader.getContentType();
      switch(contentType)
      {
        case "text": tempNDMessageBody = new NDMessageTextBody(); break;
        case "json": tempNDMessageBody = new NDMessageJsonBody(); break;
        case "binary": tempNDMessageBody = new NDMessageBinaryBody(); break;
        default: tempNDMessageBody = new NDMessageTextBody(); break;
      }

      return tempNDMessageBody;
    }
    catch(Exception e){
      logger.logMessageError("NDMessageProtocol", "getTypeOfMessageBody", " Exception in getTypeOfMessageBody. " + e);
      return new NDMessageTextBody();
    }
  }
  
  public void writeMessage(NDMessage ndMessage, Connection connection){
    // Hands over this protocol's logger so that encoding logs through it.
    ndMessage.logger = logger;
    ndMessage.enCode(ndMessage.getNdMessageHeader(), ndMessage.getNdMessageBody(), connection);
  }
  
}
