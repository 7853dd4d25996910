/*
 * Holds one plugin's instrumentation settings: the jar name, the ByteBuddy transformers, and the
 * type matcher that picks which classes they apply to. It also holds the transformer installed
 * from those settings and an enabled flag. Only those last two can change after construction,
 * through their setters.
 */
package com.dorrerio.ndutils.plugins;

import dorrerio.shaded.net.bytebuddy.agent.builder.AgentBuilder;
import dorrerio.shaded.net.bytebuddy.agent.builder.ResettableClassFileTransformer;
import dorrerio.shaded.net.bytebuddy.description.type.TypeDescription;
import dorrerio.shaded.net.bytebuddy.matcher.ElementMatcher;

import java.util.Arrays;

public class NDPluginBean {
	private final String jarName;
	private final AgentBuilder.Transformer[] transformers;
	private final ElementMatcher<? super TypeDescription> typeMatcher;
	/**
	 * Despite its name, this holds a ResettableClassFileTransformer rather than an AgentBuilder;
	 * ByteBuddy can reset one to undo its instrumentation.
	 */
	private ResettableClassFileTransformer agentBuilder;

	private boolean isEnabled;

	public NDPluginBean(boolean isEnabled, String jarName, AgentBuilder.Transformer[] transformers, ElementMatcher<? super TypeDescription> typeMatcher, ResettableClassFileTransformer agentBuilder) {
		this.isEnabled = isEnabled;
		this.jarName = jarName;
		this.transformers = transformers;
		this.typeMatcher = typeMatcher;
		this.agentBuilder = agentBuilder;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean enabled) {
		isEnabled = enabled;
	}

	public String getJarName() {
		return jarName;
	}

	/**
	 * Returns the stored array itself, so changing its elements changes what this bean holds.
	 */
	public AgentBuilder.Transformer[] getTransformers() {
		return transformers;
	}

	public ResettableClassFileTransformer getAgentBuilder() {
		return agentBuilder;
	}

	public void setAgentBuilder(ResettableClassFileTransformer agentBuilder) {
		this.agentBuilder = agentBuilder;
	}

	public ElementMatcher<? super TypeDescription> getTypeMatcher(){
		return typeMatcher;
	}

	@Override
	public String toString(){
		// Arrays.toString lists each transformer and prints "null" when the array is null.
		return "NDPluginBean{" +
				"jarName='" + jarName + '\'' +
				", transformers=" + Arrays.toString(transformers) +
				", typeMatcher=" + typeMatcher +
				", agentBuilder=" + agentBuilder +
				", isEnabled=" + isEnabled +
				'}';
	}
}
