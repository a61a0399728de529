// Stand-in for the host framework's EventServer, written for this plug-in's calls.
package com.lanletro.event;

import com.anysoft.util.Configurable;
import com.anysoft.util.Properties;
import com.anysoft.util.XMLConfigurable;

/**
 * A service that the host configures, starts, stops and joins.
 */
public interface EventServer extends XMLConfigurable, Configurable {
	void start();

	void stop();

	void join(long millis);

	void handle(Event data, long timestamp);

	abstract class Abstract implements EventServer {
		@Override
		public void configure(Properties p) {
		}
	}
}
