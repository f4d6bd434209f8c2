/*
 * Exposes health-monitoring data nodes as an OSGi subscription machine adapter, loading nodes and
 * subscriptions from an XML file under the directory named by the predix.data.dir system property.
 * activate binds configuration, creates a one-thread scheduler and loads the file if it exists.
 * Each loaded subscription gets a fixed-delay task that reads its nodes through HealthInfo and
 * hands the values to its listeners. The XML listener callbacks reload: delete drops every
 * subscription, schedule and node; add loads the file again unless activate already did; update
 * does both. nodeMap, subscriptionMap and scheduleMap are plain HashMaps shared by these paths,
 * and only activate and deactivate are synchronized.
 */
package com.ge.dspmicro.machineadapter.healthmonitor.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.xmlmonitor.IXmlListener;
import com.ge.dspmicro.machineadapter.healthmonitor.data.HealthMonitorDataNode;
import com.ge.dspmicro.machineadapter.healthmonitor.data.HealthMonitorSubscription;
import com.ge.dspmicro.machineadapter.healthmonitor.util.HealthInfo;
import com.ge.dspmicro.machineadapter.healthmonitor.util.HealthMonitorResources;
import com.ge.dspmicro.machinegateway.api.adapter.AbstractSubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.DataSubscriptionState;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterException;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterInfo;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterState;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
	name = "com.ge.dspmicro.machineadapter.healthmonitor",
	provide = {ISubscriptionMachineAdapter.class, IMachineAdapter.class, IXmlListener.class},
	designate= HealthMonitorAdapter.Config.class,
	configurationPolicy = ConfigurationPolicy.require)
public class HealthMonitorAdapter extends AbstractSubscriptionMachineAdapter implements IXmlListener {

	static Logger _logger = LoggerFactory.getLogger(HealthMonitorAdapter.class);
	private final static HealthMonitorResources _resources = HealthMonitorResources.getInstance();
	// Computed once per instance; every path built from config.configFile() is prefixed with it.
	final String PREDIX_DATA_DIR = System.getProperty("predix.data.dir") + '/';

	private UUID uuid;
	private MachineAdapterInfo info;
	private MachineAdapterState adapterState;
	private ISecurityUtils securityUtils;
	Config config;
	// Only nodes registered here can be read or placed in a subscription.
	private Map<UUID, PDataNode> nodeMap;
	private Map<UUID, IDataSubscription> subscriptionMap;
	// Created in activate with a single thread, so the tasks of all subscriptions run one after
	// another.
	private ScheduledThreadPoolExecutor scheduler;
	// One future per subscription id, used to cancel its repeating task on removal or drop.
	private Map<UUID, ScheduledFuture<?>> scheduleMap;
	// Set when activate has already loaded the file, so the first xmlFileAdded notification does
	// not load it a second time; xmlFileDeleted clears it.
	private boolean ignoreXmlFileAdded;
	
	public static final String KEY_CONFIG_FILE_PATH = "com.ge.dspmicro.machineadapter.healthmonitor.configFile";
	public static final String KEY_ADAPTER_NAME = "com.ge.dspmicro.machineadapter.healthmonitor.name";
	public static final String KEY_ADAPTER_DESC = "com.ge.dspmicro.machineadapter.healthmonitor.description";
	
	public HealthMonitorAdapter(){
		// Fixed for the life of the instance and passed as the adapter id of every node created
		// from the file.
		this.uuid = UUID.randomUUID();
		nodeMap = new HashMap<UUID, PDataNode>();
		subscriptionMap = new HashMap<UUID, IDataSubscription>();
		scheduleMap = new HashMap<UUID, ScheduledFuture<?>>();
		ignoreXmlFileAdded = false;
	}
	
	@Activate
	public synchronized void activate(ComponentContext ctx) {
		// securityUtils must already be bound through setSecurityUtils, since this runs before
		// anything else in activate.
		securityUtils.bindConfigurationToBundle("com.ge.dspmicro.machineadapter.healthmonitor",
				ctx.getBundleContext().getBundle().getLocation());
		config = MetaConfigurable.createConfigurable(Config.class, ctx.getProperties(), true);
		info = new MachineAdapterInfo(config.adapterName(),
				"com.ge.dspmicro.machineadapter.healthmonitor", 
				config.adapterDescription(), 
				ctx.getBundleContext().getBundle().getVersion().toString());
		
		// Must exist before loadSubscriptionsFromFile, which schedules a task for each
		// subscription it adds.
		scheduler = new ScheduledThreadPoolExecutor(1);
		// Only loadSubscriptionsFromFile moves this to Started, and only when it adds at least one
		// subscription.
		adapterState = MachineAdapterState.NotStarted;
		
		// Load initial config file
		String xmlConfigFile = PREDIX_DATA_DIR + config.configFile();

		// The empty check matters because with no file name xmlConfigFile is only the data
		// directory; for example a data dir of /data and configFile hm/config.xml gives
		// /data/hm/config.xml.
		if (config.configFile() != null && !config.configFile().isEmpty() && (new File(xmlConfigFile)).exists()) {
			loadSubscriptionsFromFile(xmlConfigFile);
			ignoreXmlFileAdded = true;
		}

	}

