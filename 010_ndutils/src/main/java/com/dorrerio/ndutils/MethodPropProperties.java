package com.dorrerio.ndutils;

/*
 * This will be used to keep Method Name and displayName 
 *
 */
class MethodPropProperties {

    String methodName = null;
    String displayName = null;
    int id = -1;
    int monitoringId = -1;
    byte methodFlag = 0; // A Byte value(8 bits) to hold different flags
    //These values will store the length of class name and package name.
    int fqcLength = 0;
    int fqpLength = 0;

    /**
     * fqm must contain at least one '.'. Otherwise lastIndexOf returns -1 and substring(0, -1)
     * throws. fqcLength is the index of the last dot, not a true length; for "a.b.C.m" it is 5 and
     * fqpLength is 3.
     */
    public MethodPropProperties keepMethodProperties(String fqm, String display , int methodID,
    						int monitoingMethodID, byte Flag){

        methodName = fqm;
        displayName = display;
        id = methodID;
        monitoringId = monitoingMethodID;
        methodFlag = Flag;
        fqcLength = methodName.lastIndexOf('.');
        String clName = methodName.substring(0, fqcLength);
        fqpLength = clName.lastIndexOf('.');
        clName = null;

        return this;
    }

    /**
     * Trace logging happens only above level 1, whereas clearFlag always logs.
     */
    public void addFlag(byte flag){
      if(NDMethodMonitor.ndMethodMonTraceLevel > 1)
      	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Adding Method For Monitoring for :  " + methodName + " Before setting Flag Value : " + String.format("%04X",methodFlag));
    	methodFlag = (byte)(methodFlag | flag);
	if(NDMethodMonitor.ndMethodMonTraceLevel > 1)
	      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Adding Method For Monitoring for : " + methodName + " After setting Flag Value :" + String.format("%04X",methodFlag));
    }

    //Logic to set  Monitoring Method ID
    public void setMonitoringID(int monId){
        monitoringId = monId;
    }

    //Logic to set  Alias Name
    public void setDisplayName(String alias){
        displayName = alias;
    }

    public byte getFlag(String fqm){
        // Method names are compared by content.
        if(methodName == fqm || (methodName != null && methodName.equals(fqm)))
            return methodFlag;
        else
            return 0;
    }

    //Returns Alias Name if the given method ID matches, otherwise null
    public String getDisplayName(int methodid){
        if(id == methodid)
            return displayName;
        else
            return null;
    }

    /**
     * Returns -1 when the ID does not match, the same as an unset monitoring ID.
     */
    public int getMethodMonitioringID(int methodID){
        if(id == methodID)
            return monitoringId;
        else
            return -1;
    }

    /**
     * Like keepMethodProperties, this recomputes fqpLength from the new name. A name with no dot
     * sets fqcLength to -1.
     */
    public MethodPropProperties updateMethodProperties(String fqm, String display , int methodID,
    						   int monitoingMethodID, byte Flag){
        methodName = fqm;
        displayName = display;
        id = methodID;
        monitoringId = monitoingMethodID;
        methodFlag = Flag;
        fqcLength = methodName.lastIndexOf('.');
        fqpLength = methodName.lastIndexOf('.', fqcLength - 1);

        return this;
    }

    //Returns the method ID
    public int getMethodID(){
        return id;
    }

    //Returns all properties of this method as a string for logging
    public String logAllProperties(){
      return "Monitoring MethodID = "+ monitoringId + "Method Flag = "+ String.format("%04X",methodFlag) + "Method Name = "+ methodName +  "Alias Name = "+ displayName + " classLength "+ fqcLength  ;
    }

    public void clearFlag(byte flag){
	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing method from monitoring. Method Name = " + methodName + "is removed for monitoring in this Test Run . So, Previous Flag : " + String.format("%04X",methodFlag) );
    	methodFlag = (byte) (methodFlag & (~flag));
	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing method from monitoring. Method Name = " + methodName + "is removed for monitoring in this Test Run . So, Setting Flag to " + String.format("%04X",methodFlag));
    }
}
