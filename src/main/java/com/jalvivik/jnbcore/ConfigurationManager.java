package com.jalvivik.jnbcore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The settings of the bridge, read once from a properties file (see ConfigKeys for the names).
 */
public final class ConfigurationManager implements ConfigKeys, ObjectHandleSource {

	private static ConfigurationManager instance = null;

	private Properties properties;

	private ConfigurationManager(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Reads the properties file; the settings replace any read before.
	 */
	public static synchronized void configure(String fileName) throws ConfigurationException {
		Properties properties = new Properties();
		try {
			InputStream in = new FileInputStream(fileName);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new ConfigurationException(fileName + ": " + e.getMessage());
		}
		instance = new ConfigurationManager(properties);
	}

	public static synchronized boolean isConfigured() {
		return instance != null;
	}

	public static synchronized ConfigurationManager getInstance() throws ConfigurationException {
		if (instance == null)
			throw new ConfigurationException("The bridge is not configured: no properties file was read.");
		return instance;
	}

	/**
	 * @return the trimmed value of the key, or null when the key is not set.
	 */
	public String getProperty(String key) {
		String value = properties.getProperty(key);
		return value == null ? null : value.trim();
	}

	public String getString(String key, String defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * @return the assemblies of dotNetSide.assemblyList, separated by ';'.
	 */
	public String[] getAssemblyNames() {
		Vector names = new Vector();
		StringTokenizer tokens = new StringTokenizer(getString(dotNetAssemblyListKey, ""), ";");
		while (tokens.hasMoreTokens()) {
			String name = tokens.nextToken().trim();
			if (name.length() > 0)
				names.addElement(name);
		}
		String[] result = new String[names.size()];
		names.copyInto(result);
		return result;
	}
}
