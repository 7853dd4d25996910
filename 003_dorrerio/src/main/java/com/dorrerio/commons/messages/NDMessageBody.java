package com.dorrerio.commons.messages;

/**
 * Body of an NDMessage. Subclasses turn their content into the text sent after the header
 * (enCode) and fill themselves from the text read after it (deCode); NDMessage and
 * NDMessageProtocol set the logger before either is called.
 */
public class NDMessageBody {

	public MessageLogger logger;

	protected String contentType = NDMessageConstants.CONTENT_TYPE_TEXT;

	protected int contentLength = 0;

	// text of a body type that has no encoding of its own, kept as read
	protected String body = null;

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * A body type with no encoding of its own is sent as it was read.
	 */
	public String enCode() {
		return body;
	}

	public void deCode(String messageBody, String version) {
		this.body = messageBody;
	}
}
