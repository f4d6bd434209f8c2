package com.ge.dspmicro.machineadapter.healthmonitor.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A data subscription of the XML configuration file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSubscriptionConfig {
	
	private String name;
	
	/**
	 * Update interval, in seconds unless intervalIsMillis.
	 */
	private long updateInterval;
	
	/**
	 * When false, updateInterval counts seconds. The configuration test gives 2 and expects 2000
	 * ms.
	 */
	private boolean intervalIsMillis;
	
	/**
	 * Names of the subscribed data nodes.
	 */
	@XmlElement(name = "nodeName")
	private List<String> nodes = new ArrayList<String>();
	
	public String getName() {
		return this.name;
	}
	
	public long getUpdateInterval() {
		return this.updateInterval;
	}
	
	public boolean getIntervalIsMillis() {
		return this.intervalIsMillis;
	}
	
	/**
	 * Names are matched against the created nodes. A name whose node was skipped drops out,
	 * leaving only the matched nodes.
	 */
	public List<String> getNodes() {
		return this.nodes;
	}
}
