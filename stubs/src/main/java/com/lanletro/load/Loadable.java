// Stand-in for the host framework's Loadable, written for this plug-in's calls.
package com.lanletro.load;

/**
 * An object that a scanner loads.
 */
public interface Loadable {
	abstract class Abstract implements Loadable {
	}
}
