package com.ge.dspmicro.machineadapter.healthmonitor.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the adapter, from its resource bundle.
 */
public class HealthMonitorResources {
	private static final HealthMonitorResources _instance = new HealthMonitorResources();
	
	/**
	 * Loaded once with the singleton, so a missing bundle fails when the class is first used.
	 */
	private final ResourceBundle bundle = ResourceBundle.getBundle("com.ge.dspmicro.machineadapter.healthmonitor.util.messages");
	
	private HealthMonitorResources() {
	}
	
	/**
	 * Gets the single instance
	 * @return Resources instance
	 */
	public static HealthMonitorResources getInstance() {
		return _instance;
	}
	
	/**
	 * Gets a message
	 * @param key Message key
	 * @param args Values for the message's {0}, {1}... placeholders
	 * @return Formatted message
	 */
	public String getString(String key, Object... args) {
		// MessageFormat treats a single quote as an escape, so a message needs two for an
		// apostrophe. A missing key throws MissingResourceException.
		return MessageFormat.format(this.bundle.getString(key), args);
	}
}
