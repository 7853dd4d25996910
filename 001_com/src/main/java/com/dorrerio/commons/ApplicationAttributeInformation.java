/*
 * Collects facts about the running JVM and host into one lazily created shared instance: processor
 * count, OS name and version, Java version and vendor, an optional server name, and whether the
 * process runs in a container. The private constructor calls setAttributes, which reads Runtime
 * and system properties and checks the cgroup file of process 1 for container markers.
 * getFileForJavaAgent serialises the shared instance to JSON with Gson and writes it to a given
 * path. It reads the static field directly, so getInstance must be called first; otherwise Gson
 * writes the text null.
 */
package com.dorrerio.commons;

import com.dorrerio.commons.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;

public class ApplicationAttributeInformation {

	/**
	 * setAttributes fills both noOfCPU and noOfCore from availableProcessors, so after
	 * construction they hold the same number.
	 */
	private int noOfCPU;
	private int noOfCore;
	private String osName;
	private String osVersion;
	private String jdkversion;
	private String jdkVendor;
	private String serverName;
	private String machineType;
	private String environmentType; //"Container" or "Non-Container"
	/**
	 * Created by the first getInstance call; getFileForJavaAgent serialises whatever this field
	 * holds at that moment.
	 */
	private static ApplicationAttributeInformation applicationAttributesInfo = null;
	
	private Set<String> loadedJarsFiles;
	
	public Set<String> getLoadedJarsFiles() {
		return loadedJarsFiles;
	}
	/**
	 * Stores the caller's set reference as is, so later changes to that set show up in toString
	 * and JSON output.
	 */
	public void setLoadedJarsFiles(Set<String> jarsfiles) {
		this.loadedJarsFiles = jarsfiles;
	}
	private ApplicationAttributeInformation(){
		setAttributes();
	}
	
	public int getNoOfCPU() {
		return noOfCPU;
	}
	public void setNoOfCPU(int noOfCPU) {
		this.noOfCPU = noOfCPU;
	}
	public int getNoOfCore() {
		return noOfCore;
	}
	public void setNoOfCore(int noOfCore) {
		this.noOfCore = noOfCore;
	}
	public String getOsName() {
		return osName;
	}
	public void setOsName(String osName) {
		this.osName = osName;
	}
	public String getOsVersion() {
		return osVersion;
	}
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
	public String getJdkversion() {
		return jdkversion;
	}
	public void setJdkversion(String jdkversion) {
		this.jdkversion = jdkversion;
	}
	public String getJdkVendor() {
		return jdkVendor;
	}
	public void setJdkVendor(String jdkVendor) {
		this.jdkVendor = jdkVendor;
	}
	public String getServerName() {
		return serverName;
	}
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	public String getMachineType() {
		return machineType;
	}
	public void setMachineType(String machineType) {
		this.machineType = machineType;
	}
	public String getEnvironmentType() {
		return environmentType;
	}
	public void setEnvironmentType(String environmentType) {
		this.environmentType = environmentType;
	}

	@Override
	public String toString() {
		return "ApplicationAttribteInformation [noOfCPU=" + noOfCPU + ", noOfCore=" + noOfCore + ", osName=" + osName
				+ ", osVersion=" + osVersion + ", jdkversion=" + jdkversion + ", jdkVendor=" + jdkVendor
				+ ", serverName=" + serverName + ", machineType=" + machineType + ", environmentType="
				+ environmentType + ", loadedJarsFiles=" + loadedJarsFiles + "]";
	}
	
	/**
	 * Any exception is caught and printed, so fields after the failing step keep their earlier
	 * values rather than stopping construction.
	 */
	public void setAttributes(){

		try {
			this.setNoOfCore(Runtime.getRuntime().availableProcessors());
			this.setNoOfCPU(Runtime.getRuntime().availableProcessors());
			this.setOsName(System.getProperty("os.name"));
			this.setOsVersion(System.getProperty("os.version"));
			this.setJdkversion(System.getProperty("java.version"));
			this.setJdkVendor(System.getProperty("java.vendor"));
			String serverName = System.getProperty("server.name");
			// Overwrites serverName only when the server.name property exists, so a value set
			// earlier through setServerName survives a missing property.
			if (serverName != null) {
				this.setServerName(serverName);
			}

			if (isRunningInContainer())
				this.setEnvironmentType("Container");
			else
				this.setEnvironmentType("Non-Container");
		}catch(Exception e){
			System.out.println("ApplicationAttributeInformation | setAttributes | Exception occured "
					+ "while set attributes. " + e);
		}
	}
	
	/**
	 * Reads /proc/1/cgroup line by line and returns true at the first line containing /docker/ or
	 * /kubepods/. It returns false when no line matches or the file can't be opened, for example
	 * on a system without /proc. The finally block closes the reader on every path, including the
	 * early true return.
	 */
	private static boolean isRunningInContainer() {
		
		BufferedReader reader = null;
		
	    try {
	        reader = new BufferedReader(new FileReader("/proc/1/cgroup"));
	        String line;
	        while ((line = reader.readLine()) != null) {
	            if (line.contains("/docker/") || line.contains("/kubepods/")) {
	                return true;
	            }
	        }
	    
	    } catch (IOException e) {
	        return false;
	    } finally {
	    	if(reader != null) {
	    		try {
					reader.close();
				} catch (IOException e) {}
	    	}
	    }
	    return false;
	}
	
	/**
	 * FileWriter replaces any existing file at filePath. The same filePath is returned whether or
	 * not the write succeeded, so the return value does not report success.
	 */
	public static String getFileForJavaAgent(String filePath) {

		FileWriter fw = null;
		
		try {
			Gson gson = new Gson();
			String json = gson.toJson(applicationAttributesInfo);
			
			fw = new FileWriter(filePath);
			fw.write(json);
			fw.flush();
		}
		catch (Exception e) {
			System.out.println("ApplicationAttributeInformation | getFileForJavaAgent | Exception occured "
					+ "while writing content in file. " + e);
		}
		finally {
			try {
				if (fw != null)
					fw.close();
			} catch (IOException e) {
				System.out.println("ApplicationAttributeInformation | getFileForJavaAgent | Exception occured "
						+ "while closing file. " + e);
			}
		}
		return filePath;
	}
	
	/**
	 * The first call builds the instance and runs setAttributes. Every later call returns that
	 * same object without collecting the values again.
	 */
	public static ApplicationAttributeInformation getInstance() {
		
		if(applicationAttributesInfo == null) {
			applicationAttributesInfo = new ApplicationAttributeInformation();
		return applicationAttributesInfo;
		}else
			return applicationAttributesInfo;
	}
}
