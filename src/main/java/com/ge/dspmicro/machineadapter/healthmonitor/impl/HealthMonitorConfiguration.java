/*
 * Parses an XML configuration file with JAXB into a HealthMonitorAdapterConfig and turns its
 * entries into health-monitor data nodes and subscriptions. The constructor parses once and throws
 * MachineAdapterException if the file is missing or cannot be parsed. createNodes should be called
 * before createSubscriptions, since subscriptions find their nodes by name in the list createNodes
 * returned. Each createNodes call gives every node a fresh random id.
 */
package com.ge.dspmicro.machineadapter.healthmonitor.impl;

import com.ge.dspmicro.machineadapter.healthmonitor.data.HealthMonitorDataNode;
import com.ge.dspmicro.machineadapter.healthmonitor.data.HealthMonitorSubscription;
import com.ge.dspmicro.machineadapter.healthmonitor.data.NodeType;
import com.ge.dspmicro.machineadapter.healthmonitor.model.DataNode;
import com.ge.dspmicro.machineadapter.healthmonitor.model.DataSubscriptionConfig;
import com.ge.dspmicro.machineadapter.healthmonitor.model.HealthMonitorAdapterConfig;
import com.ge.dspmicro.machineadapter.healthmonitor.util.HealthMonitorResources;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterException;
import com.ge.dspmicro.machinegateway.types.PDataNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class parses a configuration file and creates HealthMonitor nodes and subscriptions.
 *
 */
public class HealthMonitorConfiguration {
	static private Logger _logger = LoggerFactory.getLogger(HealthMonitorConfiguration.class);
	private final static HealthMonitorResources _resources = HealthMonitorResources.getInstance();	
	
	/**
	 * Set only by the constructor; both create methods read from it.
	 */
	private HealthMonitorAdapterConfig healthMonitorAdapterConfig;
	
	public HealthMonitorConfiguration(String configFileName) throws MachineAdapterException{
		File machineConfigFile = new File(configFileName);
		
		if(!machineConfigFile.exists()){
			String msg = _resources.getString("HealthMonitorConfiguration.config.file.not.found", configFileName);
			_logger.error(msg);
			throw new MachineAdapterException(msg);
		}
		
		try {

			JAXBContext jaxbContext = JAXBContext.newInstance(HealthMonitorAdapterConfig.class);
	 
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			// Parse without DTDs or external entities
			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			// Unmarshalling goes through this reader rather than the file directly, so the factory
			// settings above apply to the parse.
			XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(new StreamSource(machineConfigFile));
			healthMonitorAdapterConfig = (HealthMonitorAdapterConfig) jaxbUnmarshaller.unmarshal(xmlReader);
			xmlReader.close();
			
		} catch (JAXBException | XMLStreamException e) {
			// Both JAXB and StAX failures are wrapped with the cause kept.
			String msg = _resources.getString("HealthMonitorConfiguration.failed.parsing.config.file", configFileName);
			_logger.error(msg, e);
			throw new MachineAdapterException(msg,e);
		}
		
	}

	public List<HealthMonitorDataNode> createNodes(UUID adapterId) {
		List<HealthMonitorDataNode> nodes = new ArrayList<HealthMonitorDataNode>();
		
		List<DataNode> dataNodes = healthMonitorAdapterConfig.getNodes();
		for(DataNode dataNode : dataNodes){
			
			// A new random id on every call, so ids differ between loads of the same file.
			UUID nodeId = UUID.randomUUID();
			HealthMonitorDataNode node = null;
			try {
				// NodeType.valueOf needs an exact, case-sensitive constant name; an unknown one
				// throws IllegalArgumentException, which is logged and only that entry is skipped.
				node = new HealthMonitorDataNode(adapterId, dataNode.getName(), nodeId, NodeType.valueOf(dataNode.getNodeType()), dataNode.getDrive());
			} catch (IllegalArgumentException e) {
				_logger.error("invalid node type : " + dataNode.getNodeType(), e);
				continue;
			}
			
			if(node != null){
				nodes.add(node);
			}
		}
		
		return nodes;
	}
	
	public List<HealthMonitorSubscription> createSubscriptions(ISubscriptionMachineAdapter adapter, List<HealthMonitorDataNode> nodes) {
		List<HealthMonitorSubscription> subs = new ArrayList<HealthMonitorSubscription>();
		
		List<DataSubscriptionConfig> configSubs = healthMonitorAdapterConfig.getDataSubscriptionConfigs();
		for(DataSubscriptionConfig configSub : configSubs){
			HealthMonitorSubscription sub = new HealthMonitorSubscription(adapter);			
			sub.setName(configSub.getName());
			long updateIntervalFromConfig = configSub.getUpdateInterval(); 
			// For example an updateInterval of 5 gives 5000 ms when intervalIsMillis is false and
			// 5 ms when it is true.
			sub.setUpdateIntervalMillis(configSub.getIntervalIsMillis() ? updateIntervalFromConfig : updateIntervalFromConfig * 1000);
			// A fresh mutable list, so the loop below can add to it through getSubscriptionNodes.
			sub.setNodes(new ArrayList<PDataNode>());
			
			for(String nodeName: configSub.getNodes()){
				for(HealthMonitorDataNode node : nodes){
					// Takes the first node with that name; names with no match are dropped
					// silently, so a subscription can end up with fewer nodes or none and is still
					// returned.
					if(node.getName().equals(nodeName)){
						sub.getSubscriptionNodes().add(node);
						break;
					}
				}
				
			}
			
			subs.add(sub);
		}
		
		return subs;
	}
}
