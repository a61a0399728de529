// Stand-in for the host framework's ExecuteWatcher, written for this plug-in's calls.
package com.lanletro.xscript;

/**
 * Watches a script's execution; the stand-in host hands none in.
 */
public interface ExecuteWatcher {
}
