/*
 * Runs the health monitor adapter from a plain main method. It sets the data directory and the
 * configuration path, then activates the adapter through a component context made of reflective
 * proxies. It prints the adapter's info and each node's reading, and attaches a printing listener
 * to every subscription. After waiting through about two of the longest update intervals, it tries
 * a write and reports one XML file change by hand. It then prints the nodes again and deactivates
 * the adapter.
 */
package com.ge.dspmicro.machineadapter.healthmonitor;

import com.ge.dspmicro.machineadapter.healthmonitor.data.HealthMonitorSubscription;
import com.ge.dspmicro.machineadapter.healthmonitor.impl.HealthMonitorAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterException;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterInfo;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.lang.reflect.Proxy;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.service.component.ComponentContext;

/**
 * Stand-in for the host, Predix Machine: activates the adapter with a configuration, reads its
 * nodes, listens to its subscriptions, plays the XML file monitor and deactivates it.
 * Arguments: the Predix data directory (default .) and the XML file within it.
 */
public class HealthMonitorExample {

	public static void main(String[] args) throws InterruptedException {
		// The tests put the XML file in the directory named here and pass only its name, so this
		// must be set before activate. The second argument names the file within this directory.
		System.setProperty("predix.data.dir", args.length > 0 ? args[0] : ".");
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(HealthMonitorAdapter.KEY_CONFIG_FILE_PATH, args.length > 1 ? args[1]
				: "configuration/machine/com.ge.dspmicro.machineadapter.healthmonitor-0.xml");

		final HealthMonitorAdapter adapter = new HealthMonitorAdapter();
		adapter.setSecurityUtils((pid, location) -> System.out.println("Configuration " + pid + " bound to " + location));
		// The location reaches the security callback, and the version string becomes the version
		// in the adapter's info, as the adapter test checks with 1.2.3.
		ComponentContext ctx = context(properties, "file:healthmonitor.jar", "1.0.0");
		adapter.activate(ctx);
		MachineAdapterInfo info = adapter.getInfo();
		System.out.println("Adapter " + info.getName() + " (" + info.getUniqueName() + " " + info.getVersion() + "): "
				+ info.getDescription() + " state " + adapter.getState());
		printNodes(adapter);

		// Ends as the largest update interval over all subscriptions, in milliseconds, or 0 if
		// there are none. The cast holds only for subscriptions the adapter built itself.
		long interval = 0;
		for (IDataSubscription subscription : adapter.getSubscriptions()) {
			interval = Math.max(interval, ((HealthMonitorSubscription) subscription).getUpdateIntervalMillis());
			adapter.addDataSubscriptionListener(subscription.getId(), new IDataSubscriptionListener() {
				@Override
				public void onDataUpdate(ISubscriptionMachineAdapter source, Map<String, String> props, List<PDataValue> values) {
					// The properties carry the subscription name under the key subscription, as
					// the test's expected {subscription=health} shows.
					StringBuilder sb = new StringBuilder("Update " + props.get("subscription") + ":");
					for (PDataValue value : values) {
						sb.append(' ').append(nodeName(source, value.getNodeId())).append('=').append(value.getValue());
					}
					System.out.println(sb);
				}

				@Override
				public void onSubscriptionDelete(ISubscriptionMachineAdapter source, UUID subscriptionId) {
					System.out.println("Subscription deleted: " + subscriptionId);
				}
			});
		}
		// Gives each subscription time to fire about twice. With a longest interval of 2000 ms
		// this waits 2*2000+500 = 4500 ms, and with no subscriptions it waits only 500 ms.
		Thread.sleep(2 * interval + 500);

		try {
			// The adapter refuses writes, so the exception's message is printed. get(0) needs at
			// least one node.
			adapter.writeData(adapter.getNodes().get(0).getNodeId(), null);
		} catch (MachineAdapterException e) {
			System.out.println("Write refused: " + e.getMessage());
		}

		System.out.println("XML file updated: " + adapter.getXmlFilesList()[0]);
		// Calls the file monitor callback as the host would, so the adapter reloads its nodes and
		// subscriptions from the file. The files list must not be empty.
		adapter.xmlFileUpdated(adapter.getXmlFilesList()[0]);
		printNodes(adapter);
		adapter.deactivate(ctx);
		System.out.println("State " + adapter.getState());
	}

	/**
	 * Makes the component context the host hands to activate
	 * @param properties Configuration properties
	 * @param location Bundle location
	 * @param version Bundle version
	 * @return Component context
	 */
	public static ComponentContext context(final Dictionary<String, Object> properties, final String location, final String version) {
		// Builds the chain that activate walks: the context gives the properties and a
		// BundleContext, whose getBundle gives a Bundle with the location and a parsed Version. A
		// version string that cannot be parsed makes the Version constructor throw
		// IllegalArgumentException.
		final Bundle bundle = proxy(Bundle.class, "getLocation", location, "getVersion", new Version(version));
		final BundleContext bundleContext = proxy(BundleContext.class, "getBundle", bundle);
		return proxy(ComponentContext.class, "getProperties", properties, "getBundleContext", bundleContext);
	}

	/**
	 * Makes an object of an interface that answers the named methods with the given values
	 * @param type Interface
	 * @param answers Method names, each followed by its value
	 * @return Proxy of the interface
	 */
	private static <T> T proxy(Class<T> type, final Object... answers) {
		// Scans answers as name/value pairs. For (getLocation, loc, getVersion, v), a getVersion
		// call matches at i = 2 and returns v. Arguments are ignored, and any method not named,
		// including toString and equals, throws UnsupportedOperationException.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, a) -> {
			for (int i = 0; i < answers.length; i += 2) {
				if (answers[i].equals(method.getName())) {
					return answers[i + 1];
				}
			}
			throw new UnsupportedOperationException(method.getName());
		}));
	}

	private static void printNodes(HealthMonitorAdapter adapter) {
		for (PDataNode node : adapter.getNodes()) {
			try {
				// A failed read, such as one on a missing drive, is printed and the loop goes on.
				System.out.println("Node " + node.getName() + " = " + adapter.readData(node.getNodeId()).getValue());
			} catch (MachineAdapterException e) {
				System.out.println("Node " + node.getName() + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Linear search over the current nodes; it falls back to the UUID text when no node has that
	 * id.
	 */
	private static String nodeName(ISubscriptionMachineAdapter adapter, UUID nodeId) {
		for (PDataNode node : adapter.getNodes()) {
			if (node.getNodeId().equals(nodeId)) {
				return node.getName();
			}
		}
		return nodeId.toString();
	}
}
