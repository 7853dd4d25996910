package com.dorrerio.ndutils.ndlog.rollover;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * Decides when a log file is rolled over and is set up from configuration properties before use.
 */
public interface RolloverStrategy 
{


    /**
     * Determines if a rollover is to occur.
     * @param dateTime The current time.
     * @param size The current size.
     * @return true if rollover is to be performed.
     */
    boolean rolloverNow(Date dateTime, long size);


    /**
     * Initialization of the RolloverStrategy.
     * @param properties configuration properties.
     */
     void configure(Map properties) throws IOException;

   
}
