// Stand-in for the Predix Machine SDK, which no registry serves: only the members this adapter calls.
package com.ge.dspmicro.machinegateway.types;

import java.util.UUID;

/**
 * A data node of a machine adapter.
 */
public class PDataNode {
	protected final UUID machineAdapterId;
	private final String name;
	private final UUID nodeId;

	public PDataNode(UUID machineAdapterId, String name, UUID nodeId) {
		this.machineAdapterId = machineAdapterId;
		this.name = name;
		this.nodeId = nodeId;
	}

	public UUID getNodeId() {
		return this.nodeId;
	}

	public String getName() {
		return this.name;
	}
}
