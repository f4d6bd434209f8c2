// Stand-in for the Predix Machine SDK, which no registry serves: only the members this adapter calls.
package com.ge.dspmicro.security.admin.api;

/**
 * The host's security service, handed in to the adapter.
 */
public interface ISecurityUtils {
	void bindConfigurationToBundle(String pid, String bundleLocation);
}
