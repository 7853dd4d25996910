package com.dorrerio.ndutils.nativeagent;

import static org.junit.Assert.*;

import org.junit.Test;

public class NativeAgentSettingsTest {

  /** Without the JNI library the session stops at the native call and leaves no session running. */
  @Test
  public void mutexProfilingRequestReachesNativeCallAndIsReleasedWithoutLibrary() {
    NDNativeAgentProfiling.isMutexLockSessionInProgress = true; // as the collector request handler sets it
    NDNativeAgentProfiling.config = "{\"id\":3,\"name\":\"m\",\"duration\":10,\"maxlockcount\":4,\"maxthreadcount\":10,"
        + "\"maxstacktracecount\":25,\"durTopMutexlocksFind\":20}";
    NDNativeAgentProfiling.startMutexProfiler();
    assertFalse(NDNativeAgentProfiling.isMutexLockSessionInProgress);
    assertNull(NDNativeAgentProfiling.configuration);
    assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Summary Session")));
    try {
      NDNativeAgentProfiling.startMutexLockSummarySession(3);
      fail("no JNI library on this host");
    } catch (UnsatisfiedLinkError expected) {
    }
  }
}
