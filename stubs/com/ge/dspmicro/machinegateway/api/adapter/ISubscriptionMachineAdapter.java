// Stand-in for the Predix Machine SDK, which no registry serves: only the members this adapter calls.
package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.List;
import java.util.UUID;

/**
 * A machine adapter that pushes node values to the listeners of its subscriptions.
 */
public interface ISubscriptionMachineAdapter extends IMachineAdapter {
	List<IDataSubscription> getSubscriptions();

	UUID addDataSubscription(IDataSubscription subscription) throws MachineAdapterException;

	void removeDataSubscription(UUID subscriptionId);

	IDataSubscription getDataSubscription(UUID dataSubscriptionId);

	void addDataSubscriptionListener(UUID dataSubscriptionId, IDataSubscriptionListener listener) throws MachineAdapterException;

	void removeDataSubscriptionListener(UUID dataSubscriptionId, IDataSubscriptionListener listener);
}
