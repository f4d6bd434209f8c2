package com.ge.dspmicro.machineadapter.healthmonitor.data;

import com.ge.dspmicro.machinegateway.api.adapter.DataSubscriptionState;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Subscription holding its nodes, update interval and listeners. The adapter schedules it and sets
 * its state.
 */
public class HealthMonitorSubscription implements IDataSubscription{
	
	private ISubscriptionMachineAdapter adapter;
	
	/**
	 * Unique id
	 */
	private UUID uuid;
	
	/**
	 * Subscription name
	 */
	private String name;
	
	/**
	 * Update interval in seconds.
	 * @Deprecated
	 */
	@Deprecated
	private int updateInterval;
	
	/**
	 * Update interval in milliseconds.
	 */
	private long updateIntervalMillis;
		
	/**
	 * Data subscription state.
	 */
	private DataSubscriptionState state;

	/**
	 * List of data nodes to be included in this subscription.
	 */
	private List<PDataNode> nodes;
	
	/**
	 * Listeners notified on data updates.
	 */
	private List<IDataSubscriptionListener> listeners;
	
	/**
	 * A new subscription gets a random id, starts NotStarted and has no listeners. Name and nodes
	 * stay null until their setters are called.
	 */
	public HealthMonitorSubscription(ISubscriptionMachineAdapter adapter){
		this.uuid = UUID.randomUUID();
		this.state = DataSubscriptionState.NotStarted;
		this.listeners = new ArrayList<IDataSubscriptionListener>();
		this.adapter = adapter;
	}
	
	/**
	 * Gets subscription ID
	 * @return Subscription ID
	 */
	public UUID getId(){
		return this.uuid;
	}
	
	/**
	 * Gets subscription name
	 * @return Subscription name
	 */
	public String getName(){
		return this.name;
	}
	
	/**
	 * @see HealthMonitorSubscription#getUpdateIntervalMillis()
	 */
	@Deprecated()
	public int getUpdateInterval(){
		return this.updateInterval;
	}
	/**
	 * Gets subscription update interval in milliseconds.
	 * @return Subscription update interval.
	 */
	public long getUpdateIntervalMillis(){
		return this.updateIntervalMillis;
	}
	
	/**
	 * Sets subscription name
	 * @param name Subscription name
	 */
	public void setName(String name){
		this.name = name;
	}
		
	
	/**
	 * @see HealthMonitorSubscription#setUpdateIntervalMillis(long)
	 * @param updateInterval Update interval in seconds
	 */
	@Deprecated
	public void setUpdateInterval(int updateInterval){
		this.updateInterval = updateInterval;
		// The value is widened to long before multiplying, so large second counts do not overflow
		// int. For example, 5 becomes 5000 ms. Calling setUpdateIntervalMillis alone leaves the
		// seconds field unchanged.
		setUpdateIntervalMillis((long)updateInterval*1000);
	}
	
	/**
	 * Set subscription update interval in milliseconds.
	 * @param updateIntervalMillis Subscription update interval.
	 */
	public void setUpdateIntervalMillis(long updateIntervalMillis){
		this.updateIntervalMillis = updateIntervalMillis;
	}
	
	
	/**
	 * Gets list of subscription nodes
	 * @return List of subscription nodes
	 */
	@Override
	public List<PDataNode> getSubscriptionNodes(){
		// Returns the live list. HealthMonitorConfiguration fills a subscription by adding to this
		// list.
		return this.nodes;
	}

	/**
	 * Gets list of data nodes
	 * @return List of data nodes
	 */
	public List<PDataNode> getNodes(){
		return this.nodes;
	}
	
	/**
	 * Sets list of data nodes
	 * @param nodes List of data nodes
	 */
	public void setNodes(List<PDataNode> nodes){
		this.nodes = nodes;
	}

	
	public DataSubscriptionState getState() {
		return this.state;
	}
	
	public void setState(DataSubscriptionState state){
		this.state = state;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Name: " + getName() + "\t");
		sb.append("Interval: " + getUpdateIntervalMillis() + "\t");
		sb.append("State: " + this.state + "\t");
		sb.append("Nodes:");
		// Requires setNodes to have been called, because nodes is null until then.
		for(PDataNode node : nodes){
			sb.append(node.getName() + "\t");	
		}
		return sb.toString();
	}
	
	/**
	 * Notifies all the listeners
	 * @param pNodeValues Node values
	 */
	public void notifyListeners(List<PDataValue> pNodeValues) {
			
		// A new map is built on every call. All listeners receive the same map and the same values
		// list.
		HashMap<String, String> properties = new HashMap<String, String>();

		// Add properties as needed here
		properties.put("subscription", this.name);

		// Listeners are called in the order they were added, on the caller's thread. An exception
		// from one listener skips the ones after it.
		for (IDataSubscriptionListener listener : listeners) {
			listener.onDataUpdate(this.adapter, properties, pNodeValues);
		}
	}

	/**
	 * Adds a data subscription listener to the subscription
	 * @param listener Data subscription listener
	 */
	public void addDataSubscriptionListener(IDataSubscriptionListener listener) {
		// Duplicates are detected with equals and ignored.
		if(!listeners.contains(listener)){
			listeners.add(listener);
		}
	}

	/**
	 * Removes a data subscription listener from the subscription
	 * @param listener Data subscription listener
	 */
	public void removeDataSubscriptionListener(IDataSubscriptionListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Gets stored subscription listeners
	 * @return Subscription listeners list
	 */
	public List<IDataSubscriptionListener> getDataSubscriptionListeners(){
		// Returns the live list, so changes made through it affect the subscription.
		return listeners;
	}
}
