// Stand-in for the Predix Machine SDK, which no registry serves: only the members this adapter calls.
package com.ge.dspmicro.machinegateway.api.adapter;

/**
 * Base of subscription machine adapters. The host's adapter manager, which these
 * notifications are for, is not part of this stand-in, so they go nowhere.
 */
public abstract class AbstractSubscriptionMachineAdapter implements ISubscriptionMachineAdapter {
	/**
	 * Tells the adapter manager that a subscription was added.
	 * @param subscription Added subscription
	 */
	protected void subscriptionAddedNotify(IDataSubscription subscription) {
	}

	/**
	 * Tells the adapter manager that a subscription was removed.
	 * @param subscription Removed subscription
	 */
	protected void subscriptionRemovedNotify(IDataSubscription subscription) {
	}
}
