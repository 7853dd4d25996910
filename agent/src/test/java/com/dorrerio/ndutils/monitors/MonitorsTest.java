package com.dorrerio.ndutils.monitors;

import static org.junit.Assert.*;

import com.dorrerio.commons.agent.api.Connection;
import com.dorrerio.ndutils.NDAutoSensorUsingStackTrace;
import com.dorrerio.ndutils.NDCServerConfig;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NIODataDispatcher;
import com.dorrerio.ndutils.NIOSettings;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.bt.NDBTMonitor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MonitorsTest {

  /** Runs one report step of the monitor thread and returns what it wrote on the monitor data connection. */
  static String report(String sendMethod) throws Exception {
    StringBuilder wire = new StringBuilder();
    Connection conn = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[]{Connection.class}, (p, m, a) -> {
      if (m.getName().equals("sendRequest") && a.length == 1 && a[0] instanceof ByteBuffer) {
        ByteBuffer bb = (ByteBuffer) a[0];
        byte[] b = new byte[bb.remaining()];
        bb.get(b);
        wire.append(new String(b, StandardCharsets.UTF_8));
        return b.length;
      }
      return m.getReturnType() == boolean.class ? true : null;
    });
    NDCServerConfig ndc = NDSettings.ndBCISettings.getNdcServers();
    if (ndc.getCurrentActiveServer() == null) {
      ndc.addNDCServers("127.0.0.1", "7892", true);
      ndc.currentActiveServer = ndc.getPrimaryNDCServer();
    }
    NIODataDispatcher nio = Server.getNioDispatcherObj();
    nio.init("127.0.0.1", 0, "", "test", new NIOSettings());
    set(NIODataDispatcher.class, nio, "connection", conn);
    nio.NIOState = NIODataDispatcher.NIO_STATE_ACTIVE;
    NDAutoSensorUsingStackTrace as = new NDAutoSensorUsingStackTrace();
    as.asSettings = NDSettings.ndASSettings;
    set(NDAutoSensorUsingStackTrace.class, as, "nioDataDispatcher", nio);
    NDSettings.monitorDataDumpMode = 1;
    Method m = NDAutoSensorUsingStackTrace.class.getDeclaredMethod(sendMethod);
    m.setAccessible(true);
    m.invoke(as);
    return wire.toString();
  }

  static void set(Class<?> c, Object o, String name, Object v) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    f.set(o, v);
  }

  @Test
  public void btMonitorReportsTransactionsEndedInTheInterval() throws Exception {
    NDBTMonitor.setBTMonitorOn(true);
    NDBTConfigModel.BTThreashold bt = NDBTManager.getIDObjectOfBT("Checkout");
    NDTransactionManager.getContext().setBTObj(bt);
    NDBTMonitor.updateCounterAndDurationForBT(bt.getBtId(), 40, (byte) 10, 0, 0, 0, 0); // normal
    NDBTMonitor.updateCounterAndDurationForBT(bt.getBtId(), 60, (byte) 11, 0, 0, 0, 0); // slow
    String out = report("sendBTMonitoringReport");
    // avg tps, min/max tps, total, avg/min/max response time, count
    assertTrue(out, out.contains("Checkout||0.2 2 2 2 50.0 40.0 60 2 "));
    assertTrue(out, out.contains("AllTransactions||0.2 2 2 2 50.0 40.0 60 2 "));
  }
}
