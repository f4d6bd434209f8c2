// Stand-in for the Predix Machine SDK, which no registry serves: only the members this adapter calls.
package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Receives the values of a subscription's nodes.
 */
public interface IDataSubscriptionListener {
	void onDataUpdate(ISubscriptionMachineAdapter adapter, Map<String, String> properties, List<PDataValue> values);

	void onSubscriptionDelete(ISubscriptionMachineAdapter adapter, UUID subscriptionId);
}
