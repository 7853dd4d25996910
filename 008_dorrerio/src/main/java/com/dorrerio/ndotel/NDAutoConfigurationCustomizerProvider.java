/*
 * Hooks into OpenTelemetry SDK autoconfiguration, registered as a service provider through
 * @AutoService. When customize runs, it first bootstraps NDMain with an argument string built from
 * the "cav." system properties and with the agent's Instrumentation. It then registers a
 * tracer-provider customizer that installs NDSampler, NDIdGenerator and NDSpanProcessor. Because
 * configure is called before the customizer is added, the bootstrap finishes before any tracer
 * provider is built.
 */
package com.dorrerio.ndotel;

import com.dorrerio.ndmain.NDMain;
import com.google.auto.service.AutoService;

import io.opentelemetry.javaagent.bootstrap.InstrumentationHolder;
import io.opentelemetry.sdk.autoconfigure.spi.AutoConfigurationCustomizer;
import io.opentelemetry.sdk.autoconfigure.spi.AutoConfigurationCustomizerProvider;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.trace.SdkTracerProviderBuilder;

import java.lang.instrument.Instrumentation;
import java.util.HashMap;
import java.util.Map;

@AutoService(AutoConfigurationCustomizerProvider.class)
public class NDAutoConfigurationCustomizerProvider implements AutoConfigurationCustomizerProvider {

  @Override
  public void customize(AutoConfigurationCustomizer autoConfiguration) {
	  configure();
      autoConfiguration
        .addTracerProviderCustomizer(this::configureSdkTracerProvider);
  }
  
  private void configure() {
	  Instrumentation instr = InstrumentationHolder.getInstrumentation();
	  
	  // Build agent arguments from all "cav." system properties
	  StringBuilder agentArgsBuilder = new StringBuilder();
		// Arguments always start with "=time", and each cav.x=y property then adds ",x=y", so
		// cav.tier=A yields "=time,tier=A"; the pairs follow the properties' iteration order, not
		// a sorted one.
		agentArgsBuilder.append("=time");
		
		for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
			String key = entry.getKey().toString();
			if (key.startsWith("cav.")) {        
				String value = entry.getValue().toString();
				agentArgsBuilder.append(",").append(key.substring(4)).append("=").append(value);
			}
		}
		
		String agentArgs = agentArgsBuilder.toString();
		// The one comma added by concat is replaced by "=" plus a bold cyan ANSI-coloured %s,
		// which leaves exactly one format slot for the arguments.
		String logMsg = "NDAutoConfigurationCustomizerProvider.java | configure | agentArgs".concat(",").replace(",", "=\033[1;96m %s \033[0m");
		System.out.println(String.format(logMsg, agentArgs));
	  
	  NDMain.bootstrapWithOtelAgent(agentArgs, instr);
  }

  private Map<String, String> getDefaultProperties() {
	   return new HashMap<>();
	    
  }

  /**
   * Every tracer provider built by autoconfigure gets NDSampler, NDIdGenerator and NDSpanProcessor in addition to
   * whatever the builder already holds.
   */
  private SdkTracerProviderBuilder configureSdkTracerProvider(SdkTracerProviderBuilder tracerProvider, ConfigProperties config) {
    
    // setSampler and setIdGenerator replace any sampler or ID generator already on the builder,
    // while addSpanProcessor appends to the processors already registered.
    return tracerProvider
        // SPAN SAMPLING
        .setSampler(new NDSampler())
        // SPAN IDS
        .setIdGenerator(new NDIdGenerator())
        // SPAN PROCESSING
        .addSpanProcessor(new NDSpanProcessor());

  }

}
