/*
 * Names a channel that is always created with the broadcast flag set.
 */
package de.talletec.pes.state.model;

/**
 * A broadcast channel; the same as new TAChannel(name, true).
 */
public class TABroadcastChannel extends TAChannel {

	public TABroadcastChannel(String name) {
		super(name, true);
	}
}
