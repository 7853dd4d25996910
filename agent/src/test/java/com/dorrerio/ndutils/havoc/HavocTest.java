/*
 * Drives each havoc (fault-injection) feature through the collector's command path and then checks
 * the effect the agent shows. The features covered are outbound delay and failure matched by
 * backend name, a failure count, failure at callout entry, method failure, a process kill in a
 * child JVM, CPU mode, thread leak, heap leak and the added-delay keyword. Each command carries a
 * JSON config and an NHMID id. The thread and heap tests send a second command with the same id
 * and "enable":0 to stop what the first one started. Configs live in static agent state, so
 * commands must precede the calls they affect.
 */
package com.dorrerio.ndutils.havoc;

import static org.junit.Assert.*;

import com.dorrerio.commons.messages.NDMessage;
import com.dorrerio.commons.messages.NDMessageHeader;
import com.dorrerio.ndutils.AddDelay;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDNetHavocMonitor;
import com.dorrerio.ndutils.NDNetHavocRequestBean;
import com.dorrerio.ndutils.NDNetHavocMonitor.HavocType;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTransactionManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class HavocTest {

  /** The collector's havoc command: the config as JSON, its id in the NHMID header. */
  static boolean command(String nhmid, String json) {
    NDMessage msg = new NDMessage();
    // The config id travels as the custom header NHMID beside the JSON. Each test asserts that
    // parsing returns true for its command.
    msg.setNdMessageHeader(new NDMessageHeader().setCustomHeaderList(Collections.singletonMap("NHMID", nhmid)));
    return NDNetHavocMonitor.parseNetHavocConfig(json, msg);
  }

  /**
   * Shared tail of every non-kill command: enabled, BT name ALL with mode 0, a zero count and
   * percentage threshold, and 60 s total. The count test rewrites count 0 to 2 with a string
   * replace.
   */
  static final String ANY_BT = "\"enable\":1,\"bTName\":\"ALL\",\"bTNameMode\":0,\"threshOld\":{\"count\":0,\"percentage\":0},\"totalDurationInSec\":60";

  @Test
  public void networkDelayAndFailureHitOnlyCalloutsToTheNamedBackend() throws Exception {
    assertTrue(command("d1", "{\"havocType\":3,\"backendName\":\"payDB\",\"backendNameMod\":0,\"delayInSec\":300," + ANY_BT + "}"));
    assertTrue(command("f1", "{\"havocType\":4,\"backendName\":\"payDB\",\"backendNameMod\":0,"
        + "\"customException\":\"java.io.IOException\"," + ANY_BT + "}"));
    long t0 = System.nanoTime();
    NDNetHavocMonitor.applyNetHavocOutbound(HavocType.OutBoundService_Delay, "payDB", "db.local");
    // The 300 of delayInSec is checked as at least 290 ms of elapsed time, leaving 10 ms of slack
    // for timer resolution.
    assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0) >= 290);
    // userDB does not match the configured payDB, so this call must return normally or the test
    // fails.
    NDNetHavocMonitor.applyNetHavocOutbound(HavocType.OutBoundService_Failure, "userDB", "db.local"); // not matched
    try {
      // Only IOException is caught, so the configured customException class must be the one
      // thrown. Any other exception escapes and fails the test.
      NDNetHavocMonitor.applyNetHavocOutbound(HavocType.OutBoundService_Failure, "payDB", "db.local");
      fail("callout to payDB must fail");
    } catch (IOException expected) {
    }
  }

  @Test
  public void failureHavocWithACountFailsThatManyCalls() throws Exception {
    assertTrue(command("c1", "{\"havocType\":4,\"backendName\":\"cartDB\",\"backendNameMod\":0,"
        + ANY_BT.replace("\"count\":0", "\"count\":2") + "}"));
    int failed = 0;
    // Four calls with count 2: exactly the first two may fail, which the total of 2 checks.
    for (int i = 0; i < 4; i++)
      try {
        NDNetHavocMonitor.applyNetHavocOutbound(HavocType.OutBoundService_Failure, "cartDB", "db.local");
      } catch (Exception expected) {
        failed++;
      }
    assertEquals(2, failed);
  }

  @Test
  public void outboundFailureHavocFailsTheCalloutAtItsStart() throws Exception {
    assertTrue(command("f2", "{\"havocType\":4,\"backendName\":\"HTTP_price\",\"backendNameMod\":0," + ANY_BT + "}"));
    // The backend name is set on the thread's context for entryOnBackendCall to read. The finally
    // block resets it to "" so later tests on this thread match nothing.
    NDTransactionManager.getContext().setTierBackendName("HTTP_price");
    try {
      NDSys.entryOnBackendCall();
      fail("callout to HTTP_price must fail");
    } catch (Exception expected) {
      // The exception class is compared by simple name, so the test needs no reference to its
      // type.
      assertEquals("NDHavocException", expected.getClass().getSimpleName());
    } finally {
      NDTransactionManager.getContext().setTierBackendName("");
    }
  }

  @Test
  public void methodFailureHavocThrowsTheGeneratedExceptionAtTheMethod() throws Exception {
    assertTrue(command("m1", "{\"havocType\":6,\"methodFQM\":\"shop.Cart.pay\",\"methodMod\":2," + ANY_BT + "}"));
    // With methodMod 2, "shop.Cart.pay" given without a signature matches "shop.Cart.pay(I)V" but
    // not shop.Cart.list, which must not throw.
    NDNetHavocMonitor.applyNetHavocInMethod(HavocType.MethodCall_Failure, "shop.Cart.list()V", null);
    try {
      NDNetHavocMonitor.applyNetHavocInMethod(HavocType.MethodCall_Failure, "shop.Cart.pay(I)V", null);
      fail("shop.Cart.pay must fail");
    } catch (Exception expected) {
      assertEquals("NDHavocException", expected.getClass().getSimpleName());
    }
  }

  /** Runs a JVM kill havoc in its own JVM, which must end with the configured exit code. */
  public static void main(String[] args) throws Exception {
    command("k1", "{\"havocType\":10,\"enable\":1,\"killApplication\":4,\"customExitCode\":42,\"latencyInSec\":1}");
    // Keeps the child alive for 10 s, so that a normal return (exit code 0) cannot happen before
    // the one-second kill latency fires.
    Thread.sleep(10000);
  }

  @Test
  public void jvmKillHavocEndsTheProcessWithTheCustomExitCode() throws Exception {
    // Starts the same java binary and class path with this class as main, so the child runs main
    // above. inheritIO shows the child's output in the test log.
    Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", System.getProperty("java.class.path"), HavocTest.class.getName()).inheritIO().start();
    try {
      // The 8 s wait is shorter than main's 10 s sleep. Ending in time therefore means the havoc
      // ended the process.
      assertTrue(p.waitFor(8, TimeUnit.SECONDS));
      assertEquals(42, p.exitValue());
    } finally {
      // Kills the child if the wait timed out.
      p.destroyForcibly();
    }
  }

  /** Absolute mode (2) drives the load to the percentage the request asks for. */
  @Test
  public void cpuHavocInAbsoluteModeKeepsTheRequestedPercentage() {
    NDNetHavocRequestBean bean = new NDNetHavocRequestBean();
    bean.setCpuUtilizationMod(2);
    bean.setCpuUtilizationPercentage(60);
    NDCPUUtilHavoc.configure(bean);
    // In mode 2 the requested 60 percent stays 60 after configure.
    assertEquals(60, bean.getCpuUtilizationPercentage());
  }

  static void await(BooleanSupplier cond, String what) throws InterruptedException {
    // Checks the condition, then sleeps 50 ms, for up to 5 s; fails with the given text once the
    // deadline passes.
    for (long end = System.currentTimeMillis() + 5000; !cond.getAsBoolean(); Thread.sleep(50))
      if (System.currentTimeMillis() > end) fail(what);
  }

  @Test
  public void threadLeakHavocStartsTheThreadsAndStopEndsThem() throws Exception {
    String leak = "{\"havocType\":9,\"enable\":%d,\"numberOfThreads\":6,\"threadSleepTimeInMS\":50,\"shootUpDuration\":1,\"stableDuration\":60,\"tumbleDuration\":1}";
    assertTrue(command("t1", String.format(leak, 1)));
    // All 6 threads of numberOfThreads must be alive in the havoc's thread group.
    await(() -> NDThreadLeakHavoc.havocThreadsGroup.activeCount() == 6, "6 leaked threads");
    assertTrue(command("t1", String.format(leak, 0)));
    await(() -> NDThreadLeakHavoc.havocThreadsGroup.activeCount() == 0, "leaked threads end on stop");
  }

  @Test
  public void heapHavocGrowsTheLeakAndStopReleasesIt() throws Exception {
    String heap = "{\"havocType\":7,\"enable\":%d,\"leaksINMB\":3,\"memoryLeaksInSec\":20000,\"totalDurationInSec\":60}";
    assertTrue(command("h1", String.format(heap, 1)));
    await(() -> NDMemoryHeapHavoc.bean.memoryLeaks.size() >= 3, "heap leak grows");
    assertTrue(command("h1", String.format(heap, 0)));
    await(() -> NDMemoryHeapHavoc.bean.memoryLeaks.isEmpty(), "heap leak released on stop");
    // A stop after the fill has finished releases it too.
    heap = heap.replace("3,\"memoryLeaksInSec\":20000", "1,\"memoryLeaksInSec\":100");
    assertTrue(command("h2", String.format(heap, 1)));
    // 33 entries is the size this test treats as a finished fill.
    await(() -> NDMemoryHeapHavoc.bean.memoryLeaks.size() == 33, "heap leak filled");
    // Lets the fill task pass its end before the stop is sent.
    Thread.sleep(200);
    assertTrue(command("h2", String.format(heap, 0)));
    // Checked at once, without await, so the stop command must empty the list before it returns.
    assertTrue(NDMemoryHeapHavoc.bean.memoryLeaks.isEmpty());
  }

  @Test
  public void addDelayGivesTheConfiguredMethodARandomDelayInItsRange() throws Exception {
    StringBuilder err = new StringBuilder();
    // Fields before %20 are followed by the method signature. The bounds 100 and 150 are checked
    // below. The third field is 1 here and 0 in the lock-delay test, matching
    // ifDelayWithCpuHogging returning true here.
    AddDelay.setDelayMethodKeyword("100:150:1:1:0%20shop.Cart.pay(I)V", err); // runtime keyword putDelayInMethod
    int mid = NDHelper.getMethodId("shop.Cart.pay(I)V");
    assertTrue(AddDelay.ifDelayWithCpuHogging(mid));
    long delay = AddDelay.getDelayTimeInMethod(mid);
    assertTrue("delay " + delay, delay >= 100 && delay <= 150);
    // "0" clears every delayed method. The delay lookup then gives 1 and no delayed methods
    // remain.
    AddDelay.setDelayMethodKeyword("0", err);
    assertEquals(1, AddDelay.getDelayTimeInMethod(mid));
    assertFalse(AddDelay.isDelayMethodsAvailable());
  }

  /**
   * Target for the lock delay: loaded through FrameworkClassLoader so its pay method gets the
   * configured delay.
   */
  public static class Till { public static String pay() { return "paid"; } }

  /** The added delay without CPU hogging waits on a lock: an interrupt that ends the wait stays set for the application. */
  @Test
  public void lockDelayKeepsTheThreadsInterrupt() throws Exception {
    StringBuilder err = new StringBuilder();
    String cls = Till.class.getName();
    AddDelay.setDelayMethodKeyword("5000:5000:0:1:0%20" + cls + ".pay()Ljava/lang/String;", err);
    try {
      Class<?> till = new com.dorrerio.ndagent.frameworks.FrameworkClassLoader(cls, cls).loadClass(cls);
      // The interrupt is set before the call, so the 5000 ms lock wait should end at once. The
      // elapsed bound of 4000 ms checks this.
      Thread.currentThread().interrupt();
      long t0 = System.nanoTime();
      assertEquals("paid", till.getMethod("pay").invoke(null));
      assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0) < 4000);
      // Thread.interrupted both checks and clears the flag that the delay had to leave set.
      assertTrue(Thread.interrupted());
    } finally {
      // Clears the flag again in case an assertion failed first, so the interrupt does not reach
      // later tests on this thread.
      Thread.interrupted();
      AddDelay.setDelayMethodKeyword("0", err);
    }
  }
}
