/*
 * Loads instrumentation plugins from jar files in the plugins folder under the ND home and
 * installs them as ByteBuddy class file transformers on NDSys.instrumentation. For each jar, the
 * manifest attribute AdviceClassName names a class whose static methods give an entry point and a
 * type matcher. Each static nested class of that class gives a method matcher and the advice for
 * it. Plugins are tracked in pluginsMap by entry point, and their installed transformers in
 * transformers by jar name. disablePlugin resets a plugin's transformer, and enableAgentOnPlugin
 * loads the jar again when none is installed; most failures are caught and logged when error
 * logging is on.
 */
package com.dorrerio.ndutils.plugins;

import dorrerio.shaded.net.bytebuddy.agent.builder.AgentBuilder;
import dorrerio.shaded.net.bytebuddy.agent.builder.AgentBuilder.Identified;
import dorrerio.shaded.net.bytebuddy.agent.builder.AgentBuilder.InitializationStrategy;
import dorrerio.shaded.net.bytebuddy.agent.builder.AgentBuilder.InstallationListener;
import dorrerio.shaded.net.bytebuddy.agent.builder.AgentBuilder.Listener;
import dorrerio.shaded.net.bytebuddy.agent.builder.AgentBuilder.RawMatcher;
import dorrerio.shaded.net.bytebuddy.agent.builder.AgentBuilder.RedefinitionStrategy;
import dorrerio.shaded.net.bytebuddy.agent.builder.AgentBuilder.Transformer;
import dorrerio.shaded.net.bytebuddy.agent.builder.ResettableClassFileTransformer;
import dorrerio.shaded.net.bytebuddy.asm.Advice;
import dorrerio.shaded.net.bytebuddy.description.method.MethodDescription;
import dorrerio.shaded.net.bytebuddy.description.type.TypeDescription;
import dorrerio.shaded.net.bytebuddy.dynamic.ClassFileLocator.Compound;
import dorrerio.shaded.net.bytebuddy.dynamic.ClassFileLocator.ForClassLoader;
import dorrerio.shaded.net.bytebuddy.matcher.ElementMatcher;
import dorrerio.shaded.net.bytebuddy.matcher.ElementMatcher.Junction;

