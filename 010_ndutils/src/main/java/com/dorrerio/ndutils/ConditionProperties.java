package com.dorrerio.ndutils;

/*
 * This will be used to keep Condition Properties 
 *
 */
class ConditionProperties
{
    String conditionName = null;
    String condnDisplayName = null;
    int conditionID = -1;
    // A Byte value(8 bits) to hold different flags
    byte conditionFlag = 0;
    NDConditionEvalModel evalModelObj = null;
    byte fpDumpMode = 0;

    public byte getFpAndMetadataDumpMode() {
      return this.fpDumpMode;
    }

    public void setFpAndMetadataDumpMode(byte fpAndMetadataDumpMode) {
      this.fpDumpMode = fpAndMetadataDumpMode;
    }

    /**
     * Fills every field in place and returns this same instance, so calls can be chained; nothing
     * is copied. dumpMode is a boxed Byte that is unboxed into fpDumpMode, so a null here throws
     * NullPointerException after the earlier fields are already set.
     */
    public ConditionProperties keepCondnProperties(String condnStr, String display , int condID,
                                                byte Flag , NDConditionEvalModel evalObj, Byte dumpMode){

        conditionName = condnStr;
        condnDisplayName = display;
        conditionID = condID;
        conditionFlag = Flag;
        evalModelObj = evalObj;
        fpDumpMode = dumpMode;

        return this;
    }

    /* this method is to add flag with existing flag.
      * The given flag bits are ORed into the current condition flag.
      */
    public void addFlag(byte flag){
	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Adding Method For Monitoring for :  " + conditionName + " Before setting Flag Value : " + String.format("%04X",conditionFlag));
    	// Only sets bits and never clears them, so adding the same flag twice leaves the value
    	// unchanged. The int result of the OR is narrowed back to the byte.
    	conditionFlag = (byte)(conditionFlag | flag);
	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Adding Method For Monitoring for : " + conditionName + " After setting Flag Value :" + String.format("%04X",conditionFlag));
    }

    //Logic to set Condition ID
    public void setConditionID(int cID){
        conditionID = cID;
    }

    //Logic to set  Alias Name
    public void setDisplayName(String alias){
        condnDisplayName = alias;
    }

    public byte getFlag(){
        return conditionFlag;
    }

    //Returns Alias Name if the given condition ID matches, otherwise null
    public String getDisplayName(int cID){
        if(conditionID == cID)
            return condnDisplayName;
        else
            return null;
    }

    /**
     * Returns the condition ID itself on a match and -1 otherwise, so -1 doubles as "not this
     * condition" and as the unset default.
     */
    public int getMethodMonitioringID(int cID){
        if(conditionID == cID)
            return conditionID;
        else
            return -1;
    }

    /**
     * Same as keepCondnProperties, but evalModelObj is left untouched. A null dumpMode still
     * throws during unboxing, after the other fields are overwritten.
     */
    public ConditionProperties updateCondnProperties(String condStr, String display , int condID,
                                                byte Flag , Byte dumpMode){
        conditionName = condStr;
        condnDisplayName = display;
        conditionID = condID;
        conditionFlag = Flag;
        fpDumpMode = dumpMode;
        return this;
    }

    //Returns the condition ID
    public int getCondnID(){
        return conditionID;
    }

    //Returns all properties of this condition as a string for logging
    public String logAllProperties(){
        // %04X on a byte prints its two's-complement bits, so flag 0x80 is printed as "0080", not
        // "FF80".
        return "Monitoring HttpCondition ID = " + conditionID + " condition Flag = " + String.format("%04X",conditionFlag) + " Condition Name = " + conditionName + " Display Name = " + condnDisplayName + " condition fp dumpMode : " + fpDumpMode;
    }

    public void clearFlag(byte flag){
	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing Condition from monitoring. Condition Name = " + conditionName + " is removed for monitoring in this Test Run . So, Previous Flag : " + String.format("%04X",conditionFlag) );
    	// ~flag is computed as an int, so only the low eight bits matter once the result is cast
    	// back to a byte. Clearing 0x02 from 0x07 gives 0x05.
    	conditionFlag = (byte) (conditionFlag & (~flag));
	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing Condition from monitoring. Condition Name = " + conditionName + " is removed for monitoring in this Test Run . So, Setting Flag to " + String.format("%04X",conditionFlag));
    }
    
    public NDConditionEvalModel getEvalModelObj() {
      return evalModelObj;
    }
  
    public void setEvalModelObj(NDConditionEvalModel evalModelObj) {
      this.evalModelObj = evalModelObj;
    }

}
