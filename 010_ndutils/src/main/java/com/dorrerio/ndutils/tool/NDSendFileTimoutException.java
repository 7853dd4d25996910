/*
 * Checked exception signalling that a file send stopped on timeout.
 */
package com.dorrerio.ndutils.tool;

class NDSendFileTimoutException extends Exception {
    public NDSendFileTimoutException(String msg) {
      super(msg);
   }
}
