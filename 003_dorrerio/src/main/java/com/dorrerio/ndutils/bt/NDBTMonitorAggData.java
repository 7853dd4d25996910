package com.dorrerio.ndutils.bt;

import com.dorrerio.ndutils.tag.NDTransactionTagsManager;

/**
 * Aggregate counters data of a BT, or of a tag when created without a BT.
 */
public class NDBTMonitorAggData
{
  /**
   * Null for tag counters built with the no-argument constructor, so getBtName and init must only
   * be used on BT instances.
   */
  NDBTConfigModel.BTThreashold btThresoldObj;
  NDBTMonitorDataCounters aggDataObject; // in case of tag there is no btThreashold object, only the counters are used.
  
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
    this.btThresoldObj = obj;
    init();
  }
  
  // constructor used for tag counters
  public NDBTMonitorAggData()
  {
    initForTag();
  }
  
  private void initForTag()
  {
    // create aggrigate counter object and store count there 
    aggDataObject = new NDBTMonitorDataCounters();
  }


  // Create Monitor Data object to store all the aggrigate counter
  private void init()
  {
    // The threshold object must already carry its BT id here; the -1 argument requests the
    // sequence id for the BT itself rather than for one of its tags.
    int btId = getBtThresoldObj().getBtId();
    
    int uniqueId = NDTransactionTagsManager.getPerBtTagSequenceId(btId, -1);
    
    // create aggrigate counter object and store count there 
    aggDataObject = new NDBTMonitorDataCounters();
    
    // store unique id of this object
    aggDataObject.setId(uniqueId);
  }
  
  // return BT name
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
