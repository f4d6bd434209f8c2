// Stand-in for the Predix Machine SDK, which no registry serves: only the members this adapter calls.
package com.ge.dspmicro.machinegateway.api.adapter;

/**
 * Describes a machine adapter.
 */
public class MachineAdapterInfo {
	private final String name;
	private final String uniqueName;
	private final String description;
	private final String version;

	public MachineAdapterInfo(String name, String uniqueName, String description, String version) {
		this.name = name;
		this.uniqueName = uniqueName;
		this.description = description;
		this.version = version;
	}

	public String getName() {
		return this.name;
	}

	public String getUniqueName() {
		return this.uniqueName;
	}

	public String getDescription() {
		return this.description;
	}

	public String getVersion() {
		return this.version;
	}
}
