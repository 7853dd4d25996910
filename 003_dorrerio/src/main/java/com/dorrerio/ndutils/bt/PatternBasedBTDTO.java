package com.dorrerio.ndutils.bt;

import java.util.ArrayList;

/**
 * Settings read from a pattern based BT rule file: how many leading URL characters the state
 * machine skips, its initial number of states and the BT definitions.
 */
public class PatternBasedBTDTO {
  private int noOfskipChar = 0;
  /**
   * 128 initial states when the file has no "5|" line, the same as for an unreadable value. The
   * table grows later if needed.
   */
  private int maxState = 128;
  private ArrayList<PatternBasedBTDefinition> patternBasedBTDefinitionList = new ArrayList<PatternBasedBTDefinition>();

  public int getNoOfskipChar() {
    return noOfskipChar;
  }

  public void setNoOfskipChar(int noOfskipChar) {
    this.noOfskipChar = noOfskipChar;
  }

  public int getMaxState() {
    return maxState;
  }

  public void setMaxState(int maxState) {
    this.maxState = maxState;
  }

  public ArrayList<PatternBasedBTDefinition> getpatternBasedBTDefinitionList() {
    return patternBasedBTDefinitionList;
  }

  public void setPatternBasedBTDefinitionList(ArrayList<PatternBasedBTDefinition> patternBasedBTDefinitionList) {
    this.patternBasedBTDefinitionList = patternBasedBTDefinitionList;
  }
}
