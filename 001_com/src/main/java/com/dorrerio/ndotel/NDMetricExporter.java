/*
 * Exports SDK metrics into the ND business transaction (BT) counters. On each export only the
 * histogram points of http.server.request.duration are used. For each point the method, route and
 * status attributes are read, and the route is mapped to a BT either by a pattern-based ID or by
 * the rule engine. The point's sum, count, min, max and buckets then go to NDBTMonitor while that
 * BT sits on the current transaction context. DELTA temporality means each call carries only the
 * measurements taken since the previous export.
 */
package com.dorrerio.ndotel;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.bt.NDBTRuleExecutor;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.metrics.InstrumentType;
import io.opentelemetry.sdk.metrics.data.AggregationTemporality;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.export.MetricExporter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class NDMetricExporter implements MetricExporter {

	@Override
	public CompletableResultCode export(Collection<MetricData> metrics) {

		if (NDSys.getBCITrace() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "",
					" NDMetricExporter | export | Invoking NDMetricExporter Exporting " + metrics.size() + " metrics.");

		try {
			for (MetricData metric : metrics) {

				// Every other metric name is skipped without logging.
				if ("http.server.request.duration".equals(metric.getName())) {

					if (NDSys.getBCITrace() > 1) {
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDMetricExporter | export | Metric: " + metric.getName() 
						+ " | Type: " + metric.getType() + " | Histogram Points: " + metric.getData().getPoints());
					}

					metric.getHistogramData().getPoints() .forEach(point -> {

						double sum = point.getSum();
						long count = point.getCount();
						// Min and max are optional on a histogram point, and an absent value
						// becomes 0.
						double min = point.hasMin() ? point.getMin() : 0;
						double max = point.hasMax() ? point.getMax() : 0;
						List<Double> boundaries = point.getBoundaries();
						List<Long> counts = point.getCounts();
						String httpMethod = "";
						String originalURL = "";
						// parameters is never filled in this method, so both BT lookups below
						// receive an empty string.
						String parameters = "";
						int httpStatusCode = -1;
						NDBTConfigModel.BTThreashold btObj = null;

						// Only these three attribute keys are read. Integer.parseInt throws on a
						// non-numeric status, which lands in the outer catch and stops the rest of
						// this export.
						for (Map.Entry<AttributeKey<?>, Object> attr : point.getAttributes().asMap().entrySet()) {

							String key = attr.getKey().getKey();
							String value = attr.getValue().toString();

							if ("http.request.method".equals(key)) {
								httpMethod = value;
							} else if ("http.route".equals(key)) {
								originalURL = value;
							} else if ("http.response.status_code".equals(key)) {
								httpStatusCode = Integer.parseInt(value);
							}
						}

						// Both branches end with a BTThreashold or null; the pattern branch first
						// maps the route to a numeric ID, and the rule branch first maps it to a
						// BT name.
						if (NDBTRuleExecutor.isPatternBasedNamingOn) {

							int id = NDBTRuleExecutor.getPatternBasedBTObj().getBTIDFromURL(originalURL, parameters, httpMethod);

							System.out.println("Resolved BT ID: " + id);
							btObj = NDBTMonitor.getThresoldObjFromAggDataArray(id);

						}else {
							String BTHeader = NDSys.getBTHeader(httpMethod, parameters, originalURL);
							String btNameByRule = NDBTRuleExecutor.executeRulesAndReturnBTName(originalURL, parameters, httpMethod, BTHeader);
							System.out.println("Resolved BT Name: " + btNameByRule);
							btObj = NDBTManager.getIDObjectOfBT(btNameByRule);

						}
						
						if (btObj == null) {
			                if (NDSys.getBCITrace() > 1)
			                    NDListener.logBCITrace(Server.TestRunIDValue, "", "",
			                            " NDMetricExporter| export | getting btObj null hence returning." + " btObj : " + btObj);
			                // This return leaves only the lambda, so it skips just this point, and
			                // later points and metrics are still processed.
			                return;
			            }
						
						int btId = btObj.getBtId();
						byte category = NDBTManager.CATEGORY_TRANSACTION_NORMAL;
						
						// The BT is placed on the transaction context before the update call and
						// cleared in finally once the whole loop has ended.
						NDTransactionManager.getContext().setBTObj(btObj);
						NDBTMonitor.updateBTCounterAndDurationForOtelAgent(btId, sum, category, count, min, max, boundaries, counts);

						if (NDSys.getBCITrace() > 1)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "",
									" NDMetricExporter | export | sum: " + sum + " | count: " + count + " | min: "
											+ min + " | max: " + max 
											+ " httpMethod: " + httpMethod + " | url :" + originalURL 
											+ " | httpStatusCode :" + httpStatusCode 
											+ " | btId :" + btId + " | btName :" + btObj.getBtName());
					});
				}
			}
		} catch (Exception e) {
			// One exception aborts all remaining points and metrics, yet the method still returns
			// success below.
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDMetricExporter", "export",
						" Getting Error when trying to updateBTCounterAndDurationForOtelAgent. | Exception : ", e);
		} finally {

			NDTransactionManager.getContext().setBTObj(null);
		}

		return CompletableResultCode.ofSuccess();
	}

	@Override
	public CompletableResultCode flush() {
		
		// Nothing is buffered here, so flush has no work to do.
		return CompletableResultCode.ofSuccess();
	}

	@Override
	public CompletableResultCode shutdown() {
		
		if (NDSys.getBCITrace() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "",
					" NDMetricExporter | shutdown | DemoMetricExporter shutting down.");
		return CompletableResultCode.ofSuccess();
	}

	@Override
	public AggregationTemporality getAggregationTemporality(InstrumentType instrumentType) {
		
		// DELTA is returned for every instrument type.
		return AggregationTemporality.DELTA;
	}

}
