package com.ge.dspmicro.machineadapter.healthmonitor.util;

import com.ge.dspmicro.machineadapter.healthmonitor.data.HealthMonitorDataNode;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterException;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;

/**
 * Reads this machine's CPU, memory and disk usage.
 */
public class HealthInfo {
	private final static HealthMonitorResources _resources = HealthMonitorResources.getInstance();
	
	/**
	 * Reads the usage reported by a node
	 * @param node Data node
	 * @return Usage in percent
	 * @throws MachineAdapterException If the usage cannot be read
	 */
	public PDataValue read(HealthMonitorDataNode node) throws MachineAdapterException {
		// The cast needs a JVM whose bean is the com.sun.management one; any other bean throws
		// ClassCastException.
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		double percent;
		switch (node.getNodeType()) {
		case CPU_USAGE:
			// The load is a fraction from 0 to 1, or negative when unavailable. For example, 0.25
			// becomes 25.
			percent = os.getSystemCpuLoad() * 100;
			break;
		case MEMORY_USAGE:
			percent = usedPercent(os.getTotalPhysicalMemorySize(), os.getFreePhysicalMemorySize());
			break;
		default:
			File drive = new File(node.getDrive());
			percent = usedPercent(drive.getTotalSpace(), drive.getFreeSpace());
		}
		
		// Written as a negated >= so that NaN fails too. A negative load or the -1 from
		// usedPercent ends in an exception.
		if (!(percent >= 0)) {
			throw new MachineAdapterException(_resources.getString("HealthInfo.read.failed", node.getName()));
		}
		return new PDataValue(node.getNodeId(), percent);
	}
	
	private static double usedPercent(long total, long free) {
		// Total 200 and free 50 give 75.0. A zero total, which File gives for a path that does not
		// exist, gives -1.
		return total > 0 ? 100.0 * (total - free) / total : -1;
	}
}
