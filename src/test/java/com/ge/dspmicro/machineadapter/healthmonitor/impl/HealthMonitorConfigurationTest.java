/*
 * Tests HealthMonitorConfiguration directly, using the adapter test's write and node helpers to
 * place XML files in a temporary folder. One test shows that a node with an unknown type is
 * dropped, that a subscription then skips its name, and that an interval without intervalIsMillis
 * is read as seconds. The other checks the exception messages for a missing file and a truncated
 * one.
 */
package com.ge.dspmicro.machineadapter.healthmonitor.impl;

import static com.ge.dspmicro.machineadapter.healthmonitor.impl.HealthMonitorAdapterTest.node;
import static com.ge.dspmicro.machineadapter.healthmonitor.impl.HealthMonitorAdapterTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.machineadapter.healthmonitor.data.HealthMonitorDataNode;
import com.ge.dspmicro.machineadapter.healthmonitor.data.HealthMonitorSubscription;
import com.ge.dspmicro.machineadapter.healthmonitor.data.NodeType;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HealthMonitorConfigurationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void skipsUnknownNodesAndConvertsSeconds() throws IOException {
		// GPU_USAGE names no NodeType, so that node is dropped. The subscription omits
		// intervalIsMillis, which leaves it false.
		File file = write(folder, "c.xml", node("gpu", "GPU_USAGE", "") + node("disk", "DISK_USAGE", "/data"),
				"<dataSubscriptionConfig><name>s</name><updateInterval>2</updateInterval><nodeName>gpu</nodeName><nodeName>disk</nodeName></dataSubscriptionConfig>");
		HealthMonitorConfiguration configuration = new HealthMonitorConfiguration(file.getPath());
		// Each node is built with the given adapter id.
		List<HealthMonitorDataNode> nodes = configuration.createNodes(UUID.randomUUID());
		assertEquals(1, nodes.size());
		assertEquals(NodeType.DISK_USAGE, nodes.get(0).getNodeType());
		assertEquals("/data", nodes.get(0).getDrive());
		// A null adapter is enough for building subscriptions. The list equality shows that the
		// unknown node's name was skipped.
		HealthMonitorSubscription subscription = configuration.createSubscriptions(null, nodes).get(0);
		assertEquals("s", subscription.getName());
		// 2 seconds times 1000 gives 2000 ms.
		assertEquals(2000, subscription.getUpdateIntervalMillis());
		assertEquals(nodes, subscription.getSubscriptionNodes());
	}

	@Test
	public void refusesMissingAndMalformedFiles() throws IOException {
		File missing = new File(folder.getRoot(), "missing.xml");
		// The constructor reads the file at once, so a missing path fails there with the path in
		// the message.
		MachineAdapterException e = assertThrows(MachineAdapterException.class, () -> new HealthMonitorConfiguration(missing.getPath()));
		assertTrue(e.getMessage(), e.getMessage().contains("not found: " + missing.getPath()));
		File malformed = folder.newFile("malformed.xml");
		// The root element is never closed, so parsing fails and the message names the file.
		Files.write(malformed.toPath(), "<healthMonitorAdapterConfig><dataNodeConfigs>".getBytes());
		e = assertThrows(MachineAdapterException.class, () -> new HealthMonitorConfiguration(malformed.getPath()));
		assertTrue(e.getMessage(), e.getMessage().contains("Failed parsing configuration file: " + malformed.getPath()));
	}
}