	// The HealthMonitorConfiguration constructor throws MachineAdapterException for a missing or
	// unparsable file, and it propagates unchecked to the caller.
	void loadSubscriptionsFromFile(String xmlConfigFile) {
		HealthMonitorConfiguration configuration = new HealthMonitorConfiguration(xmlConfigFile);

		List<HealthMonitorDataNode> nodes = configuration.createNodes(uuid);

		List<HealthMonitorSubscription> subscriptions = configuration.createSubscriptions(this, nodes);
		
		// With no usable nodes nothing is registered and adapterState keeps its current value.
		if(null == nodes || nodes.isEmpty()) {
			return;
		}

		for (HealthMonitorDataNode node : nodes) {
			// Nodes go in before any subscription, because addDataSubscription rejects a
			// subscription naming a node absent from nodeMap.
			nodeMap.put(node.getNodeId(), node);
		}

		if(null == subscriptions || subscriptions.isEmpty()) {
			return;
		}

		for (HealthMonitorSubscription subscription : subscriptions) {
			// Each add schedules at once; if one throws, the ones added before it stay live and
			// state is not set to Started.
			addDataSubscription(subscription);
		}
		adapterState = MachineAdapterState.Started;
	}

	@Deactivate
	public synchronized void deactivate(ComponentContext ctx) {
		// Cancels and removes everything before the executor is shut down; the scheduler is not
		// recreated afterwards.
		dropXMLResources();		
		scheduler.shutdownNow();
		adapterState = MachineAdapterState.Stopped;
	}

	// Cancels every future with interruption, then removes each subscription so its listeners and
	// the manager are told, then clears the node and schedule maps; adapterState is left
	// unchanged.
	void dropXMLResources() {
		for(ScheduledFuture<?> future : scheduleMap.values()){
			future.cancel(true);
		}					
		// getSubscriptions returns a copy, so removeDataSubscription can modify subscriptionMap
		// inside this loop.
		for (IDataSubscription subsc : getSubscriptions()) {
			removeDataSubscription(subsc.getId());
		}
		nodeMap.clear();
		scheduleMap.clear();
	}
	
	@Override
	public UUID getId() {
		return this.uuid;
	}

	@Override
	public MachineAdapterInfo getInfo() {
		return this.info;
	}

	@Override
	public List<PDataNode> getNodes() {
		// A new list, so callers cannot change nodeMap; its order follows the HashMap and is
		// unspecified.
		return new ArrayList<PDataNode>(nodeMap.values());
	}

	@Override
	public MachineAdapterState getState() {
		return adapterState;
	}

	@Override
	public PDataValue readData(UUID nodeId) throws MachineAdapterException {
		if(!nodeMap.containsKey(nodeId)){
			String msg = _resources.getString("HealthMonitorAdapterImpl.node.not.found", nodeId);
			_logger.error(msg);
			throw new MachineAdapterException(msg);
		}
		
		HealthInfo healthInfo = new HealthInfo();
		// The cast holds because nodeMap is only filled with HealthMonitorDataNode objects in
		// loadSubscriptionsFromFile.
		return healthInfo.read((HealthMonitorDataNode) nodeMap.get(nodeId));
	}

	@Override
	public void writeData(UUID nodeId, PDataValue value) throws MachineAdapterException {
		// Every node is read-only; this always throws.
		String msg = _resources.getString("HealthMonitorAdapterImpl.node.write.not.supported");
		_logger.error(msg);
		throw new MachineAdapterException(msg);
	}
	
	@Override
	public List<IDataSubscription> getSubscriptions() {
		return new ArrayList<IDataSubscription>(subscriptionMap.values());
	}

