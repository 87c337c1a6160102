package com.jalvivik.jnbcore.info;

import com.jalvivik.jnbcore.MessageBundle;

/**
* The <code>VersionInfo</code> interface contains version and copyright information.
*/
interface VersionInfo {

	/** The <code>version</code> string contains the product version number.*/
	static final String version = MessageBundle.getMessage("CURRENT_VERSION");

	/** The <code>copyright</code> string contains the copyright notice.*/
	static final String copyright = MessageBundle.getMessage("COPYRIGHT");

}
