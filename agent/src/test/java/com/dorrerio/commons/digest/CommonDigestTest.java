package com.dorrerio.commons.digest;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * Percentiles taken through CommonDigest, as the BT and backend monitors take them, with the
 * T-digest and with the C-digest.
 */
public class CommonDigestTest {

  private static final double[] QUANTILES = {0.5, 0.8, 0.9, 0.95, 0.99};

  /** Response-time-like values (ms), skewed: most small, a long tail. */
  private static double[] sample(long seed, int n) {
    Random r = new Random(seed);
    double[] v = new double[n];
    for (int i = 0; i < n; i++) v[i] = Math.exp(r.nextGaussian() * 1.2 + 5);
    return v;
  }

  private static double exact(double[] sorted, double q) {
    return sorted[(int) Math.ceil(q * sorted.length) - 1];
  }

  /** Half the values go to each of two digests, which are merged as the monitors merge them. */
  private static void assertPercentiles(int type) {
    double[] values = sample(7, 20000);
    CommonDigest digest = new CommonDigest(100, type, (byte) 1);
    CommonDigest other = new CommonDigest(100, type, (byte) 1);
    for (int i = 0; i < values.length; i++) (i % 2 == 0 ? digest : other).add(values[i]);
    digest.add(other);
    double[] sorted = values.clone();
    Arrays.sort(sorted);
    for (double q : QUANTILES) {
      double want = exact(sorted, q);
      assertEquals("type " + type + " q " + q, want, digest.quantile(q), want * 0.03);
    }
  }

  @Test
  public void tDigestPercentiles() {
    assertPercentiles(CommonDigest.DigestType.tDigest.getValue());
  }

  @Test
  public void cDigestPercentiles() {
    assertPercentiles(CommonDigest.DigestType.cDigest.getValue());
  }

  @Test
  public void cDigestSmallValuesAndExtremes() {
    CommonDigest digest = new CommonDigest(100, CommonDigest.DigestType.cDigest.getValue(), (byte) 1);
    for (int i = 0; i < 10; i++) digest.add(3);
    digest.add(0.25);
    digest.add(5e9);
    assertEquals(3.0, digest.quantile(0.5), 0.0);
    assertEquals(0.25, digest.quantile(0), 0.0);
    assertEquals(5e9, digest.quantile(1), 0.0);
  }

  /** The 96 record of a BT named in non-ASCII text keeps room for its trailing newline, as NDBTMonitor writes it. */
  @Test
  public void recordWithNonAsciiNameKeepsItsNewline() {
    CommonDigest digest = new CommonDigest(100, CommonDigest.DigestType.tDigest.getValue(), (byte) 1);
    digest.add(40);
    StringBuilder header = new StringBuilder("96,1|2:T>S>I>Caf\u00e9,1700000000,").append(digest.byteSize()).append('\n');
    java.nio.ByteBuffer bb = digest.asBytes(null, header);
    bb.put((byte) '\n');
    assertEquals(0, bb.remaining());
  }
}
