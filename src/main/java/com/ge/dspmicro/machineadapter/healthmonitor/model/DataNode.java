package com.ge.dspmicro.machineadapter.healthmonitor.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A data node of the XML configuration file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataNode {
	
	private String name;
	
	/**
	 * Name of a {@link com.ge.dspmicro.machineadapter.healthmonitor.data.NodeType}.
	 */
	private String nodeType;
	
	/**
	 * Drive path, for disk nodes.
	 */
	private String drive;
	
	public String getName() {
		return this.name;
	}
	
	/**
	 * Kept as text, not NodeType: the configuration test expects a node whose type matches no
	 * constant, such as GPU_USAGE, to be skipped.
	 */
	public String getNodeType() {
		return this.nodeType;
	}
	
	public String getDrive() {
		return this.drive;
	}
}
