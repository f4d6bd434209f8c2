// Stand-in for the Predix Machine SDK, which no registry serves: only the members this adapter calls.
package com.ge.dspmicro.machinegateway.api.adapter;

public class MachineAdapterException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MachineAdapterException(String message) {
		super(message);
	}

	public MachineAdapterException(String message, Throwable cause) {
		super(message, cause);
	}
}
