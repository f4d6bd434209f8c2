// Stand-in for the Predix Machine SDK, which no registry serves: only the members this adapter calls.
package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataNode;

import java.util.List;
import java.util.UUID;

/**
 * A named group of data nodes whose values are pushed to listeners.
 */
public interface IDataSubscription {
	UUID getId();

	String getName();

	List<PDataNode> getSubscriptionNodes();
}
