// Stand-in for the host framework's Settings, written for this plug-in's calls.
package com.anysoft.util;

/**
 * The process-wide properties that configurations fall back to.
 */
public class Settings {
	private static final Properties instance = new Properties();

	public static Properties get() {
		return instance;
	}
}
