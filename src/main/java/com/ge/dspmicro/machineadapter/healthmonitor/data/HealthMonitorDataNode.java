package com.ge.dspmicro.machineadapter.healthmonitor.data;

import com.ge.dspmicro.machinegateway.types.PDataNode;

import java.util.UUID;

/**
 * Data node that also knows which health quantity to read. The drive is read only for DISK_USAGE
 * nodes, and other types may pass null, as the tests do.
 */
public class HealthMonitorDataNode extends PDataNode {
	
	/**
	 * Health quantity reported by this node.
	 */
	private NodeType nodeType;
	
	/**
	 * Drive whose disk usage is reported, for disk nodes.
	 */
	private String drive;
	
	public HealthMonitorDataNode(UUID machineAdapterId, String name, UUID nodeId, NodeType nodeType, String drive) {
		super(machineAdapterId, name, nodeId);
		this.nodeType = nodeType;
		this.drive = drive;
	}
	
	/**
	 * Gets node type
	 * @return Node type
	 */
	public NodeType getNodeType() {
		return this.nodeType;
	}
	
	/**
	 * Gets drive
	 * @return Drive path
	 */
	public String getDrive() {
		return this.drive;
	}
}
