/*
 * Wraps a JSON string that is sent URL-encoded. enCode form-encodes it with the platform default
 * charset, so spaces become '+', and deCode reverses that into jsonBody.
 */
package com.dorrerio.commons.messages;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class NDMessageJsonBody extends NDMessageBody {

	public String jsonBody = null;

	public String getjsonBody() {
		return jsonBody;
	}

	public void setJsonBody(String stringBody) {
		this.jsonBody = stringBody;
	}

	@Override
	public String enCode() {

		String responseMessage = null;

		try {
			String message = getjsonBody();
			// Example: {"a":1} becomes %7B%22a%22%3A1%7D, which is 17 characters.
			responseMessage = URLEncoder.encode(message);
		} catch (Exception e) {
			logger.logMessageError("NDMessageJsonBody", "enCode",
					" Exception while encoding json body ", e);
			responseMessage = null;
		}
		return responseMessage;
	}

	@Override
	public void deCode(String messageBody, String version) {
		try {
			String body = URLDecoder.decode(messageBody);
			setJsonBody(body);
		} catch (Exception e) {
			logger.logMessageError("NDMessageJsonBody", "deCode",
					"Exception while decoding json body", e);
			// Logs and then throws, so unlike enCode, a failure here reaches the caller.
			throw new IllegalArgumentException("Exception while decoding json body", e);
		}
	}

	@Override
	public String toString() {
		// Returns the encoded form, not the raw JSON.
		return enCode();
	}

}
