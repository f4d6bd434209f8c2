// Stand-in for the Predix Machine SDK, which no registry serves: only the members this adapter calls.
package com.ge.dspmicro.machinegateway.api.adapter;

public enum DataSubscriptionState {
	NotStarted, Started, Stopped
}
