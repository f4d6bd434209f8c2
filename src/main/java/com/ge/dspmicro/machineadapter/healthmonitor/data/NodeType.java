package com.ge.dspmicro.machineadapter.healthmonitor.data;

/**
 * Health quantities a data node reports.
 */
public enum NodeType {
	/**
	 * HealthInfo.read treats every constant other than CPU_USAGE and MEMORY_USAGE as a disk node.
	 */
	CPU_USAGE, MEMORY_USAGE, DISK_USAGE
}
