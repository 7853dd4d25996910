/*
 * Pairs one BT's threshold object with its own counter set, created in the constructor, so the
 * aggregated figures travel with the BT they belong to.
 */
package com.dorrerio.ndutils.bt;

public class NDBTMonitorAggData
{
  NDBTConfigModel.BTThreashold btThresoldObj;
  NDBTMonitorDataCounters aggDataObject;

  public NDBTConfigModel.BTThreashold getBtThresoldObj()
  {
    return btThresoldObj;
  }


  public void setBtThresoldObj(NDBTConfigModel.BTThreashold btThresoldObj)
  {
    this.btThresoldObj = btThresoldObj;
  }

  public NDBTMonitorAggData(NDBTConfigModel.BTThreashold obj)
  {
    btThresoldObj = obj;
    init();
  }

  private void init()
  {
    aggDataObject = new NDBTMonitorDataCounters();
  }

  /**
   * Delegates to the threshold object, which must be non-null.
   */
  public String getBtName()
  {
    return btThresoldObj.getBtName();
  }

  public NDBTMonitorDataCounters getAggDataObject()
  {
    return aggDataObject;
  }

  public void setAggDataObject(NDBTMonitorDataCounters aggDataObject)
  {
    this.aggDataObject = aggDataObject;
  }
  
}
