// Stand-in for the host framework's IOTools, written for this plug-in's calls.
package com.anysoft.util;

import java.io.Closeable;
import java.io.IOException;

public class IOTools {
	/**
	 * Closes each one that is not null, ignoring failures.
	 */
	public static void close(Closeable... closeables) {
		for (Closeable c : closeables) {
			try {
				if (c != null) {
					c.close();
				}
			} catch (IOException ex) {
			}
		}
	}
}
