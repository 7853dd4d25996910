/*
 * Holds a text message body, URL-decoding incoming text into textBody and URL-encoding it on
 * output, so "a b" travels as "a+b".
 */
package com.dorrerio.commons.messages;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class NDMessageTextBody extends NDMessageBody{
  public String textBody = null;


  public String getTextBody() {
    return textBody;
  }


  public void setTextBody(String stringBody) {
    this.textBody = stringBody;
  }

  @Override
  public String enCode() {
    try {
      return URLEncoder.encode(getTextBody());
    } catch (Exception e) {
      // If encoding throws, as with a null textBody, the error is logged and an empty string is
      // returned.
      this.logger.logMessageError("NDMessageTextBody", "enCode", " Exception while encoding text body ", e);
    }
    return "";
  }


  @Override
  public void deCode(String messageBody, String version) {
    try {
      String body = URLDecoder.decode(messageBody);
      setTextBody(body);
    } catch (Exception e) {
      // On a decoding error the earlier textBody is left unchanged.
      this.logger.logMessageError("NDMessageTextBody", "deCode", "Exception while decoding text body", e);
    }
    
  }

  @Override
  public String toString(){
    return enCode();
  }
}
