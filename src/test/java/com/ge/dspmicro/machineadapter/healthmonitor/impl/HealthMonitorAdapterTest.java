/*
 * Tests HealthMonitorAdapter against a temporary folder. Each activation writes a configuration
 * with four nodes, one of them on a drive that does not exist, and one subscription of two nodes
 * every 20 ms. It then points predix.data.dir at the folder and activates through the example's
 * proxy context. The tests cover info and state, readings, refused writes, subscription checks,
 * listener delivery and removal, XML file events, deactivation and the bundle descriptors. The
 * @After hook deactivates whatever adapter a test left active.
 */
package com.ge.dspmicro.machineadapter.healthmonitor.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.device.api.xmlmonitor.IXmlListener;
import com.ge.dspmicro.machineadapter.healthmonitor.HealthMonitorExample;
import com.ge.dspmicro.machineadapter.healthmonitor.data.HealthMonitorDataNode;
import com.ge.dspmicro.machineadapter.healthmonitor.data.HealthMonitorSubscription;
import com.ge.dspmicro.machineadapter.healthmonitor.data.NodeType;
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

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.component.ComponentContext;

public class HealthMonitorAdapterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HealthMonitorAdapter adapter;
	private ComponentContext ctx;
	/**
	 * Holds pid@location as passed to the security callback during activate.
	 */
	private String bound;

	/**
	 * Both wrapper elements are always written, and the fragments are inserted raw, so an empty
	 * string gives an empty list. An existing file is overwritten, which followsTheXmlFile relies
	 * on to change the configuration.
	 */
	static File write(TemporaryFolder folder, String name, String nodes, String subscriptions) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), ("<healthMonitorAdapterConfig><dataNodeConfigs>" + nodes + "</dataNodeConfigs><dataSubscriptionConfigs>"
				+ subscriptions + "</dataSubscriptionConfigs></healthMonitorAdapterConfig>").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * The drive element is always present; for CPU and memory nodes it is empty.
	 */
	static String node(String name, String nodeType, String drive) {
		return "<dataNode><name>" + name + "</name><nodeType>" + nodeType + "</nodeType><drive>" + drive + "</drive></dataNode>";
	}

	private void activate(String configFile) throws IOException {
		// The file is always named health.xml, whatever configFile says, so another name checks
		// activation against a missing file. intervalIsMillis makes 20 mean 20 ms, fast enough for
		// the listener test.
		write(folder, "health.xml", node("cpu", "CPU_USAGE", "") + node("memory", "MEMORY_USAGE", "") + node("disk", "DISK_USAGE", "/")
				+ node("lost", "DISK_USAGE", "/no/such/drive"), "<dataSubscriptionConfig><name>health</name><updateInterval>20</updateInterval>"
				+ "<intervalIsMillis>true</intervalIsMillis><nodeName>cpu</nodeName><nodeName>disk</nodeName></dataSubscriptionConfig>");
		System.setProperty("predix.data.dir", folder.getRoot().getPath());
		adapter = new HealthMonitorAdapter();
		// The callback records what it is handed instead of binding anything.
		adapter.setSecurityUtils((pid, location) -> bound = pid + "@" + location);
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(HealthMonitorAdapter.KEY_CONFIG_FILE_PATH, configFile);
		properties.put(HealthMonitorAdapter.KEY_ADAPTER_DESC, "test");
		ctx = HealthMonitorExample.context(properties, "file:hm.jar", "1.2.3");
		adapter.activate(ctx);
	}

	private HealthMonitorSubscription subscription() {
		// Assumes activate created at least one subscription, all of the adapter's own type.
		return (HealthMonitorSubscription) adapter.getSubscriptions().get(0);
	}

	/**
	 * Runs after each test, passed or failed, so the subscriptions started by activate are
	 * stopped.
	 */
	@After
	public void deactivate() {
		if (adapter != null) {
			adapter.deactivate(ctx);
		}
	}

	@Test
	public void activateLoadsNodesAndSubscriptions() throws IOException {
		activate("health.xml");
		assertEquals("com.ge.dspmicro.machineadapter.healthmonitor@file:hm.jar", bound);
		MachineAdapterInfo info = adapter.getInfo();
		// The name is fixed, the description comes from KEY_ADAPTER_DESC and the version comes
		// from the proxied bundle.
		assertEquals(Arrays.asList("Health Monitor Machine Adapter", "test", "1.2.3"), Arrays.asList(info.getName(), info.getDescription(), info.getVersion()));
		assertEquals(MachineAdapterState.Started, adapter.getState());
		assertEquals(4, adapter.getNodes().size());
		assertEquals(1, adapter.getSubscriptions().size());
		assertEquals("health", subscription().getName());
		assertEquals(2, subscription().getSubscriptionNodes().size());
		assertEquals(DataSubscriptionState.Started, subscription().getState());
	}

	@Test
	public void activateWithoutFileDoesNotStart() throws IOException {
		// Both an empty path and a name absent from the folder must leave the adapter NotStarted,
		// with no nodes and no subscriptions.
		for (String configFile : new String[] {"", "missing.xml"}) {
			activate(configFile);
			assertEquals(MachineAdapterState.NotStarted, adapter.getState());
			assertTrue(adapter.getNodes().isEmpty());
			assertTrue(adapter.getSubscriptions().isEmpty());
		}
	}

	@Test
	public void readDataGivesThisMachinesUsage() throws IOException {
		activate("health.xml");
		for (PDataNode node : adapter.getNodes()) {
			// The lost node's drive does not exist, so File reports a total space of 0.
			// usedPercent then gives -1, and read turns that into an exception.
			if (node.getName().equals("lost")) {
				assertThrows(MachineAdapterException.class, () -> adapter.readData(node.getNodeId()));
			} else {
				PDataValue value = adapter.readData(node.getNodeId());
				assertEquals(node.getNodeId(), value.getNodeId());
				// The value is a Double because HealthInfo boxes its double percent.
				double percent = (Double) value.getValue();
				assertTrue(node.getName() + " " + percent, percent >= 0 && percent <= 100);
			}
		}
		// An id that matches no node is refused.
		assertThrows(MachineAdapterException.class, () -> adapter.readData(UUID.randomUUID()));
	}

	@Test
	public void writeDataIsRefused() throws IOException {
		activate("health.xml");
		MachineAdapterException e = assertThrows(MachineAdapterException.class, () -> adapter.writeData(adapter.getNodes().get(0).getNodeId(), null));
		assertTrue(e.getMessage().contains("not supported"));
	}

	@Test
	public void addDataSubscriptionChecksTheSubscription() throws IOException {
		activate("health.xml");
		// In turn, these are refused: null, a subscription of another type, the one already added,
		// and one whose node is not among the adapter's nodes. The count staying at 1 shows that
		// none of them was kept.
		assertThrows(IllegalArgumentException.class, () -> adapter.addDataSubscription(null));
		assertThrows(MachineAdapterException.class, () -> adapter.addDataSubscription(new IDataSubscription() {
			public UUID getId() {
				return UUID.randomUUID();
			}

			public String getName() {
				return "foreign";
			}

			public List<PDataNode> getSubscriptionNodes() {
				return adapter.getNodes();
			}
		}));
		assertThrows(MachineAdapterException.class, () -> adapter.addDataSubscription(subscription()));
		HealthMonitorSubscription other = new HealthMonitorSubscription(adapter);
		other.setNodes(Arrays.<PDataNode>asList(new HealthMonitorDataNode(adapter.getId(), "other", UUID.randomUUID(), NodeType.CPU_USAGE, null)));
		assertThrows(MachineAdapterException.class, () -> adapter.addDataSubscription(other));
		// A null id is an illegal argument, while an id that is not registered throws the adapter
		// exception.
		assertThrows(IllegalArgumentException.class, () -> adapter.getDataSubscription(null));
		assertThrows(MachineAdapterException.class, () -> adapter.getDataSubscription(other.getId()));
		assertEquals(1, adapter.getSubscriptions().size());

		// Once it uses the adapter's own nodes, the same object is accepted, keeps its id and is
		// started.
		other.setNodes(adapter.getNodes());
		other.setUpdateIntervalMillis(50);
		assertEquals(other.getId(), adapter.addDataSubscription(other));
		assertEquals(DataSubscriptionState.Started, other.getState());
		assertEquals(2, adapter.getSubscriptions().size());
	}

	static class Recorder implements IDataSubscriptionListener {
		/**
		 * CopyOnWriteArrayList lets the test read these lists while updates are appended from the
		 * delivering thread. Each update is recorded as the properties text plus the number of
		 * values.
		 */
		List<String> updates = new CopyOnWriteArrayList<String>();
		List<UUID> deleted = new CopyOnWriteArrayList<UUID>();

		public void onDataUpdate(ISubscriptionMachineAdapter adapter, Map<String, String> properties, List<PDataValue> values) {
			updates.add(properties + " " + values.size());
		}

		public void onSubscriptionDelete(ISubscriptionMachineAdapter adapter, UUID subscriptionId) {
			deleted.add(subscriptionId);
		}
	}

	@Test
	public void listenersGetUpdatesUntilRemoved() throws Exception {
		activate("health.xml");
		HealthMonitorSubscription subscription = subscription();
		UUID id = subscription.getId();
		Recorder kept = new Recorder();
		Recorder removed = new Recorder();
		assertThrows(IllegalArgumentException.class, () -> adapter.addDataSubscriptionListener(null, kept));
		assertThrows(IllegalArgumentException.class, () -> adapter.addDataSubscriptionListener(id, null));
		adapter.addDataSubscriptionListener(id, kept);
		adapter.addDataSubscriptionListener(id, removed);
		// Polls every 20 ms, at most 100 times or about 2 s, until the recorder to be removed has
		// seen two updates.
		for (int i = 0; i < 100 && removed.updates.size() < 2; i++) {
			Thread.sleep(20);
		}
		adapter.removeDataSubscriptionListener(id, removed);
		// The first pause lets an update already under way land. After that, the count must not
		// grow, while the kept listener goes on receiving updates.
		Thread.sleep(100);
		int count = removed.updates.size();
		Thread.sleep(100);
		assertEquals(count, removed.updates.size());
		assertTrue(kept.updates.size() > count);
		// There is one property, the subscription name, and one value for each subscribed node,
		// cpu and disk.
		assertEquals("{subscription=health} 2", kept.updates.get(0));

		// Only listeners still attached hear of the deletion, and the subscription ends Stopped.
		adapter.removeDataSubscription(id);
		assertEquals(Arrays.asList(id), kept.deleted);
		assertTrue(removed.deleted.isEmpty());
		assertTrue(adapter.getSubscriptions().isEmpty());
		assertEquals(DataSubscriptionState.Stopped, subscription.getState());
	}

	@Test
	public void followsTheXmlFile() throws IOException {
		activate("health.xml");
		assertArrayEquals(new String[] {"health.xml"}, adapter.getXmlFilesList());
		// Adding the already loaded file reloads it without duplicates: there are still four nodes
		// and one subscription.
		adapter.xmlFileAdded("health.xml");
		assertEquals(4, adapter.getNodes().size());
		assertEquals(1, adapter.getSubscriptions().size());

		// Rewrites the file with one node and no subscriptions; the update replaces both sets.
		write(folder, "health.xml", node("cpu", "CPU_USAGE", ""), "");
		adapter.xmlFileUpdated("health.xml");
		assertEquals("cpu", adapter.getNodes().get(0).getName());
		assertEquals(1, adapter.getNodes().size());
		assertTrue(adapter.getSubscriptions().isEmpty());

		// Deleting the file clears the nodes, and adding it again brings them back.
		adapter.xmlFileDeleted("health.xml");
		assertTrue(adapter.getNodes().isEmpty());
		adapter.xmlFileAdded("health.xml");
		assertEquals(1, adapter.getNodes().size());
	}

	@Test
	public void deactivateStops() throws IOException {
		activate("health.xml");
		HealthMonitorSubscription subscription = subscription();
		adapter.deactivate(ctx);
		assertEquals(MachineAdapterState.Stopped, adapter.getState());
		assertEquals(DataSubscriptionState.Stopped, subscription.getState());
		assertTrue(adapter.getNodes().isEmpty());
		assertTrue(adapter.getSubscriptions().isEmpty());
	}

	@Test
	public void bundleDescribesTheComponent() throws Exception {
		String component = resource("OSGI-INF/com.ge.dspmicro.machineadapter.healthmonitor.xml");
		for (String expected : new String[] {"name=\"com.ge.dspmicro.machineadapter.healthmonitor\"", "configuration-policy=\"require\"",
				"<provide interface=\"" + ISubscriptionMachineAdapter.class.getName(), "<provide interface=\"" + IMachineAdapter.class.getName(),
				"<provide interface=\"" + IXmlListener.class.getName(), "interface=\"" + ISecurityUtils.class.getName()}) {
			assertTrue(expected, component.contains(expected));
		}
		Properties l10n = new Properties();
		l10n.load(getClass().getResourceAsStream("/OSGI-INF/l10n/bundle.properties"));
		// Captures each "%key" in the metatype descriptor. Every key must be in the localization
		// file, and exactly 7 are expected.
		Matcher keys = Pattern.compile("\"%([^\"]+)\"").matcher(resource("OSGI-INF/metatype/com.ge.dspmicro.machineadapter.healthmonitor.xml"));
		int count = 0;
		for (; keys.find(); count++) {
			assertTrue(keys.group(1), l10n.containsKey(keys.group(1)));
		}
		assertEquals(7, count);
	}

	/**
	 * Reads a test resource from the classpath as UTF-8 text.
	 */
	private String resource(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get(getClass().getResource("/" + name).toURI())), StandardCharsets.UTF_8);
	}
}
