/*
 * Opens a keep-alive TCP socket to the host and port held in connectionInfo, then writes strings
 * or byte ranges to it and reads the replies as lines, characters or raw bytes. createConnection
 * must run first, because it builds the output stream, a buffered byte stream, and a line reader
 * that takes its bytes from that same buffered stream through OneByteReads.
 * sendRequestAndWaitForResponse writes a request and then blocks in readResponseLine for a
 * one-line reply. closeConnection releases the reader, the output stream and the socket, and polls
 * the socket through checkConnection5times when it does not report itself closed. Failures reach
 * callers as ConnectionException tagged with a ConnectionError kind.
 */
package com.dorrerio.commons.agent.impl;

import com.dorrerio.commons.agent.api.AbstractConnection;
import com.dorrerio.commons.agent.api.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Plain TCP connection that writes raw bytes and reads either lines through a buffered reader or
 * raw bytes from the buffered socket stream that the reader takes its bytes from.
 */
public class SocketConnection extends AbstractConnection {
	/**
	 * Replaced on each successful createConnection and set to null once closeConnection sees it
	 * closed, which is what the "NA" branches of the address getters test for.
	 */
	protected Socket clientSocket;
	protected OutputStream os = null;
	private BufferedReader br = null;
	private InputStream in = null;
	/**
	 * Tracks only this object's own calls: set true after the socket is made and false at the
	 * start of closeConnection, so a peer hang-up does not clear it.
	 */
	private boolean isConnected = false;
	/**
	 * Tag passed as the first argument of every logger call in this class.
	 */
	private String className = "SocketConnection";

	public SocketConnection(Logger logger) {
		super(logger);

	}

	/**
	 * Checks in order the base rules, a non-null non-empty host, and a port from 1 to 65535,
	 * appending the reason for the first failure to sbError and stopping there; port 0 fails and
	 * 65535 passes.
	 */
	@Override
	protected boolean validate(StringBuilder sbError) {
		if (!super.validate(sbError)) {
			return false;
		}
		if(	connectionInfo.getHost() == null || connectionInfo.getHost().equals("")	) {
			sbError.append("Host Name is not initialized.\n");
			return false;
		}
		if ((connectionInfo.getPort() <= 0) || (connectionInfo.getPort() > 65535)) {
			sbError.append(" Port should be in the range of 0-65535 \n");
			return false;
		}
		return true;
	}

	/**
	 * Connects to host
	 *
	 * @return status
	 * @throws ConnectionException
	 */
	@Override
	protected byte createConnection() throws ConnectionException {
		// Returns -2 with the reason logged, and no exception, when validation fails, and 1 once
		// connected; a host that cannot be resolved maps to UNKNOWN_HOST and any other I/O failure
		// to IO_ERROR.
		try {
			StringBuilder sb = new StringBuilder();
			if (!validate(sb)) {
				logger.error(className, "createConnection", sb.toString());
				return -2;
			}
			// An earlier live socket is closed first so its streams are released before new ones
			// replace them; that close clears isConnected, which is set again below.
			if (clientSocket != null && clientSocket.isConnected()) {
				closeConnection();
			}
			clientSocket = new Socket(connectionInfo.getHost(), connectionInfo.getPort());
			clientSocket.setKeepAlive(true);
			isConnected = true;
			// The reader is created once per socket and takes its bytes one at a time from the stream
			// that readByte and the byte readResponse methods read, so it holds none of theirs.
			in = new BufferedInputStream(clientSocket.getInputStream());
			br = new BufferedReader(new InputStreamReader(new OneByteReads(in)));
			os = clientSocket.getOutputStream();
			String message = "Server  [" + connectionInfo.getHost() + ":" + connectionInfo.getPort() + "] is connected successfully";
			logger.logAlways(className, "createConnection", message);
			return 1;
		} catch (UnknownHostException e) {
			throw new ConnectionException(ConnectionError.UNKNOWN_HOST, "Unable to make connection with server =" + connectionInfo.getHost() + ", " + connectionInfo.getPort(), e);
		} catch (IOException e) {
			throw new ConnectionException(ConnectionError.IO_ERROR, "Unable to make connection with server =" + connectionInfo.getHost() + ", " + connectionInfo.getPort(), e);
		}
	}

