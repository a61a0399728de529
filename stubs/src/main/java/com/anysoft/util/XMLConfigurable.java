// Stand-in for the host framework's XMLConfigurable, written for this plug-in's calls.
package com.anysoft.util;

import org.w3c.dom.Element;

public interface XMLConfigurable {
	void configure(Element e, Properties p);
}
