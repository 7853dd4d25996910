/*
 * Pairs a header with an optional body and writes them to a Connection as newline-separated text.
 * enCode encodes the header, and for a text or json body it encodes the body, sets ContentLength
 * from it and re-encodes the header before sending. sendAckMsg builds its reply from a clone of
 * the stored header. Send failures are logged rather than thrown, and each log call is skipped
 * when there is no logger.
 */
package com.dorrerio.commons.messages;

import com.dorrerio.commons.agent.api.Connection;

public class NDMessage {

	public NDMessageHeader ndMessageHeader = null;
	public NDMessageBody ndMessageBody = null;

	protected MessageLogger logger;

	public NDMessage() {
		this.ndMessageHeader = new NDMessageHeader();
	}

	/**
	 * Leaves ndMessageHeader null, so toString and sendAckMsg fail, and catch the failure, until
	 * setNdMessageHeader is called.
	 */
	public NDMessage(MessageLogger logger) {
		this.logger = logger;
	}

	public NDMessageHeader getNdMessageHeader() {
		return ndMessageHeader;
	}

	public void setNdMessageHeader(NDMessageHeader ndMessageHeader) {
		this.ndMessageHeader = ndMessageHeader;
	}

	public NDMessageBody getNdMessageBody() {
		return ndMessageBody;
	}

	public void setNdMessageBody(NDMessageBody ndMessageBody) {
		this.ndMessageBody = ndMessageBody;
	}

	/**
	 * Works on the header and body passed in, not on this object's fields, and changes that
	 * header's logger, ContentLength and Version.
	 */
	public void enCode(NDMessageHeader ndmessageHeader, NDMessageBody ndmessageBody, Connection connection) {

		ndmessageHeader.setLogger(logger);

		//message to be sent
		String responseMessage = null;
		String header = ndmessageHeader.encode();
		String Body = null;

		if (null == ndmessageBody) {
			try {
				responseMessage = header + "\n";
				connection.sendRequest(responseMessage);
				if (logger != null) {
					logger.logAlways("NDMessage", "enCode", "Sent header : " + header);
				}
			} catch (Exception e) {
				if (logger != null) {
					logger.logMessageError("NDMessage", "enCode", "Error in sending Header : ", e);
				}
			}
		} else {
			// Content types other than text and json send nothing and log nothing. A null content
			// type throws NullPointerException to the caller, because this test is outside the
			// try.
			if (ndmessageHeader.getContentType().equals("text") || ndmessageHeader.getContentType().equals("json")) {
				responseMessage = null;
				ndmessageBody.logger = logger;
				Body = ndmessageBody.enCode();
				if (Body != null) {
					// The length counts characters of the encoded body. For example, a json body
					// {"a":1} is encoded as %7B%22a%22%3A1%7D, so ContentLength becomes 17.
					ndmessageHeader.setContentLength(Body.length());

					//versioning for header
					if (ndmessageHeader.getVersion().equals("1.0")) {
						ndmessageHeader.setVersion("2.0");
					}

					// The header is encoded again so that the text sent carries the new
					// ContentLength and Version.
					header = ndmessageHeader.encode();
					// The layout is the header line, then the body line, then an empty line:
					// header + "\n" + body + "\n\n".
					responseMessage = header + "\n" + Body + "\n" + "\n";
				} else {
					responseMessage = header + "\n";
				}
				if (logger != null) {
					logger.logAlways("NDMessage", "enCode ", "Response message sent : " + responseMessage);
				}
				try {
					connection.sendRequest(responseMessage);
				} catch (Exception e) {
					if (logger != null) {
						logger.logMessageError("NDMessage", "enCode ", "Exception in sending response : ", e);
					}
				}
			}
	}

	}

	public String deCode() {
		return null;
	}

	@Override
	public String toString() {
		try {
			if (null != ndMessageBody) {
				return ndMessageHeader.toString() + "Body :" + ndMessageBody.toString();
			}
			return ndMessageHeader.toString();
		} catch (Exception e) {
			if (logger != null) {
				logger.logMessageError("NDMessage", "toString", "Exception occured in toString : ", e);
			}
		}
		return "";
	}

	public void sendAckMsg(Connection connection) {
		try {
			NDMessageHeader ndMsgHeader = (NDMessageHeader) this.getNdMessageHeader().clone();
			String source = ndMsgHeader.getSrcComp();
			// The source is saved first because setSrcComp overwrites it before setDestComp runs.
			// The reply keeps TxnId and SeqNo, swaps SrcComp and DestComp, and is marked as an ack
			// response with no content.
			ndMsgHeader.setAck(NDMessageConstants.IS_ACK).setMsgType(NDMessageConstants.RESP_MESSAGE)
					.setSrcComp(this.ndMessageHeader.getDestComp()).setDestComp(source)
					.setTimeStamp(this.ndMessageHeader.getCurrentTimeStamp()).setContentLength(0);
			String header = ndMsgHeader.encode();
			connection.sendRequest(header + "\n");
			if (logger != null) {
				logger.logAlways("NDMessage", "sendAckMsg", "Ack messages sent : " + header);
			}
		} catch (Exception e) {
			if (logger != null) {
				logger.logMessageError("NDMessage", "sendAckMsg", "Exception in sending ack message : ", e);
			}
		}
	}
}
