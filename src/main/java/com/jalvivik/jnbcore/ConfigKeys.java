/*
 * Holds configuration property names in three groups: names prefixed javaSide, unprefixed names,
 * and names prefixed dotNetSide.
 */
package com.jalvivik.jnbcore;

public interface ConfigKeys {
	static final String javaServerTypeKey = "javaSide.serverType";
	static final String javaWorkersKey = "javaSide.workers";
	static final String javaTimeoutKey = "javaSide.timeout";
	static final String javaPortKey = "javaSide.port";
	static final String javaBacklogKey = "javaSide.backlog";
	static final String javaAllocateAdditionalKey = "javaSide.allocateAdditional";
	static final String javaNodelayKey = "javaSide.nodelay";
	static final String javaSingletonKey = "javaSide.singleton";
	static final String javaSingletonFactoryMethodKey = "javaSide.singletonFactoryMethod";
	static final String javaHostIPKey = "javaSide.hostIP";
	static final String javaUseSSLKey = "javaSide.useSSL";
	static final String javaNoCompressKey = "javaSide.noCompress";
	/**
	 * The registry's static initializer reads this from the configuration when one is set up, and
	 * otherwise from system properties. It parses the value as milliseconds and uses 30000 when
	 * the value is absent or not a number.
	 */
	static final String javaReleaseDelayKey = "javaSide.releaseDelay";

	/**
	 * These unprefixed names are separate strings from the javaSide names. For example, backlogKey
	 * is "jbacklog", not "backlog".
	 */
	static final String serverTypeKey = "serverType";
	static final String workersKey = "workers";
	static final String timeoutKey = "timeout";
	static final String portKey = "port";
	static final String backlogKey = "jbacklog";
	static final String allocateAdditionalKey = "allocateAdditional";
	static final String nodelayKey = "nodelay";
	static final String sslKey = "ssl";

	static final String dotNetServerTypeKey = "dotNetSide.serverType";
	static final String dotNetHostKey = "dotNetSide.host";
	static final String dotNetPortKey = "dotNetSide.port";
	static final String dotNetAssemblyListKey = "dotNetSide.assemblyList";
	static final String dotNetJavaEntryKey = "dotNetSide.javaEntry";
	static final String dotNetAppConfigKey = "dotNetSide.appConfig";
	static final String dotNetUseSSLKey  = "dotNetSide.useSSL";
	static final String dotNetAppBaseKey = "dotNetSide.appBase";
	static final String dotNetApartmentThreadingModelKey = "dotNetSide.apartmentThreadingModel";
}
