// Stand-in for the Predix Machine SDK, which no registry serves: only the members this adapter calls.
package com.ge.dspmicro.security.metatype;

import aQute.bnd.annotation.metatype.Configurable;

import java.util.Dictionary;

/**
 * Turns configuration properties into a typed configuration interface, through bnd's Configurable.
 */
public class MetaConfigurable {
	/**
	 * @param c Configuration interface, annotated with bnd's Meta annotations
	 * @param properties Configuration properties
	 * @param option Host option that this stand-in has no use for
	 * @return Configuration answering from the properties, or from the annotations' defaults
	 */
	public static <T> T createConfigurable(Class<T> c, Dictionary<?, ?> properties, boolean option) {
		return Configurable.createConfigurable(c, properties);
	}
}
