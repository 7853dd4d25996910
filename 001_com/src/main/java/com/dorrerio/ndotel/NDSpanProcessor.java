/*
 * Tags spans with ND data as they start and classifies inbound requests as they end. onStart
 * stamps every valid span with the test run, tier, server and instance names. For SERVER spans it
 * splits the URL, resolves a business transaction and stores its ID and name as cav.btID and
 * cav.btName. For CLIENT spans it derives a backend name from database or HTTP attributes and
 * stores it as cav.backendName. onEnd reads cav.btID and cav.btName back from SERVER spans, so it
 * depends on onStart having set them, and passes latency and status to
 * NDBTManager.findCategoryOfBT.
 */
package com.dorrerio.ndotel;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.bt.NDBTRuleExecutor;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.ReadWriteSpan;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SpanProcessor;

public class NDSpanProcessor implements SpanProcessor {

	/**
	 * context is not examined; a span passes only when both the span and its kind are non-null.
	 */
	public boolean validateSpan(Context context, ReadWriteSpan span) {

		return span != null && span.getKind() != null;

	}

	@Override
	public void onStart(Context parentContext, ReadWriteSpan span) {

		if (NDSys.getBCITrace() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDSpanProcessor | invoking NDSpanProcessor onStart().");

		if (validateSpan(parentContext, span) == false) {

			if (NDSys.getBCITrace() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "",
						" NDSpanProcessor | onStart | getting span null or span.getKind() null hence returning."
								+ " span : " + span);
			return;
		}

		try {

			// These four attributes are set before kind is checked, so client, internal and other
			// spans carry them too.
			String testRunId = Server.TestRunIDValue;
			String tierName = NDSettings.ndBCISettings.getTierName();
			String serverName = NDSettings.ndBCISettings.getAppServerName();
			String instanceName = NDSettings.ndBCISettings.getAppName();

			span.setAttribute("cav.testRunId", testRunId);
			span.setAttribute("cav.tierName", tierName);
			span.setAttribute("cav.serverName", serverName);
			span.setAttribute("cav.instanceName", instanceName);
			
		} catch (Exception e) {

			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSpanProcessor", "onStart",
						" Getting Error when trying to set custom Attributes. | Exception : ", e);
		}

		SpanKind kind = span.getKind();

		/******************* SERVER - Inbound Scenario ******************/
		try {

			if (kind == SpanKind.SERVER) {

				String httpMethod = span.getAttribute(AttributeKey.stringKey("http.request.method"));
				String fullUrl = span.getAttribute(AttributeKey.stringKey("url.path"));

				// url.full is the fallback when url.path is missing; if both are null, the trace
				// says "returning" but execution continues with an empty uri and empty parameters.
				if (fullUrl == null) {
					
					fullUrl = span.getAttribute(AttributeKey.stringKey("url.full"));
					
					if(fullUrl == null && NDSys.getBCITrace() > 1) 
						NDListener.logBCITrace(Server.TestRunIDValue, "", "",
								" NDSpanProcessor| onStart | getting fullUrl null hence returning."
										+ " fullUrl : " + fullUrl);
				}
				
				String uri = "", parameters = "";
				if (fullUrl != null && !fullUrl.isEmpty()) {
					
			            // Example: "/shop/cart?id=5" gives uri "/shop/cart" and parameters "id=5",
			            // while "/shop/cart" gives the same uri and empty parameters.
			            int index = fullUrl.indexOf("?"); 
			            // uri is the part before any "?"; parameters are filled only when the URL
			            // has a query.
			            if (index != -1) { 
			                uri = fullUrl.substring(0, index); 
			                parameters = fullUrl.substring(index + 1); 
			            } else {
			                uri = fullUrl;
			            }
				}
				
				if (NDSys.getBCITrace() > 1)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDSpanProcessor | onStart | httpMethod: " + httpMethod
							+ " parameters: " + parameters + " uri: " + uri);

				NDBTConfigModel.BTThreashold btObj = null;
				try {

					String originalURL = "";
					// With no URL, originalURL stays empty and both BT lookups run with "".
					if(fullUrl != null)
						originalURL = NDBackendManager.getOriginalURL(fullUrl);

					//In case agg mode
					if (NDBTRuleExecutor.isPatternBasedNamingOn) {

						// Pattern mode maps the URL, query and method to a numeric ID, then
						// fetches the threshold object stored for that ID.
						int id = NDBTRuleExecutor.getPatternBasedBTObj().getBTIDFromURL(originalURL, parameters,
								httpMethod);

						if (NDSys.getBCITrace() > 1)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDSpanProcessor | onStart | BT ID: " + id);

						btObj = NDBTMonitor.getThresoldObjFromAggDataArray(id);

					} else {

						//To execute the Rules logic on URL
						String BTHeader = NDSys.getBTHeader(httpMethod, parameters, uri);
						// The header is built from uri while the rules receive originalURL, and
						// the BT name the rules return is then resolved to its object.
						String btNameByRule = NDBTRuleExecutor.executeRulesAndReturnBTName(originalURL, parameters,
								httpMethod, BTHeader);
						btObj = NDBTManager.getIDObjectOfBT(btNameByRule);

					}

					if (btObj == null) {
			                if (NDSys.getBCITrace() > 1)
			                    NDListener.logBCITrace(Server.TestRunIDValue, "", "",
			                            " NDSpanProcessor| onStart | getting btObj null hence returning."
			                                    + " btObj : " + btObj);
			                // A span that leaves here has no cav.btID or cav.btName, so onEnd
			                // cannot classify it and only logs.
			                return;
			            }
					
					// Attach btID & btName as span attributes
					span.setAttribute("cav.btID", btObj.getBtId());
					span.setAttribute("cav.btName", btObj.getBtName());

				} catch (Exception e) {

					if (NDSys.getEnableBCIErrorlog() > 0) {
						NDListener.logBCIError(Server.TestRunIDValue, "NDSpanProcessor", "onStart",
								" getting Exception for btObj. ", e);
					}
				}

			}

		} catch (Exception e) {

			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSpanProcessor", "onStart",
						" getting Exception From NDSpanProcessor while handling kind type server. ", e);
		}

		/******************* CLIENT - Outbound Scenario ******************/
		try {
			if (kind == SpanKind.CLIENT) {

				String backendName = "";

				
				// Database attributes take precedence, and url.full matters only when db.system is
				// absent.
				String dbSystem = span.getAttribute(AttributeKey.stringKey("db.system"));
				String urlFull = span.getAttribute(AttributeKey.stringKey("url.full"));

				// A db.system other than mongodb, redis or mysql leaves backendName empty, and
				// that empty string is still written as cav.backendName.
				if (dbSystem != null) {

					if ("mongodb".equalsIgnoreCase(dbSystem)) {

						String host = span.getAttribute(AttributeKey.stringKey("server.address"));
						String dbName = span.getAttribute(AttributeKey.stringKey("db.name"));
						String collection = span.getAttribute(AttributeKey.stringKey("db.mongodb.collection"));

						backendName = NDBackendManager.generateBackendNameForMongoDB(host, dbName, collection);

					} else if ("redis".equalsIgnoreCase(dbSystem)) {

						// The Redis name is built from a fixed empty host and port -1, not from
						// span attributes.
						String host = "";
						int port = -1;

						backendName = NDBackendManager.generateRedisBackendName(host, port);

					} else if ("mysql".equalsIgnoreCase(dbSystem)) {

						String host = span.getAttribute(AttributeKey.stringKey("server.address"));
						Long portValue = span.getAttribute(AttributeKey.longKey("server.port"));
						// A missing port is passed on as null rather than as a string.
						String port = portValue != null ? String.valueOf(portValue) : null;

						backendName = NDBackendManager.generateNonPreparedBackendName(host, port);
					}

				} else {

					if (urlFull == null) {
						
						if (NDSys.getBCITrace() > 1)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "",
									" NDSpanProcessor | onStart | Unknown CLIENT transaction type");
						
						// A CLIENT span with neither a database system nor a full URL gets no
						// backend attribute.
						return;
						
					}else {
						
						backendName = NDBackendManager.generateHTTPBackendName(urlFull);
					}
				}

				span.setAttribute("cav.backendName", backendName);
			}

		} catch (Exception e) {

			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSpanProcessor", "onStart",
						" getting Exception From NDSpanProcessor while handling kind type client.", e);
		}

	}

	@Override
	public boolean isStartRequired() {
		// Returning true makes the SDK call onStart for each span.
		return true;
	}

	@Override
	public void onEnd(ReadableSpan span) {

		if (NDSys.getBCITrace() > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", " NDSpanProcessor | invoking NDSpanProcessor onEnd().");

		SpanKind kind = span.getKind();
		NDBTConfigModel.BTThreashold btObj = null;

		try {

			if (kind == SpanKind.SERVER) { // Inbound

				// Both long attributes are unboxed from Long, so if onStart did not set cav.btID
				// or the span has no status code, a NullPointerException is thrown and the catch
				// below only logs it.
				long btId = span.getAttribute(AttributeKey.longKey("cav.btID"));
				
				// Nanoseconds are turned into whole milliseconds with truncation: 2,700,000 ns
				// gives 2 ms.
				long duration = span.getLatencyNanos() / 1_000_000;
				long statusCode = span.getAttribute(AttributeKey.longKey("http.response.status_code"));
				String btName = span.getAttribute(AttributeKey.stringKey("cav.btName"));
				// The BT is looked up again by its name in the threshold config rather than taken
				// from the ID read above.
				btObj = NDBTConfigModel.getBTThresoldObjFromThresholdConfigModel(btName);

				if (btObj == null) {
					
					if (NDSys.getBCITrace() > 1)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "",
								" NDSpanProcessor| onEnd | getting btObj null hence returning.");
						return;
				}

				// Duration and status are narrowed to int before categorizing.
				NDBTManager.findCategoryOfBT(btObj, (int)duration, (int)statusCode);

			} 

		} catch (Exception e) {
			
			if (NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue, "NDSpanProcessor", "onEnd", " getting Exception From onEnd. ", e);	
		
		}

	}

	@Override
	public boolean isEndRequired() {
		// Returning true makes the SDK call onEnd for every ended span.
		return true;
	}

	@Override
	public CompletableResultCode shutdown() {
		// This processor holds no state, so shutdown and forceFlush both report success at once.
		return CompletableResultCode.ofSuccess();
	}

	@Override
	public CompletableResultCode forceFlush() {
		return CompletableResultCode.ofSuccess();
	}

}
