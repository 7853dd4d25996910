/*
 * Holds five identifier fields and one boolean flag as volatile fields with plain getters and
 * setters. Volatile makes each single write visible to later reads on other threads, but writes to
 * several fields are not atomic as a group. The strings start empty and the short starts at 0, so
 * a getter returns null only after a setter stores null.
 */
package com.dorrerio.ndutils;

public class NDNFContext {
  private volatile String FirstTierFPIDSys = "";
  private volatile String NdSid = "";
  private volatile String NVSid = "";
  private volatile short NVPid = 0;
  private volatile String trxId = "";

  private volatile boolean isNvTagInjectingEnable = false;

  public String getFirstTierFPIDSys() {
    return FirstTierFPIDSys;
  }

  public void setFirstTierFPIDSys(String firstTierFPIDSys) {
    FirstTierFPIDSys = firstTierFPIDSys;
  }

  public String getNdSid() {
    return NdSid;
  }

  public void setNdSid(String ndSid) {
    NdSid = ndSid;
  }

  public String getNVSid() {
    return NVSid;
  }

  public void setNVSid(String nVSid) {
    NVSid = nVSid;
  }

  public short getNVPid() {
    return NVPid;
  }

  public void setNVPid(short nVPid) {
    NVPid = nVPid;
  }

  public String getTrxId() {
    return trxId;
  }

  public void setTrxId(String trxId) {
    this.trxId = trxId;
  }

  public boolean isNvTagInjectingEnable() {
    return isNvTagInjectingEnable;
  }

  public void setNvTagInjectingEnable(boolean isNvTagInjectingEnable) {
    this.isNvTagInjectingEnable = isNvTagInjectingEnable;
  }
}
