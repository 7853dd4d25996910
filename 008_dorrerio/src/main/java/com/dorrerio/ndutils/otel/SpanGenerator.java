/*
 * Builds one JSON span record from the current transaction context and hands it to a logger. The
 * record holds the transaction name, trace and span ids, start and end times with their duration,
 * status, tier, server and app settings, thread and URL. dumpLogs finds a logger by reflection on
 * first use, keeps it in static fields, and passes each message with its logger kind to
 * TracePointProcessor.generateLog. getStartTime and getCurrentTime store their values in shared
 * statics, so the span methods read both times and subtract them while holding the class lock. The
 * two span builders differ only in spankind.
 */
package com.dorrerio.ndutils.otel;

import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SpanGenerator {
    /**
     * Cached logger, null until a lookup succeeds; if none of the candidate classes loads, it
     * stays null and the lookup runs again on every dumpLogs call.
     */
    static volatile Object loggerObj = null;
    /**
     * Label paired with loggerObj, either "SLF4J" or "LOG4J", taken from the same index as the
     * class that loaded.
     */
    static String loggerTyp = null;

    /**
     * Shared by all threads; written by getStartTime and getCurrentTime and subtracted inside the
     * synchronized blocks of the span methods.
     */
    static long startTimeInMs;
    static long endTimeInMs;

    /**
     * Loads and initializes the class through the current thread's context class loader, then
     * calls its getLogger(String) with the name "span"; getDeclaredMethod finds only methods
     * declared on that class itself. Any of the listed failures returns null so the caller moves
     * on to the next candidate.
     */
    public static Object generateLoggerObject(String completeClassName) {
        try {
            Class c = Class.forName(completeClassName, true, Thread.currentThread().getContextClassLoader());
            Method method = c.getDeclaredMethod("getLogger", String.class);
            return method.invoke(null, "span");
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
            return null;
        }
    }

    private static String escapeJson(Object o) {
        String s = String.valueOf(o);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.toString();
    }

    public static void dumpLogs(String message) {
        // The two arrays are parallel and in priority order, and the first class that loads wins;
        // if only org.jboss.logging.Logger is present, index 1 matches and the type is "LOG4J".
        String completeClassName[] = { "org.slf4j.impl.Log4jLoggerFactory", "org.jboss.logging.Logger", "org.slf4j.LoggerFactory", "org.apache.log4j.Logger", "org.apache.logging.log4j.LogManager" };
        String loggerType[] = { "SLF4J", "LOG4J", "SLF4J", "LOG4J", "LOG4J" };

        if(loggerObj == null) {
        for (int i = 0; i < completeClassName.length; i++) {
            Object obj = generateLoggerObject(completeClassName[i]);
            if (obj != null) {
                loggerTyp = loggerType[i];
                loggerObj = obj;
            
                break;
            }
        }
    }
    // Runs even when no logger was found, in which case loggerObj and loggerTyp are both null.
    TracePointProcessor.generateLog(loggerObj, message,loggerTyp);
    }

    
    /*
     * Returns the flowpath start time, formatted in GMT, and records it in startTimeInMs.
     */
    public static String getStartTime() {
        // Adds Server.cavEpochDiffTime to the context's flowpath timestamp; Date treats the sum as
        // epoch milliseconds.
        long t = NDTransactionManager.getContext().getFlowPathTimeStampInMS() + Server.cavEpochDiffTime;
        Date currentTime = new Date(t);
        startTimeInMs = currentTime.getTime();
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // space is then replaced by T, giving yyyy-MM-ddTHH:mm:ss.SSS with no zone suffix.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(currentTime).replace(" ", "T");
    }

    /*
     * Returns the current time, formatted in GMT, and records it in endTimeInMs.
     */
    public static String getCurrentTime() {
        Date currentTime = new Date();
        endTimeInMs = currentTime.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(currentTime).replace(" ", "T");
    }

    public static void generateTransactionSpan() {
        StringBuilder span = new StringBuilder();

        span.append("{");
        // Only the name and the URL pass through escapeJson; ids, status, settings and thread name
        // are inserted as they are.
        span.append("\"name\":\"" + escapeJson(NDTransactionManager.getContext().getBTObj().getBtName()) + "\",");
        span.append("\"trace_id\":\"" + NDTransactionManager.getContext().getOtelTraceID() + "\",");
        span.append("\"span_id\":\"" + NDTransactionManager.getContext().getOtelSpanId() + "\",");
        span.append("\"parent_span_id\":\"" + NDTransactionManager.getContext().getOtelParentID() + "\",");
        // Both time calls write shared statics, so the lock stops another thread's span from
        // overwriting them before the subtraction; with a start of 1000 and an end of 1250,
        // duration is "250".
        synchronized (SpanGenerator.class) {
            span.append("\"start_time\":\"" + getStartTime() + "\",");
            span.append("\"end_time\":\"" + getCurrentTime() + "\",");
            span.append("\"duration\":\"" + (endTimeInMs - startTimeInMs) + "\",");
        }
        span.append("\"spankind\":\"SERVER\",");
        // The same status code fills both status and attributes.http.status_code.
        span.append("\"status\":\"" + NDTransactionManager.getContext().getStatusCode() + "\",");
        span.append("\"attributes\":{");
        span.append("\"net.peer.name\":\"" + NDSettings.ndBCISettings.getTierName() + "\",");
        span.append("\"net.host.name\":\"" + NDSettings.ndBCISettings.getAppServerName() + "\",");
        span.append("\"service.name\":\"" + NDSettings.ndBCISettings.getAppName() + "\",");
        span.append("\"thread.id\":\"" + Thread.currentThread().getId() + "\",");
        span.append("\"thread.name\":\"" + Thread.currentThread().getName() + "\",");
        span.append("\"http.status_code\":\"" + NDTransactionManager.getContext().getStatusCode() + "\",");
        span.append("\"http.url\":\"" + escapeJson(NDTransactionManager.getContext().getURL()) + "\"");
        // Closes the attributes object and then the outer span object.
        span.append("}}");
        dumpLogs(span.toString());
    }

    /**
     * Same record as generateTransactionSpan, except that spankind is INTERNAL instead of SERVER.
     */
    public static void generateTransactionSpanForThreadCallout() {
        StringBuilder span = new StringBuilder();
        span.append("{");
        span.append("\"name\":\"" + escapeJson(NDTransactionManager.getContext().getBTObj().getBtName()) + "\",");
        span.append("\"trace_id\":\"" + NDTransactionManager.getContext().getOtelTraceID() + "\",");
        span.append("\"span_id\":\"" + NDTransactionManager.getContext().getOtelSpanId() + "\",");
        span.append("\"parent_span_id\":\"" + NDTransactionManager.getContext().getOtelParentID() + "\",");
        synchronized (SpanGenerator.class) {
            span.append("\"start_time\":\"" + getStartTime() + "\",");
            span.append("\"end_time\":\"" + getCurrentTime() + "\",");
            span.append("\"duration\":\"" + (endTimeInMs - startTimeInMs) + "\",");
        }
        span.append("\"spankind\":\"INTERNAL\",");
        span.append("\"status\":\"" + NDTransactionManager.getContext().getStatusCode() + "\",");
        span.append("\"attributes\":{");
        span.append("\"net.peer.name\":\"" + NDSettings.ndBCISettings.getTierName() + "\",");
        span.append("\"net.host.name\":\"" + NDSettings.ndBCISettings.getAppServerName() + "\",");
        span.append("\"service.name\":\"" + NDSettings.ndBCISettings.getAppName() + "\",");
        span.append("\"thread.id\":\"" + Thread.currentThread().getId() + "\",");
        span.append("\"thread.name\":\"" + Thread.currentThread().getName() + "\",");
        span.append("\"http.status_code\":\"" + NDTransactionManager.getContext().getStatusCode() + "\",");
        span.append("\"http.url\":\"" + escapeJson(NDTransactionManager.getContext().getURL()) + "\"");
        span.append("}}");
        dumpLogs(span.toString());
    }

}