	/**
	 * Sends message to specified host
	 * 
	 * @param message
	 *            - Message to send
	 * @throws ConnectionException
	 */
	public void sendRequest(String message) throws ConnectionException {
		// getBytes uses the platform default charset, so the length sent is a byte count, not a
		// character count: under UTF-8, "é" gives 2 bytes.
		byte outputByteBuffer[] = message.getBytes();
		sendRequest(outputByteBuffer, outputByteBuffer.length);
	}

	public void sendRequest(byte[] message, int length) throws ConnectionException {
		sendRequest(message, 0, length);
	}

	/**
	 * Sends request to specified host
	 */
	public void sendRequest(byte[] message, int offset, int length) throws ConnectionException {
		String messageInfo = "Sending message to server = " + connectionInfo.toString() + ", Request Message = " + new String(message);
		try {
			logger.debug(className, "sendRequest", messageInfo);
			// The flush pushes the request out before the caller starts waiting for a reply; an
			// IOException is logged and rethrown as IO_ERROR.
			os.write(message, offset, length);
			os.flush();
			String messageSuccInfo = "Successfully sent message Message = " + new String(message, offset, length) + " to server = " + connectionInfo.toString();
			logger.debug(className, "sendRequest", messageSuccInfo);
		} catch (IOException e) {
			logger.error(className, "sendRequest", "Exception occured while sending the request", e);
			throw new ConnectionException(ConnectionError.IO_ERROR, "Exception occured while sending the request", e);
		}
	}

	/**
	 * Sends message and wait for response from specified host
	 * 
	 * @param message
	 *            - Message to send
	 * @throws ConnectionException
	 */
	public String sendRequestAndWaitForResponse(String message) throws ConnectionException {
		logger.debug(className, "sendRequestAndWaitForResponse", "Message to Send : " + message);
		byte outputByteBuffer[] = message.getBytes();
		return sendRequestAndWaitForResponse(outputByteBuffer, outputByteBuffer.length);
	}

	public String sendRequestAndWaitForResponse(byte[] message, int length) throws ConnectionException {
		String messageInfo = "Sending message to server = " + connectionInfo.toString() + ", Request Message = " + new String(message);
		try {
			logger.debug(className, "sendRequestAndWaitForResponse", messageInfo);
			os.write(message, 0, length);
			os.flush();
			String messageSuccInfo = "Successfully sent message Message = " + new String(message, 0, length) + " to server = " + connectionInfo.toString() + ", Socket = " + clientSocket;
			logger.debug(className, "sendRequestAndWaitForResponse", messageSuccInfo);
		} catch (Exception ex) {
			logger.error(className, "sendRequestAndWaitForResponse", "ERROR In : " + messageInfo, ex);
			throw new ConnectionException(ConnectionError.IO_ERROR, "Exception in " + messageInfo, ex);
		}
		// Reached only after the write and flush succeed; it blocks until a whole line, end of
		// stream, or the timeout set through setConnectionTimeOut.
		return readResponseLine();
	}

	/**
	 * Read response from specified host Format : bufferReader.readLine()
	 * 
	 * @throws ConnectionException
	 */
	public String readResponseLine() throws ConnectionException {
		String clientMessage = null;
		String messageInfo = "Reading response, Server Info = [ " + connectionInfo.toString() + "], Socket Adress =, [ " + clientSocket + " ] ";
		logger.debug(className, "readResponseLine", messageInfo);
		try {
			// When the socket or either stream is missing or the socket is closed, closeConnection
			// runs first to reset every field and the flag, and only then is SOCKET_EXCEPTION
			// thrown.
			if ((clientSocket == null) || clientSocket.isClosed() || br == null || os == null) {
				closeConnection();
				throw new ConnectionException(ConnectionError.SOCKET_EXCEPTION, "Internal Socket Error ..");
			}
			clientMessage = br.readLine();
			// readLine returns null only at end of stream, which happens when the peer has closed,
			// and that is reported as SOCKET_EXCEPTION rather than returned; a returned line has
			// no terminator.
			if (clientMessage == null) {
				throw new ConnectionException(ConnectionError.SOCKET_EXCEPTION, "Internal Socket Error ..");
			}
		} catch (SocketTimeoutException e) {
			throw new ConnectionException(ConnectionError.SOCKET_TIME_OUT, "Exception in " + messageInfo, e);
		} catch (IOException ex) {
			throw new ConnectionException(ConnectionError.SOCKET_EXCEPTION, "Exception in " + messageInfo, ex);
		}
		logger.info(className, "readResponseLine", "Client Message :" + clientMessage);
		return clientMessage;
	}

