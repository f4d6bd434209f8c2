// Stand-in for the Predix Machine SDK, which no registry serves: only the members this adapter calls.
package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;
import java.util.UUID;

/**
 * A machine adapter: a set of data nodes that can be read and written.
 */
public interface IMachineAdapter {
	UUID getId();

	MachineAdapterInfo getInfo();

	List<PDataNode> getNodes();

	MachineAdapterState getState();

	PDataValue readData(UUID nodeId) throws MachineAdapterException;

	void writeData(UUID nodeId, PDataValue value) throws MachineAdapterException;
}