	// Checks run in order: null gives IllegalArgumentException, then wrong type, duplicate id and
	// unknown node each give MachineAdapterException; only after all pass is it stored, scheduled
	// and announced.
	@Override
	public UUID addDataSubscription(IDataSubscription subscription) throws MachineAdapterException {
		
		//Check null subscription
		if(subscription == null){
			throw new IllegalArgumentException(_resources.getString("HealthMonitorAdapterImpl.null.subscription"));
		}
		
		//Check invalid subscription type
		if(!(subscription instanceof HealthMonitorSubscription)){
			String msg = _resources.getString("HealthMonitorAdapterImpl.invalid.subscription.type", subscription.toString());
			_logger.error(msg);
			throw new MachineAdapterException(msg);
		}
		
		//Check existing subscription
		if(subscriptionMap.containsKey(subscription.getId())){
			String msg = _resources.getString("HealthMonitorAdapterImpl.subscription.existing", subscription.getName());
			_logger.error(msg);
			throw new MachineAdapterException(msg);

		}
		
		//Check existing nodes
		for(PDataNode node : subscription.getSubscriptionNodes()){
			// A subscription with no nodes passes this loop and is scheduled; its task then
			// delivers an empty list each interval.
			if(!nodeMap.containsKey(node.getNodeId())){
				String msg = _resources.getString("HealthMonitorAdapterImpl.node.not.found", node.getName());
				_logger.error(msg);
				throw new MachineAdapterException(msg);
			}
		}
		
		//Add subscription to subscriptions map
		subscriptionMap.put(subscription.getId(), subscription);
		scheduleSubscription((HealthMonitorSubscription)subscription);
		
		// Notify adapter manager
		subscriptionAddedNotify(subscription);
		
		return subscription.getId();
	}

	@Override
	public void removeDataSubscription(UUID subscriptionId) {
		
		//Unschedule subscription
		HealthMonitorSubscription subscription = (HealthMonitorSubscription) subscriptionMap.get(subscriptionId);
		// An unknown id is ignored without error.
		if(subscription != null){
			
			ScheduledFuture<?> schedule = scheduleMap.get(subscription.getId());
			if(schedule != null){
				// Interrupts the task if it is running at that moment.
				schedule.cancel(true);
			}
			
			scheduleMap.remove(subscription.getId());
			
			// Only a Started subscription moves to Stopped; other states are kept.
			if(subscription.getState() == DataSubscriptionState.Started){
				subscription.setState(DataSubscriptionState.Stopped);	
			}
			
			// Listeners are told while the subscription is still in subscriptionMap.
			for(IDataSubscriptionListener listener : subscription.getDataSubscriptionListeners()){
				listener.onSubscriptionDelete(this, subscription.getId());
			}
		
			subscriptionMap.remove(subscriptionId);
			// Notify adapter manager
			subscriptionRemovedNotify(subscription);
		}
	}
	
	@Override
	public IDataSubscription getDataSubscription(UUID dataSubscriptionId) {
		// Null id gives IllegalArgumentException; an unknown id gives MachineAdapterException,
		// which is unchecked.
		if(dataSubscriptionId == null){
			throw new IllegalArgumentException(_resources.getString("HealthMonitorAdapterImpl.null.subscription.id"));
		}
		
		IDataSubscription subscription = subscriptionMap.get(dataSubscriptionId);

		if(subscription != null) {
			return subscription;
		} else {
			String msg = _resources.getString("HealthMonitorAdapterImpl.subscription_not_exist", dataSubscriptionId);
			_logger.error(msg);
			throw new MachineAdapterException(msg);
		}
	}

	@Override
	public void addDataSubscriptionListener(
			UUID dataSubscriptionId, IDataSubscriptionListener listener) throws MachineAdapterException{
		if(dataSubscriptionId == null){
			throw new IllegalArgumentException(_resources.getString("HealthMonitorAdapterImpl.null.subscription.id"));
		}
		
		if(listener == null){
			throw new IllegalArgumentException(_resources.getString("HealthMonitorAdapterImpl.null.listener"));
		}

		// The listener is added straight to the list rather than through
		// addDataSubscriptionListener, so adding the same listener twice registers it twice and it
		// gets each update twice.
		IDataSubscription subscription = subscriptionMap.get(dataSubscriptionId);

		if(subscription != null) {
			((HealthMonitorSubscription)subscription).getDataSubscriptionListeners().add(listener);

		} else {
			String msg = _resources.getString("HealthMonitorAdapterImpl.subscription_not_exist", dataSubscriptionId);
			_logger.error(msg);
			throw new MachineAdapterException(msg);
		}
	}
	
	@Override
	public void removeDataSubscriptionListener(UUID dataSubscriptionId,
			IDataSubscriptionListener listener) {
		// Unknown ids are ignored; List.remove drops only the first occurrence of the listener.
		if(subscriptionMap.containsKey(dataSubscriptionId)){
			((HealthMonitorSubscription)subscriptionMap.get(dataSubscriptionId)).getDataSubscriptionListeners().remove(listener);
		}
	}

	
	//Scheduling and Notification
	