	/**
	 * Read response from specified host in char array.
	 */
	public int readResponse(char message[]) throws ConnectionException {
		int characterReadCount = 0;
		// Passes through readResponse(char[], int) to the offset form with offset 0, so the read
		// fills the array from its start.
		characterReadCount = readResponse(message, message.length);
		return characterReadCount;
	}

	/**
	 * Read response from specified host in char array.
	 */
	public int readResponse(char[] message, int offset, int length) throws ConnectionException {
		int characterReadCount = 0;
		String messageInfo = "Method called. Server Info = [ " + connectionInfo.toString() + "], Socket Adress =, [ " + clientSocket + " ] ";
		logger.debug(className, "readResponse", messageInfo);
		logger.trace(className, "readResponse", messageInfo);
		try {
			// Returns how many characters were read, which may be fewer than length, or -1 at end
			// of stream; it goes through br, so characters come from the same byte stream that
			// readByte uses.
			characterReadCount = br.read(message, offset, length);
			return characterReadCount;
		} catch (SocketTimeoutException ex) {
			throw new ConnectionException(ConnectionError.SOCKET_TIME_OUT, "Exception in " + messageInfo, ex);
		} catch (IOException e) {
			throw new ConnectionException(ConnectionError.IO_ERROR, "Exception in " + messageInfo, e);
		}
	}

	public int readResponse(char message[], int length) throws ConnectionException {
		int characterReadCount = 0;
		characterReadCount = readResponse(message, 0, length);
		return characterReadCount;
	}

	public int readByte() throws ConnectionException {
		String messageInfo = "Method called. Server Info = [ " + connectionInfo.toString() + "], Socket Adress =, [ " + clientSocket + " ] ";
		int readBytes = 0;
		try {
			logger.debug(className, "readByte", messageInfo);
			// The value is a single byte from 0 to 255, or -1 at end of stream, not a count,
			// despite the variable name and the log text.
			readBytes = in.read();
			logger.debug(className, "readByte", "Number of bytes Read = " + readBytes + ", Socket = " + clientSocket + ", Server [" + connectionInfo.toString() + "]");
			return readBytes;
		} catch (SocketTimeoutException ex) {
			throw new ConnectionException(ConnectionError.SOCKET_TIME_OUT, "Exception in " + messageInfo, ex);
		} catch (IOException e) {
			throw new ConnectionException(ConnectionError.IO_ERROR, "Exception in " + messageInfo, e);
		}
	}

	public int readResponse(byte message[], int length) throws ConnectionException {
		return readResponse(message, 0, length);
	}

	public int readResponse(byte message[]) throws ConnectionException {
		return readResponse(message, 0, message.length);
	}

	public int readResponse(byte[] message, int offset, int length) throws ConnectionException {
		String messageInfo = "Reading response, Server Info = [ " + connectionInfo.toString() + "], Socket Adress =, [ " + clientSocket + " ] ";
		int readBytes = 0;
		try {
			logger.debug(className, "readResponse", messageInfo);
			// Reads up to length bytes and may return fewer, or -1 at end of stream; bytes already
			// buffered by the BufferedInputStream are returned before the socket is read again.
			readBytes = in.read(message, offset, length);
			logger.debug(className, "readResponse", "Number of bytes Read = " + readBytes + ", Socket = " + clientSocket + ", Server [" + connectionInfo.toString() + "]");
			return readBytes;
		} catch (SocketTimeoutException e) {
			throw new ConnectionException(ConnectionError.SOCKET_TIME_OUT, "Exception in " + messageInfo, e);
		} catch (IOException ex) {
			throw new ConnectionException(ConnectionError.IO_ERROR, "Exception in " + messageInfo, ex);
		}
	}

	/**
	 * Before a connection exists nothing is set and true is still returned; the value is in
	 * milliseconds, applies to each later blocking read, and 0 means wait without limit.
	 */
	@Override
	public boolean setConnectionTimeOut(int timeOUT) throws ConnectionException {
		try {
			if (clientSocket != null)
				clientSocket.setSoTimeout(timeOUT);
			return true;
		} catch (SocketException e) {
			logger.error(className, "setConnectionTimeOut", "Exception occured while setting the socket time out :" + timeOUT, e);
			throw new ConnectionException(ConnectionError.SOCKET_EXCEPTION, "Exception occured while setting the socket time out :" + timeOUT, e);
		}
	}

