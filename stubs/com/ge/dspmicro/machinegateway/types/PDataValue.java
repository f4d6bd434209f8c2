// Stand-in for the Predix Machine SDK, which no registry serves: only the members this adapter calls.
package com.ge.dspmicro.machinegateway.types;

import java.util.UUID;

/**
 * A value read from a data node.
 */
public class PDataValue {
	private final UUID nodeId;
	private final Object value;

	public PDataValue(UUID nodeId, Object value) {
		this.nodeId = nodeId;
		this.value = value;
	}

	public UUID getNodeId() {
		return this.nodeId;
	}

	public Object getValue() {
		return this.value;
	}
}
