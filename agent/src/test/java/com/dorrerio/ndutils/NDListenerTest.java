/*
 * Checks that an error given to the agent's logger through the Logger interface ends up in the
 * buffer log's error output, including the class and message of its throwable.
 */
package com.dorrerio.ndutils;

import static org.junit.Assert.assertTrue;

import com.dorrerio.commons.agent.api.Logger;

import org.junit.Test;

/** The agent's logger, as the connections and the message protocol call it. */
public class NDListenerTest {

  @Test
  public void anErrorGivenToTheLoggerIsWrittenToTheErrorLog() {
    StringBuilder written = new StringBuilder();
    // The buffer log is replaced by one that collects every error line in a builder. It is
    // synchronized so that appends stay whole if writes come from more than one thread.
    NDListener.setNDBufferLog(new NDBufferLog() {
      @Override public synchronized boolean writeToBufferError(String sb) { written.append(sb); return true; }
    });
    Logger logger = new NDListener();
    logger.error("WebSocketConnection", "createConnection", "Error in installing SSL certificate.", new NoClassDefFoundError("sun/security/x509/X500Name"));
    assertTrue(written.toString(), written.toString().contains("java.lang.NoClassDefFoundError: sun/security/x509/X500Name"));
  }
}
