// Stand-in for the host framework's XsObject, written for this plug-in's calls.
package com.lanletro.xscript.doc;

/**
 * The document a script works on.
 */
public interface XsObject {
	Object getContent();
}