	private void scheduleSubscription(HealthMonitorSubscription subscription){
		// Zero delay makes the first read happen at once; with an interval of 5000 the task then
		// runs 5000 ms after each run ends, and an interval of zero or less makes
		// scheduleWithFixedDelay throw IllegalArgumentException.
		long initialDelay = 0;
		
		Runnable task = new SubscriptionWorker(subscription);
		
		// Cancels any earlier task so only one runs per subscription id.
		if(scheduleMap.containsKey(subscription.getId())){
			scheduleMap.get(subscription.getId()).cancel(true);
		}
		
		ScheduledFuture<?> schedule = scheduler.scheduleWithFixedDelay(task, 
				initialDelay, subscription.getUpdateIntervalMillis(), TimeUnit.MILLISECONDS);
		
		scheduleMap.put(subscription.getId(), schedule);
		subscription.setState(DataSubscriptionState.Started);
	}
	
	// One worker per subscription, run repeatedly on the scheduler thread.
	private class SubscriptionWorker implements Runnable{
		HealthMonitorSubscription subscription;
		
		public SubscriptionWorker(HealthMonitorSubscription subscription) {
			this.subscription = subscription;
		}
		
		@Override
		public void run() {
			HealthInfo healthInfo = new HealthInfo();
			List<PDataValue> values = new ArrayList<PDataValue>();
			for(PDataNode node : subscription.getSubscriptionNodes()){
				// A failed read drops that node's value, so the list can be shorter than the node
				// list or empty; catching here also keeps an exception from escaping run, which
				// would stop further runs of the periodic task.
				try {
					values.add(healthInfo.read((HealthMonitorDataNode)node));
				} catch (MachineAdapterException e) {
					// Do nothing
				} catch (Exception e) {
					_logger.error(e.getMessage(), e);
				}
			}
			
			try {
				// notifyListeners does not catch per listener, so one throwing listener skips the
				// rest for this round; catching here keeps the schedule alive.
				subscription.notifyListeners(values);
			} catch (MachineAdapterException e) {
				// Do nothing
			} catch (Exception e) {
				_logger.error(e.getMessage(), e);
			}
			
		}
	}

	// Required reference; activate uses it first.
	@Reference
	public void setSecurityUtils(ISecurityUtils securityUtils) {
		this.securityUtils = securityUtils;
	}

	public void unsetSecurityUtils(ISecurityUtils securityUtilsService) {
		this.securityUtils = null;
	}

	// Metatype definition whose ids are the KEY_ constants; an empty configFile means activate
	// loads nothing and getXmlFilesList returns null.
	@Meta.OCD(localization = "OSGI-INF/l10n/bundle", name = "%component.name")
	static interface Config {
		static final String DEFAULT_NAME = "Health Monitor Machine Adapter";
		static final String DEFAULT_DESC = "";

		@Meta.AD(name = "%configFile.name", description = "%configFile.description", id = KEY_CONFIG_FILE_PATH, required = false, deflt = "")
		public String configFile();

		@Meta.AD(name = "%adapterName.name", description = "%adapterName.description", id = KEY_ADAPTER_NAME, required = false, deflt = DEFAULT_NAME)
		public String adapterName();

		@Meta.AD(name = "%adapterDescription.name", description = "%adapterDescription.description", id = KEY_ADAPTER_DESC, required = false, deflt = DEFAULT_DESC)
		public String adapterDescription();

	}

	@Override
	public void xmlFileAdded(String xmlFile) {
		if (!ignoreXmlFileAdded) {		
			// Runs the file access and scheduling with this bundle's permissions rather than those
			// of the calling code.
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					String xmlConfigFile = PREDIX_DATA_DIR + config.configFile();
					loadSubscriptionsFromFile(xmlConfigFile);
					return null;
				}
			});
		}
	}		

	@Override
	public void xmlFileUpdated(String xmlFile) {
		// Delete runs first and clears ignoreXmlFileAdded, so the add that follows always reloads,
		// giving every node and subscription new ids.
		xmlFileDeleted(xmlFile);
		xmlFileAdded(xmlFile);
	}

	@Override
	public void xmlFileDeleted(String xmlFile) {
		// Cleared before dropping, so any later xmlFileAdded loads the file again.
		ignoreXmlFileAdded = false;
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				dropXMLResources();
				return null;
			}
		});
	}	

	@Override
	public String[] getXmlFilesList() {					
		String xmlFile = config.configFile();
		if (null != xmlFile && !xmlFile.isEmpty()) {
			// Only the last name element is returned, for example config.xml for hm/config.xml.
			return new String[]{new File(config.configFile()).getName()};
		}

		return null;		
	}

}
