package com.ge.dspmicro.machineadapter.healthmonitor.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of the adapter's XML configuration file.
 */
@XmlRootElement(name = "healthMonitorAdapterConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class HealthMonitorAdapterConfig {
	
	/**
	 * Nodes are <dataNode> elements inside one <dataNodeConfigs> element, as the tests' write
	 * helper builds them.
	 */
	@XmlElementWrapper(name = "dataNodeConfigs")
	@XmlElement(name = "dataNode")
	private List<DataNode> nodes = new ArrayList<DataNode>();
	
	/**
	 * Subscriptions are <dataSubscriptionConfig> elements inside <dataSubscriptionConfigs>. An
	 * empty wrapper gives an empty list.
	 */
	@XmlElementWrapper(name = "dataSubscriptionConfigs")
	@XmlElement(name = "dataSubscriptionConfig")
	private List<DataSubscriptionConfig> dataSubscriptionConfigs = new ArrayList<DataSubscriptionConfig>();
	
	/**
	 * Gets configured data nodes
	 * @return List of data nodes
	 */
	public List<DataNode> getNodes() {
		return this.nodes;
	}
	
	/**
	 * Gets configured data subscriptions
	 * @return List of data subscriptions
	 */
	public List<DataSubscriptionConfig> getDataSubscriptionConfigs() {
		return this.dataSubscriptionConfigs;
	}
}
