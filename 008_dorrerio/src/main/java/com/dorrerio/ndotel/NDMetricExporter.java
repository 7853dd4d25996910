/*
 * Receives batches of metric data from the OpenTelemetry SDK and sends three duration histograms
 * into the monitoring counters. Server request durations are mapped through the BT rules to a
 * threshold object and recorded with NDBTMonitor. Client request durations and database operation
 * durations are turned into backend names and recorded with NDBackendMonitor. Every histogram
 * point is first normalised to milliseconds and then forwarded with its sum, count, min, max,
 * bucket boundaries and bucket counts. Delta temporality means each export carries only the values
 * of the latest interval. Failures are logged, the thread's BT object is cleared in finally, and
 * export reports success either way.
 */
package com.dorrerio.ndotel;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.bt.NDBTRuleExecutor;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.metrics.InstrumentType;
import io.opentelemetry.sdk.metrics.data.AggregationTemporality;
import io.opentelemetry.sdk.metrics.data.DoubleExemplarData;
import io.opentelemetry.sdk.metrics.data.ExemplarData;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.export.MetricExporter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class NDMetricExporter implements MetricExporter {
    @Override
    public CompletableResultCode export(Collection<MetricData> metrics) {
    	// Trace output is produced only when the BCI trace level is above 1, here and in every
    	// later trace call.
    	if (NDSys.getBCITrace() > 1) {
    		NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDMetricExporter | export | Invoking NDMetricExporter Exporting " + metrics.size() + " metrics.");
    	}

        // One try block covers the whole batch, so an exception from any point stops processing of
        // every remaining point and metric in this export.
        try {
			// Process each metric
			for (MetricData metric : metrics) {
				// Server request durations feed the BT counters
				if ("http.server.request.duration".equals(metric.getName())) {
					if (NDSys.getBCITrace() > 1) {
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDMetricExporter | export | Metric: " + metric.getName() + " | Type: "
								+ metric.getType() + " | Histogram Points: " + metric.getData().getPoints());
					}
					// Each point holds one attribute combination for the interval; the lambda runs
					// once per point.
					metric.getHistogramData().getPoints().forEach(point -> {
						double sum = point.getSum();
						long count = point.getCount();
						// A missing min or max becomes 0.0, and the unit conversion below keeps it
						// at 0.
						double min = point.hasMin() ? point.getMin() : 0.0;
						double max = point.hasMax() ? point.getMax() : 0.0;
						List<Double> boundaries = point.getBoundaries();
						List<Long> counts = point.getCounts();

						// Convert units if necessary
						String unit = metric.getUnit();
						// Durations are normalised to milliseconds; units other than "s" or "ns"
						// pass through unchanged. For example, a 0.25 s sum becomes 250 and a
						// 2,000,000 ns max becomes 2. A null unit would throw here and stop the
						// whole batch.
						switch (unit) {
							case "s":
								sum *= 1000;
								min *= 1000;
								max *= 1000;
								boundaries = boundaries.stream().map(b -> b * 1000).collect(Collectors.toList());
								break;
							case "ns":
								sum /= 1000000;
								min /= 1000000;
								max /= 1000000;
								boundaries = boundaries.stream().map(b -> b / 1000000).collect(Collectors.toList());
								break;
							default:
								break; // No conversion needed
						}

						// Initialize request variables
						String httpMethod = "";
						String originalURL = "";
						String parameters = "";
						// -1 marks an absent status code; here the code appears only in the trace
						// message.
						int httpStatusCode = -1;

						// Extract additional attributes
						Attributes attributes = point.getAttributes();
						for (Map.Entry<AttributeKey<?>, Object> attr : attributes.asMap().entrySet()) {
							String key = attr.getKey().getKey();
							String value = attr.getValue().toString();

							if ("http.request.method".equals(key)) {
								httpMethod = value;
							} else if ("http.route".equals(key)) {
								originalURL = value;
							} else if ("http.response.status_code".equals(key)) {
								// The attribute is stringified before parsing, so a long value 404
								// parses to 404, while a non-numeric value throws and ends the
								// batch through the outer catch.
								httpStatusCode = Integer.parseInt(value);
							}
						}

						NDBTConfigModel.BTThreashold btObj = null;
						// Apply BT rules and get BT object
						if (NDBTRuleExecutor.isPatternBasedNamingOn) {
							int id = NDBTRuleExecutor.getPatternBasedBTObj().getBTIDFromURL(originalURL, parameters, httpMethod);
							btObj = NDBTMonitor.getThresoldObjFromAggDataArray(id);

						} else {
							String BTHeader = NDSys.getBTHeader(httpMethod, parameters, originalURL);
							String bt = NDBTRuleExecutor.executeRulesAndReturnBTName(originalURL, parameters, httpMethod, BTHeader);
							btObj = NDBTManager.getIDObjectOfBT(bt);
						}
						if (btObj == null) {
							if (NDSys.getBCITrace() > 1) {
								NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDMetricExporter| export | getting btObj null hence returning. btObj : " + btObj);
							}
							// This return leaves only the lambda, so just this point is skipped
							// and the next point is still processed.
							return;
						}

						int btId = btObj.getBtId();
						byte category = 10; // fixed category value
						// The BT object stays on the thread's context until the finally block, and
						// each later point overwrites it.
						NDTransactionManager.getContext().setBTObj(btObj);
						NDBTMonitor.updateBTCounterAndDurationForOtelAgent(btId, sum, category, count, min, max, boundaries, counts);
						if (NDSys.getBCITrace() > 1) {
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDMetricExporter | export | sum: " + sum + " | count: " + count + " | min: " + min + " | max: " + max + " httpMethod: " + httpMethod
									+ " | url :" + originalURL + " | httpStatusCode :" + httpStatusCode + " | btId :" + btId + " | btName :" + btObj.getBtName() + "| getUnit : " + metric.getUnit());
						}

					});
				}
				// This check is not an else-if, but since the metric names differ, at most one of
				// the three branches matches a given metric.
				if ("http.client.request.duration".equals(metric.getName())) {
					// Process the histogram data
					metric.getHistogramData().getPoints().forEach(point -> {
						double sum = point.getSum();
						long count = point.getCount();
						double min = point.hasMin() ? point.getMin() : 0.0;
						double max = point.hasMax() ? point.getMax() : 0.0;
						List<Double> boundaries = point.getBoundaries();

						// Convert units if necessary
						String unit = metric.getUnit();
						switch (unit) {
							case "s":
								sum *= 1000;
								min *= 1000;
								max *= 1000;
								boundaries = boundaries.stream().map(b -> b * 1000).collect(Collectors.toList());
								break;
							case "ns":
								sum /= 1000000;
								min /= 1000000;
								max /= 1000000;
								boundaries = boundaries.stream().map(b -> b / 1000000).collect(Collectors.toList());
								break;
							default:
								break; // No conversion needed
						}

						// Bucket counts are not scaled; only the boundaries change unit, so each
						// count stays with its converted bucket.
						List<Long> counts = point.getCounts();

						String backendName = "";
						String urlFull = "";

						// Extract http.response.status_code from point attributes
						Long statusCodeLong = point.getAttributes().get(AttributeKey.longKey("http.response.status_code"));
						// The status code is read as a long attribute; when it is absent, -1 makes
						// the call count as a failure below.
						int statusCode = statusCodeLong != null ? statusCodeLong.intValue() : -1;

						// Parse through exemplars to extract url.full
						for (ExemplarData exemplar : point.getExemplars()) {
							// urlFull starts as "" and stays so if no exemplar is a
							// DoubleExemplarData; the first double exemplar whose filtered
							// attributes hold url.full wins, and if none do, urlFull ends as null,
							// which sends control to the host fallback.
							if (exemplar instanceof DoubleExemplarData) { // only double exemplars are handled
								DoubleExemplarData doubleExemplar = (DoubleExemplarData) exemplar;
								// Extract filtered attributes
								urlFull = doubleExemplar.getFilteredAttributes().get(AttributeKey.stringKey("url.full"));
								if (urlFull != null) {
									// Found the URL full attribute, break out of the loop
									break;
								}
							}
						}

						// Check if urlFull is present and not empty
						if (urlFull != null && !urlFull.trim().isEmpty()) {
							// Generate HTTP backend name
							backendName = NDBackendManager.generateHTTPBackendName(urlFull);

							// Check if the status code indicates a successful response
							if (statusCode >= 200 && statusCode < 300) {
								// Update monitoring data with success=true
								NDBackendMonitor.updateBackendMonitoringDataForOtel(backendName, sum, true, count, min, max, boundaries, counts);
							} else {
								// Update monitoring data with success=false
								NDBackendMonitor.updateBackendMonitoringDataForOtel(backendName, sum, false, count, min, max, boundaries, counts);
							}
						} else {
							// Fall back to host and port for the backend name
							String method = point.getAttributes().get(AttributeKey.stringKey("http.request.method"));
							// With urlFull null or blank, the name is built from server.address
							// and server.port instead.
							String host = point.getAttributes().get(AttributeKey.stringKey("server.address"));
							Long portLong = point.getAttributes().get(AttributeKey.longKey("server.port"));
							int port = portLong != null ? portLong.intValue() : -1; // Default to -1 if not found
							// Without server.address, no backend name can be built and the point
							// is dropped without any log.
							if (host != null) {
								backendName = NDBackendManager.generateHttpBackendName(urlFull, host, port);

								// Check if the status code indicates a successful response
								if (statusCode >= 200 && statusCode < 300) {
									// Update monitoring data with success=true
									NDBackendMonitor.updateBackendMonitoringDataForOtel(backendName, sum, true, count, min, max, boundaries, counts);
								} else {
									// Update monitoring data with success=false
									NDBackendMonitor.updateBackendMonitoringDataForOtel(backendName, sum, false, count, min, max, boundaries, counts);
								}
							}
						}
					});
				}

				// Database points are recorded only when db.system is present and names a system
				// listed below.
				if ("db.client.operation.duration".equals(metric.getName())) {
					// Process the histogram data
					metric.getHistogramData().getPoints().forEach(point -> {
						double sum = point.getSum();
						long count = point.getCount();
						double min = point.hasMin() ? point.getMin() : 0.0;
						double max = point.hasMax() ? point.getMax() : 0.0;
						List<Double> boundaries = point.getBoundaries();

						// Convert units if necessary
						String unit = metric.getUnit();
						switch (unit) {
							case "s":
								sum *= 1000;
								min *= 1000;
								max *= 1000;
								boundaries = boundaries.stream().map(b -> b * 1000).collect(Collectors.toList());
								break;
							case "ns":
								sum /= 1000000;
								min /= 1000000;
								max /= 1000000;
								boundaries = boundaries.stream().map(b -> b / 1000000).collect(Collectors.toList());
								break;
							default:
								break; // No conversion needed
						}

						// Extract counts
						List<Long> counts = point.getCounts();

						// Generate backend name based on the presence of db.system
						String backendName = "";
						// A point without db.system skips the whole block and records nothing.
						String dbSystem = point.getAttributes().get(AttributeKey.stringKey("db.system"));

						if (dbSystem != null) {
							// Case when db.system is present (Non-null)
							if ("mongodb".equalsIgnoreCase(dbSystem)) {
								String host = point.getAttributes().get(AttributeKey.stringKey("server.address"));
								String dbName = point.getAttributes().get(AttributeKey.stringKey("db.name"));
								String collection = point.getAttributes().get(AttributeKey.stringKey("db.mongodb.collection"));
								// MongoDB names use host, database name and collection, any of
								// which may be null if the attribute is absent.
								backendName = NDBackendManager.generateBackendNameForMongoDB(host, dbName, collection);
							} else if ("redis".equalsIgnoreCase(dbSystem)) {
								String host = point.getAttributes().get(AttributeKey.stringKey("server.address"));
								Long portLong = point.getAttributes().get(AttributeKey.longKey("server.port"));
								// Redis gets an int port, -1 when absent, while the SQL systems
								// below get the port as text, "" when absent; a port 6379 becomes
								// 6379 and "6379" respectively.
								int port = portLong != null ? portLong.intValue() : -1; // Default to -1 if not found
								backendName = NDBackendManager.generateRedisBackendName(host, port);
							} else if ("mysql".equalsIgnoreCase(dbSystem) || "oracle.db".equalsIgnoreCase(dbSystem) || "postgresql".equalsIgnoreCase(dbSystem) || "microsoft.sql_server".equalsIgnoreCase(dbSystem)) {
								String host = point.getAttributes().get(AttributeKey.stringKey("server.address"));
								Long portLong = point.getAttributes().get(AttributeKey.longKey("server.port"));
								String port = portLong != null ? String.valueOf(portLong) : "";
								backendName = NDBackendManager.generateNonPreparedBackendName(host, port);
							}

							// Update backend data if a name was generated
							if (!backendName.isEmpty()) {
								// Database operations are always recorded as successful, because
								// no status attribute is read for them.
								NDBackendMonitor.updateBackendMonitoringDataForOtel(backendName, sum, true, count, min, max, boundaries, counts);
							}
						}
					});
				}
			}

        }catch(Exception exp){
			// Errors are logged only when BCI error logging is enabled; otherwise they are dropped
			// without output.
			if(NDSys.getEnableBCIErrorlog() > 0){
				NDListener.logBCIError(Server.TestRunIDValue, "NDMetricExporter","export", " Getting Error when trying to updateBTCounterAndDurationForOtelAgent. | Exception : " , exp);
			}
		} finally {
			// Clear the BT object set on this thread
			NDTransactionManager.getContext().setBTObj(null);
        }

        // Success is returned even after a caught exception, so the SDK never sees a failed export
        // and never retries it.
        return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode shutdown() {
		// Shutdown only logs; the exporter holds no resources to release.
		if (NDSys.getBCITrace() > 1) {
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDMetricExporter | shutdown | DemoMetricExporter shutting down.");
		}
        return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode flush() {
        // Data is handed on during export itself, so there is nothing buffered to flush.
        return CompletableResultCode.ofSuccess();
    }

    @Override
    public AggregationTemporality getAggregationTemporality(InstrumentType instrumentType) {
        // DELTA makes the SDK send only the changes since the previous collection, so the monitor
        // update calls receive per-interval sums and counts rather than running totals.
        return AggregationTemporality.DELTA; // CUMULATIVE, DELTA or LOW_MEMORY
    }
}
