/*
 * Keeps one method's monitoring record: its name, display name, local id, monitoring id, a flag
 * byte, an instrumentation level and the positions of the last two dots in the name.
 * keepMethodProperties or updateMethodProperties fills the record and returns the same object, so
 * calls can be chained. addFlag and clearFlag then set or clear bits in the flag and write trace
 * logs. The lookups keyed by name or id return the stored value only when the key matches, and
 * otherwise return 0, null or -1.
 */
package com.dorrerio.ndutils;

/*
 * Saves Properties of Methods.
 */
class MethodPropProperties
{
  String methodName;
  String displayName;
  int id;        ///ND local method id
  int monitoringId;    ///at the Collector-Side
  byte methodFlag;
  int fqcLength;
  int fqpLength;
  byte instrLevel;

  MethodPropProperties()
  {
    methodName = null;
    displayName = null;
    id = -1;
    monitoringId = -1;
    methodFlag = 0x00000000;
    fqcLength = 0; 
    fqpLength = 0;
    // The default level is METHODINSTRLEVELTHREE, the bit 0x10, until setInstrLevel replaces it.
    instrLevel = IConstants.METHODINSTRLEVELTHREE;
  }
  public MethodPropProperties keepMethodProperties(String fqm , String display, int methodID, int monitoingMethodID, byte Flag)
  {
    methodName = fqm;
    displayName = display;
    id = methodID;
    monitoringId = monitoingMethodID;
    methodFlag = Flag;
    // fqcLength is the index of the last '.', so for "a.b.C.run" it is 5 and clName is "a.b.C",
    // which makes fqpLength 3, the last '.' in that prefix; a name without '.' gives -1, and
    // substring(0, -1) throws StringIndexOutOfBoundsException.
    fqcLength = methodName.lastIndexOf('.');
    String clName = methodName.substring(0, fqcLength);
    fqpLength = clName.lastIndexOf('.');
    clName = null;
    return this;
  }
  public void addFlag(byte flag)
  {
    if(NDMethodMonitor.ndMethodMonTraceLevel > 1) 
      NDListener.logBCITrace(Server.TestRunIDValue , "", "", "Adding Method For Monitoring for :  " + methodName + " Before setting Flag Value : " + String.format("%04X",this.methodFlag));
    // OR keeps the bits already set: adding 0x02 to 0x01 gives 0x03; the trace lines around it are
    // written only when the trace level is above 1.
    methodFlag |= flag;
    if(NDMethodMonitor.ndMethodMonTraceLevel > 1) 
      NDListener.logBCITrace(Server.TestRunIDValue , "", "", "Adding Method For Monitoring for : " + methodName + " After setting Flag Value :" + String.format("%04X",this.methodFlag));
  }

  public void setMonitoringID(int monId)
  {
    monitoringId  = monId;
  }

  public void setDisplayName(String alias)
  {
    displayName = alias;
  }

  public byte getInstrLevel()
  {
    return instrLevel;
  }

  public void setInstrLevel(byte instrLevel)
  {
    this.instrLevel = instrLevel;
  }

  /**
   * Compares method names by content, so a string equal in content but held in a different object
   * returns the flag.
   */
  public byte getFlag(String fqm)
  {
    // A null stored name and a null argument also match through ==; any other mismatch returns 0,
    // the same result as a record whose flag has no bits set.
    if(methodName == fqm || (methodName != null && methodName.equals(fqm)))
      return methodFlag;
    else
      return 0;
  }

  public String getDisplayName(int methodid)
  {
    if(id == methodid)
      return displayName;
    else
      return null;
  }

  public int getMethodMonitioringID(int methodID)
  {
    if(id == methodID)
      return monitoringId;
    else
      return -1;
  }
  /**
   * Recomputes fqcLength and fqpLength from the new name. An fqm without '.' gives fqcLength -1
   * here without throwing.
   */
  public MethodPropProperties updateMethodProperties(String fqm , String display, int methodID, int monitoingMethodID, byte Flag)
  {
    methodName = fqm;
    displayName = display;
    id = methodID;
    monitoringId = monitoingMethodID;
    methodFlag = Flag;
    fqcLength = methodName.lastIndexOf('.');
    // Searching backward from fqcLength - 1 finds the dot before the class name, as in
    // keepMethodProperties: "a.b.C.run" gives 5 and 3; with no '.', lastIndexOf(..., -2) returns
    // -1 as well.
    fqpLength = methodName.lastIndexOf('.', fqcLength - 1);
    return this;
  }

  public int getMethodID()
  {
    return id;
  }

  public String logAllProperties()
  {
    return "Monitoring MethodID = " + monitoringId + "Method Flag = " + String.format("%04X",this.methodFlag) + "Method Name = " + methodName + "Alias Name = " + displayName + " classLength " + fqcLength + "instrlevel=" + instrLevel;
  }

  public void clearFlag(byte flag)
  {
    NDListener.logBCITrace(Server.TestRunIDValue , "", "", "Removing method from monitoring. Method Name = " +  methodName + "is removed for monitoring in this Test Run . So, Previous Flag : " + String.format("%04X",this.methodFlag));
    // Clears only the given bits: removing 0x01 from 0x03 leaves 0x02; unlike addFlag, both trace
    // lines are written whatever the trace level.
    methodFlag &= (~flag);
    NDListener.logBCITrace(Server.TestRunIDValue , "", "", "Removing method from monitoring. Method Name = " +  methodName + "is removed for monitoring in this Test Run . So, Setting Flag to " + String.format("%04X",this.methodFlag));
  }
}
//End Class MethodPropProperties