import static dorrerio.shaded.net.bytebuddy.matcher.ElementMatchers.nameStartsWith;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class DorrerioApmAgent
{
	/**
	 * Installed transformer per plugin jar file name; each install puts an entry, and disabling a
	 * plugin leaves its entry in place.
	 */
	public static ConcurrentHashMap<String, ResettableClassFileTransformer> transformers = new ConcurrentHashMap<>();
	/**
	 * Plugin state keyed by the string the advice class's getEntryPoint returns; a later jar with
	 * the same entry point replaces the earlier bean.
	 */
	public static ConcurrentHashMap<String, NDPluginBean> pluginsMap  = new ConcurrentHashMap<>();

	/**
	 * Scans only jars directly in the plugins folder, by file name suffix. A jar's own failures
	 * are caught inside injectPluginJarUsingByteBuddy, so one bad jar does not stop the scan; an
	 * exception raised here, such as from listFiles returning null when the path is not a
	 * directory, ends the scan.
	 */
	public static void initialize()
	{
		try
		{
			File plugin = new File(Paths.get(NDSys.getNDHome(),"plugins").toString());
			if (plugin.exists())
			{
				for (File file : plugin.listFiles())
				{
					if (file.getName().endsWith(".jar"))
					{
						injectPluginJarUsingByteBuddy(file.getName());
					}
				}
			}
		}
		catch (Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue ,"DorrerioApmAgent","initialize", "Error occure in initialize  ", e);
		}
	}

	/**
	 * Loads the advice class from the jar, reads its entry point and type matcher, and when the
	 * matcher is non-null registers an NDPluginBean and installs the transformers. A null type
	 * matcher leaves nothing registered for the jar.
	 */
	public static void injectPluginJarUsingByteBuddy(String jarName)
	{
		if(NDSys.getBCITrace() > 0)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | injectPluginJarUsingByteBuddy |  jarName = " + jarName );

		try
		{
			String jarPath = Paths.get(NDSys.getNDHome(), "plugins", jarName).toString();
			URL jar = new File(jarPath).toURI().toURL();

			// newInstance with no parent argument uses the system class loader as parent.
			URLClassLoader urlClassLoader = URLClassLoader.newInstance(new URL[] {jar});
			String adviceClassName = getDetailFromPluginJar(jarPath, "AdviceClassName");
			if(NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | injectPluginJarUsingByteBuddy |  adviceClassName = " + adviceClassName );

			// Passing true initializes the advice class, so its static initializers run here.
			Class<?> aClass = Class.forName(adviceClassName, true, urlClassLoader);

			Method getEntryPoint = aClass.getMethod("getEntryPoint");
			getEntryPoint.setAccessible(true);
			// invoke gets the Class object as receiver, which Java ignores only for static
			// methods, so getEntryPoint must be a public static method of the advice class;
			// otherwise invoke throws and the catch below skips the jar.
			String entryPoint = (String) getEntryPoint.invoke(aClass);

			if(NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | injectPluginJarUsingByteBuddy |  entryPoint = " + entryPoint );

			Method getTypeMatcher = aClass.getMethod("getTypeMatcher");
			if(NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | injectPluginJarUsingByteBuddy |  aClass = " + aClass );
			getTypeMatcher.setAccessible(true);
			// Same rule as getEntryPoint: getTypeMatcher must be public and static.
			ElementMatcher<? super TypeDescription> typeMatcher = (ElementMatcher<? super TypeDescription>) getTypeMatcher.invoke(aClass);

			if(NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | injectPluginJarUsingByteBuddy |  getTypeMatcher = " + getTypeMatcher );

			if (typeMatcher != null)
			{
				if(NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | injectPluginJarUsingByteBuddy |  typeMatcher = " + typeMatcher );
				Transformer[] transformer = getTransformers(jarName);
				// The bean must be in pluginsMap before getAgentBuilder runs, because that method
				// reads it back by entry point to check isEnabled and to store the installed
				// transformer.
				pluginsMap.put(entryPoint, new NDPluginBean(true, jarName, transformer, typeMatcher, null));
				getAgentBuilder(entryPoint, jarName, transformer, typeMatcher);
			}
			else
			{ 
				if(NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | injectPluginJarUsingByteBuddy |  typeMatcher is null " );
			}
		}
		catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue ,"DorrerioApmAgent","injectPluginJarUsingByteBuddy", "Error while getting method matcher ", e);
		}
	}

	/**
	 * Builds one agent that applies every transformer to each type the plugin's matcher accepts,
	 * and installs it only while the bean for entryPoint is enabled. An empty transformer array
	 * makes transformer[0] throw; the throw is logged and nothing is installed.
	 */
	private static void getAgentBuilder(String entryPoint, String jarName, Transformer[] transformer,ElementMatcher<? super TypeDescription> typeMatcher)
	{
		try
		{
			if(NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | getAgentBuilder | jarName = " + jarName
				+ ", transformer = " + Arrays.toString(transformer) + ", typeMatcher = " + typeMatcher);

			// Wraps typeMatcher only to log the full class-loading context at trace levels above
			// 3; the match decision is typeMatcher's alone.
			RawMatcher matcher = (typeDescription, classLoader, javaModule, aClass, protectionDomain) ->
			{
				if(NDSys.getBCITrace() > 3)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | getAgentBuilder |typeDescription = " + typeDescription + ", classLoader = " + classLoader + ", javaModule = " + javaModule + ", aClass = " + aClass + ", protectionDomain = " + protectionDomain);
				boolean matches = typeMatcher.matches(typeDescription);
				if(NDSys.getBCITrace() > 3)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | getAgentBuilder |  matches = " + matches);
				return matches;
			};

			// RETRANSFORMATION makes installOn also transform matching classes that are already
			// loaded, not only classes loaded later. The ignore list keeps the agent's own
			// packages, the shaded library and JDK internals out of matching even if typeMatcher
			// accepts them.
			Identified.Extendable transform = new AgentBuilder.Default()
					.with(InitializationStrategy.NoOp.INSTANCE).with(RedefinitionStrategy.RETRANSFORMATION).with(RedefinitionStrategy.Listener.StreamWriting.toSystemError()).with(
							Listener.StreamWriting.toSystemError().withErrorsOnly()).with(InstallationListener.StreamWriting.toSystemError())
					.ignore(nameStartsWith("com.dorrerio")
							.or(nameStartsWith("java."))
							.or(nameStartsWith("dorrerio."))
							.or(nameStartsWith("com.sun.proxy."))
							.or(nameStartsWith("sun."))
							.or(nameStartsWith("jdk.internal.reflect."))
							.or(nameStartsWith("jdk.internal.platform.")))
					.type(matcher).transform(transformer[0]);
			// Each further transform call adds to the chain, so a matched type passes through
			// transformer[0], then transformer[1], and so on.
			for(int i = 1; i < transformer.length; i++)
			{
				transform = transform.transform(transformer[i]);
			}

			if(pluginsMap.get(entryPoint).isEnabled())
			{
				ResettableClassFileTransformer agentBuilder = transform.installOn(NDSys.instrumentation);
				pluginsMap.get(entryPoint).setAgentBuilder(agentBuilder);
				// installOn returns the handle that disablePlugin later resets.
				transformers.put(jarName, agentBuilder);
			}
			else
			{
				if(NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | getAgentBuilder |  entry point is not enabled for this entry point :" + entryPoint );
			}

			if(NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | getAgentBuilder |  transformers = " + transformers );
		}
		catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue ,"DorrerioApmAgent","getTransformers", "Error occure getTransformers ", e);
		}
	}

	/**
	 * Returns one transformer per static nested class of the advice class, all sharing one claim
	 * set, so as they run in turn on a type each attaches a different nested class's advice.
	 * Example: nested classes A and B with non-null matchers give two transformers; on type T the
	 * first claims T#A, and the second, finding that key taken, claims T#B. A nested class whose
	 * matcher is null is counted but never claimed, so one transformer then returns the builder
	 * unchanged.
	 */
	private static Transformer[] getTransformers(String jarName)
	{
		Transformer[] transformers = null;
		int count = 0;
		// Shared by all the transformers, recording which inner advice classes are already
		// claimed for each type.
		Set<String> set = ConcurrentHashMap.newKeySet();
		try
		{
			String jarPath = Paths.get(NDSys.getNDHome(), "plugins", jarName).toString();
			URL jar = new File(jarPath).toURI().toURL();
			URLClassLoader urlClassLoader = URLClassLoader.newInstance(new URL[] {jar});
			String adviceClassName = getDetailFromPluginJar(jarPath, "AdviceClassName");
			Class<?> aClass = Class.forName(adviceClassName, true, urlClassLoader);

			for(Class<?> declaredClass : aClass.getDeclaredClasses())
			{
				if(Modifier.isStatic(declaredClass.getModifiers()) )
				{
					if(NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | getTransformers |  inner declaredClass = " + declaredClass );
					count++;
				}
			}
		}
		catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue ,"DorrerioApmAgent","injectPluginJarUsingByteBuddy", "Error while getting method matcher ", e);
			// Unlike the transformers' own errors, this failure is rethrown, so
			// injectPluginJarUsingByteBuddy's catch leaves the jar with no bean and no install.
			throw new RuntimeException(e);
		}
		transformers = new Transformer[count];
		for(int i = 0; i < count; i++)
		{
			// Each transformer applies the first static inner advice class not yet used by another one
			transformers[i] = (builder, typeDescription, classLoader, javaModule, protectionDomain) ->
			{
				if(NDSys.getBCITrace() > 0)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | getTransformers |  Invoked DorrerioApmAgent.getTransformers method "+ typeDescription );

				try
				{
					try
					{
						if(NDSys.getBCITrace() > 0)
							NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | getTransformers |  inside getTransformers DorrerioApmAgent.getTransformers inside try "+ typeDescription);

						// Defines every class of the jar in the loader of the type being
						// transformed, so plugin classes used by the advice resolve from there; a
						// failure is only logged and the transformation goes on.
						injectClassesInClassLoaderUsingRawInject(jarName, classLoader);
					}
					catch (Exception e)
					{
						if(NDSys.getEnableBCIErrorlog() > 0)
							NDListener.logBCIError(Server.TestRunIDValue ,"DorrerioApmAgent","getTransformers", "Error occure injectClassesInClassLoaderUsingRawInject ", e);
					}

					if(NDSys.getBCITrace() > 0)
						NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | getTransformers |  inside transfer DorrerioApmAgent.getTransformers = "+ typeDescription);

					String jarPath1 = Paths.get(NDSys.getNDHome(), "plugins", jarName).toString();
					URL jar1 = new File(jarPath1).toURI().toURL();

					// The parent is the transformed type's loader, and URLClassLoader asks its
					// parent first, so classes injected above are returned from it; the jar
					// supplies only classes the parent lacks.
					URLClassLoader urlClassLoader1 = URLClassLoader.newInstance(new URL[] {jar1}, classLoader);
					try
					{
						String adviceClassName1 = getDetailFromPluginJar(jarPath1, "AdviceClassName");
						Class<?> aClass1 = Class.forName(adviceClassName1, true, urlClassLoader1);

						for(Class<?> declaredClass : aClass1.getDeclaredClasses())
						{
							// Once a transformer claims an inner class for a type, no other
							// transformer in the set takes it for that type.
							if(Modifier.isStatic(declaredClass.getModifiers()) && !set.contains(typeDescription.getName() + "#" + declaredClass.getName()))
							{
								Method getMethodMatcher = declaredClass.getMethod("getMethodMatcher");
								getMethodMatcher.setAccessible(true);
								if(NDSys.getBCITrace() > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | getTransformers |  inner second loop declaredClass = " + declaredClass);
								// getMethodMatcher must be public and static here too; without it
								// the method lookup above throws, the outer catch logs it, and
								// this transformer returns the builder unchanged.
								Junction<MethodDescription> methodMatcher = (Junction<MethodDescription>) getMethodMatcher.invoke(declaredClass);
								if (methodMatcher != null)
								{
									if(NDSys.getBCITrace() > 0)
										NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | getTransformers |  inner methodMatcher = " + methodMatcher);
									// The claim is recorded before returning, and the set is never
									// cleared, so if these transformers handle the same type
									// again, every key already exists and no advice is added.
									set.add(typeDescription.getName() + "#" + declaredClass.getName());
									return builder.method(methodMatcher).intercept(Advice.to(declaredClass, new Compound(ForClassLoader.of(urlClassLoader1))));
								}
							}
						}
					}
					finally
					{
						urlClassLoader1.close();
					}
				}
				catch(Exception ignore)
				{
					if(NDSys.getEnableBCIErrorlog() > 0)
						NDListener.logBCIError(Server.TestRunIDValue ,"DorrerioApmAgent","getTransformers", "Error occure getTransformers ", ignore);
				}
				if(NDSys.getBCITrace() > 0)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | getTransformers |  builder = " + builder);
				// Reached when no unclaimed nested class has a non-null matcher or when a step
				// failed; the type then passes through this transformer unchanged.
				return builder;
			};
		}
		return transformers;
	}

	/**
	 * Reads one main attribute of the jar manifest. An absent attribute gives null, and a jar with
	 * no manifest raises NullPointerException; neither is caught here. An IOException is logged
	 * and rethrown wrapped.
	 */
	private static String getDetailFromPluginJar(String jarPath, String entryName)
	{
		String value;
		try (JarFile jarFile = new JarFile(jarPath))
		{
			value = jarFile.getManifest().getMainAttributes().getValue(entryName);
		}
		catch(IOException e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue ,"DorrerioApmAgent","getDetailFromPluginJar", "Error while getting method matcher ", e);
			throw new RuntimeException(e);
		}
		return value;
	}

	/**
	 * Returns whether a plugin bean is registered for the entry point.
	 */
	public static boolean isPluginExistsForEntryPoint(String entryPoint)
	{
		NDPluginBean ndPluginBean = pluginsMap.get(entryPoint);
		boolean result = ndPluginBean != null ? true : false;
		if(NDSys.getBCITrace() > 0)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | isPluginExistsForEntryPoint |  inside checkIfPluginProvidedForEntryPoint result is " + result+" for entry point "+entryPoint);
		return result;
	}

	/**
	 * The bean stays in pluginsMap, so isPluginExistsForEntryPoint still returns true and
	 * enableAgentOnPlugin can still find its jar name.
	 */
	public static void disablePlugin(String entryPoint)
	{
		NDPluginBean ndPluginBean = pluginsMap.get(entryPoint);
		if(ndPluginBean != null)
		{
			if(NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | disablePlugin | plugin for entry point "+entryPoint+" bean is "+ndPluginBean);

			ndPluginBean.setEnabled(false);
			// Resetting with RETRANSFORMATION restores classes already changed by this plugin.
			// Calling this twice in a row skips the reset, since the agent builder was
			// cleared the first time.
			if(ndPluginBean.getAgentBuilder() != null)
				ndPluginBean.getAgentBuilder().reset(NDSys.instrumentation, RedefinitionStrategy.RETRANSFORMATION);
			// A null agent builder is what enableAgentOnPlugin checks to decide whether to load
			// the jar again.
			ndPluginBean.setAgentBuilder(null);

			if(NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | disablePlugin | disabled agent builder for entry point "+entryPoint);
		}
		else
		{
			if(NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | disablePlugin | plugin not found for entry point "+entryPoint);
		}
	}

	/**
	 * Sets the flag, and installs the plugin again when disablePlugin has reset it; an unknown
	 * entry point throws NullPointerException.
	 */
	public static void enableAgentOnPlugin(String entryPoint)
	{
		if(NDSys.getBCITrace() > 0)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | enableAgentOnPlugin | inside enable "+ entryPoint );

		NDPluginBean pluginBean = pluginsMap.get(entryPoint);
		pluginBean.setEnabled(true);
		// On success, reloading puts a new bean in pluginsMap in place of this one, with new
		// transformers and a new claim set.
		if(pluginBean.getAgentBuilder() == null)
			injectPluginJarUsingByteBuddy(pluginBean.getJarName());
	}

	/**
	 * The argument is used as an entry-point key, exactly as in disablePlugin.
	 */
	public static void disableAgentOnPlugin(String className)
	{
		if(NDSys.getBCITrace() > 0)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | disableAgentOnPlugin | inside disable "+ className );

		disablePlugin(className);
	}

	/**
	 * Runs each time a transformer handles a type: it reads the whole jar and defines all of its
	 * classes in loader through reflection. Failures are only logged.
	 */
	public static void injectClassesInClassLoaderUsingRawInject(String jarFileName, ClassLoader loader)
	{
		try (JarFile jarFile = new JarFile(Paths.get(NDSys.getNDHome(), "plugins", jarFileName).toString()))
		{
			ArrayList<String> list = new ArrayList<String>();

			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements())
			{
				JarEntry jarEntry = entries.nextElement();
				String entryName = jarEntry.getName();

				if (entryName.endsWith(".class"))
				{
					// Example: a/b/C$D.class loses its 6-character suffix and becomes a.b.C$D.
					entryName = entryName.substring(0, entryName.length() - 6);
					entryName = entryName.replace('/', '.');
					list.add(entryName);
				}
			}

			// Get the classInjector and inject all classes
			dorrerio.shaded.net.bytebuddy.dynamic.loading.ClassInjector.UsingReflection reflection =
					new dorrerio.shaded.net.bytebuddy.dynamic.loading.ClassInjector.UsingReflection(loader);

			dorrerio.shaded.net.bytebuddy.dynamic.ClassFileLocator.ForJarFile classFileLocator =
					new dorrerio.shaded.net.bytebuddy.dynamic.ClassFileLocator.ForJarFile(jarFile);

			Map<String, byte[]> map = new HashMap<>();
			for(String clname: list)
			{
				byte[] byteArray = classFileLocator.locate(clname).resolve();

				if(NDSys.getBCITrace() > 0)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | injectClassesInClassLoaderUsingRawInject | byteArray = " + byteArray.length);

				map.put(clname, byteArray);
			}
			// injectRaw defines each class from its bytes in loader, keyed by the names built
			// above.
			Map<String, Class<?>> stringClassMap = reflection.injectRaw(map);
			if(NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DorrerioApmAgent | injectClassesInClassLoaderUsingRawInject | stringClassMap = " + stringClassMap );

		}
		catch(Exception e)
		{
			if(NDSys.getEnableBCIErrorlog() > 0)
				NDListener.logBCIError(Server.TestRunIDValue ,"DorrerioApmAgent","injectPluginJarUsingByteBuddy","Error Occure inside  injectClassesInClassLoaderUsingRawInject ", e);
		}
	}
}