	public int getConnectionTimeOut() throws ConnectionException {
		logger.debug(className, "getConnectionTimeOut", "Method called to check time-out for socket server " + clientSocket);
		try {
			return clientSocket.getSoTimeout();
		} catch (SocketException e) {
			throw new ConnectionException(ConnectionError.SOCKET_EXCEPTION, "Caught Exception in getting connection time-out for socket =" + clientSocket, e);
		}
	}

	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * Order is reader, then output stream, then socket; closing br also closes the streams beneath
	 * it down to the socket's input stream; returns false only if one of these steps throws.
	 */
	public boolean closeConnection() {
		logger.logAlways(className, "closeConnection", "Method called. Closing connection with server [ " + connectionInfo.toString() + " ].");
		try {
			isConnected = false;
			if (br != null) {
				br.close();
				br = null;
			}
			if (os != null) {
				os.close();
				os = null;
			}
			if (clientSocket != null) {
				clientSocket.close();
			}
		
			// A socket that reports closed is dropped; otherwise checkConnection5times tries again
			// and may block this call for several seconds.
			if ((null != clientSocket && clientSocket.isClosed())) {
				logger.debug(className, "closeConnection", "Control Connection closed Successfully for [ " + connectionInfo.toString() + "]");
				clientSocket = null;
			} else {
				checkConnection5times();
			}
			return true;
		} catch (Exception e) {
			logger.error(className, "closeConnection", "Error occured in closing connection with server [ " + connectionInfo.toString() + "]", e);
			return false;
		}
	}

	/**
	 * Makes up to five further close attempts about one second apart, stopping once the socket
	 * reports closed or is null; an interrupt restores the flag, after which each later sleep
	 * throws at once and the remaining attempts run with no delay.
	 */
	private void checkConnection5times() {

		for (int i = 0; i < 5; i++) {
			try {
				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					
				}
				if (clientSocket != null) {
					clientSocket.close();
				}
				if ((null != clientSocket && clientSocket.isClosed())) {
					logger.debug(className, "checkConnection5times", "Control Connection closed Successfully for [ " + connectionInfo.toString() + "]");
					clientSocket = null;
					break;
				} else if (null == clientSocket)
					break;
			} catch (Exception e) {
				logger.error(className, "checkConnection5times", "Exception occurred", e);
			}
		}
	}

	/**
	 * Each address getter below returns "NA" when no socket is held, and numeric address text
	 * otherwise.
	 */
	public String getLocalHost() {
		if (clientSocket != null) {
			return clientSocket.getLocalAddress().getHostAddress();
		} else {
			return "NA";
		}
	}

	public String getLocalPort() {
		if (clientSocket != null) {
			return String.valueOf(clientSocket.getLocalPort());
		} else {
			return "NA";
		}
	}

	public String getRemoteHost() {
		if (clientSocket != null) {
			return clientSocket.getInetAddress().getHostAddress();
		} else {
			return "NA";
		}
	}

	public String getRemotePort() {
		if (clientSocket != null) {
			return String.valueOf(clientSocket.getPort());
		} else {
			return "NA";
		}
	}

	/**
	 * Both URL getters log at info level and then always throw UNSUPPORTED_METHOD_EXCEPTION.
	 */
	public String getURL() throws ConnectionException {
		logger.info(className, "getURL()", "This method is not supported");
		throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION, "This method getURL() is not supported");
	}

	public String getBaseURL() throws ConnectionException {
		logger.info(className, "getBaseURL()", "This method is not supported");
		throw new ConnectionException(ConnectionError.UNSUPPORTED_METHOD_EXCEPTION, "This method getBaseURL() is not supported");
	}

	@Override
	public String getLocalAddress() {
		// InetAddress.toString gives "hostname/literal" form, unlike the literal-only text from
		// getLocalHost.
		return clientSocket.getLocalAddress().toString();
	}

	/**
	 * A no-op, as the FTP status below is always false.
	 */
	public void setFileProperties(File fileObj, long fileSize) {}

	public boolean getFTPStatus() {
		return false;
	}

	/**
	 * Hands its reader one byte a read and reports none waiting, so the reader decodes no byte
	 * past the characters it returns.
	 */
	static class OneByteReads extends FilterInputStream {
		OneByteReads(InputStream in) {
			super(in);
		}

		/**
		 * Clamps each read to at most one byte; a request of 0 still reads 0.
		 */
		public int read(byte[] b, int off, int len) throws IOException {
			return super.read(b, off, Math.min(len, 1));
		}

		public int available() {
			return 0;
		}
	}
}
