/*
 * Hooks this extension into the OpenTelemetry agent's SDK autoconfiguration, which finds it
 * through the AutoService-generated service entry. When customize runs, configure first switches
 * NDSys into agent mode and gives it the agent's Instrumentation. It then builds an agent argument
 * string from system properties and boots NDMain with both. Only after that is the tracer provider
 * customizer registered, which installs NDSampler and NDSpanProcessor on the SDK tracer provider.
 */
package com.dorrerio.ndotel;

import com.dorrerio.ndmain.NDMain;
import com.dorrerio.ndutils.NDSys;
import com.google.auto.service.AutoService;

import io.opentelemetry.javaagent.bootstrap.InstrumentationHolder;
import io.opentelemetry.sdk.autoconfigure.spi.AutoConfigurationCustomizer;
import io.opentelemetry.sdk.autoconfigure.spi.AutoConfigurationCustomizerProvider;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.trace.SdkTracerProviderBuilder;

import java.lang.instrument.Instrumentation;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

@AutoService(AutoConfigurationCustomizerProvider.class)
public class NDAutoConfigurationCustomizerProvider implements AutoConfigurationCustomizerProvider {
 
  @Override
  public void customize(AutoConfigurationCustomizer autoConfiguration) {
	  
	  configure();
	  autoConfiguration.addTracerProviderCustomizer(this::configureSdkTracerProvider);
  }

  private void configure() {
	  
	  NDSys.setEnableOtelAgentMode(true);
	  Instrumentation instr = InstrumentationHolder.getInstrumentation();
	  NDSys.instrumentation = instr;
	  StringBuilder agentArgsBuilder = new StringBuilder();
	  // The argument string always starts with "=time", and each matching property then adds
	  // ",name=value".
	  agentArgsBuilder.append("=time");
	  
	  // Forward every "cav."-prefixed system property as an agent argument (prefix stripped)
	  Properties props = System.getProperties();
	  // Example: -Dcav.tier=T1 appends ",tier=T1", giving "=time,tier=T1"; the order of the added
	  // pairs follows System.getProperties iteration, which is not sorted.
	  for (Map.Entry<Object, Object> entry : props.entrySet()) 
	    {
	        String key = entry.getKey().toString();
	        if (key.startsWith("cav.")) 
	        {
	        	String value = entry.getValue().toString();
	            agentArgsBuilder.append(",").append(key.substring(4)).append("=").append(value);
	        }
	    }
	  
	  String agentArgs = agentArgsBuilder.toString();
	   // The "," is replaced before concatenation, so the format ends "agentArgs=%s", with %s
	   // wrapped in ANSI bold cyan escape codes.
	   System.out.println(
	                String.format("NDAutoConfigurationCustomizerProvider.java | configure | agentArgs"
	                		+ ",".replace(",", "=\033[1;96m %s \033[0m"),
	                		agentArgs));
	  // The bootstrap runs synchronously inside customize, before the tracer provider customizer
	  // is even registered.
	  NDMain.bootstrapWithOtelAgent(agentArgs, instr);
	  
  }

  private SdkTracerProviderBuilder configureSdkTracerProvider(SdkTracerProviderBuilder tracerProvider, ConfigProperties config) {

	  // Each tracer provider gets a new NDSampler and a new NDSpanProcessor, and config is not
	  // consulted.
	  return tracerProvider.setSampler(new NDSampler())
			   .addSpanProcessor(new NDSpanProcessor());
  }

  @SuppressWarnings("unused")
  private Map<String, String> getDefaultProperties() {
    return new HashMap<>();
  }
}
