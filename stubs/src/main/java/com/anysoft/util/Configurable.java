// Stand-in for the host framework's Configurable, written for this plug-in's calls.
package com.anysoft.util;

public interface Configurable {
	void configure(Properties p);
}
