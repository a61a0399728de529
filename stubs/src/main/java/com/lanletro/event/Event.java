// Stand-in for the host framework's Event, written for this plug-in's calls.
package com.lanletro.event;

/**
 * An event that the host hands to an event server.
 */
public interface Event {
}
