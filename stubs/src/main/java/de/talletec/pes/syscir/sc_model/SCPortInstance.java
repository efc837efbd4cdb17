// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model;

import de.talletec.pes.syscir.sc_model.variables.SCClassInstance;
import de.talletec.pes.syscir.sc_model.variables.SCKnownType;

import java.util.ArrayList;
import java.util.List;

/**
 * The port of one class instance with the instances bound to it.
 */
public class SCPortInstance implements SCConnectionInterface {
	private final SCPort port;
	private final List<SCClassInstance> moduleInstances = new ArrayList<SCClassInstance>();
	private final List<SCKnownType> channels = new ArrayList<SCKnownType>();

	public SCPortInstance(SCPort port) {
		this.port = port;
	}

	public SCPort getPortSocket() {
		return port;
	}

	/**
	 * Binds an instance to the port, as "inst.port(chan)" in sc_main does.
	 */
	public void bind(SCClassInstance bound) {
		moduleInstances.add(bound);
		if (bound instanceof SCKnownType) {
			channels.add((SCKnownType) bound);
		}
	}

	/**
	 * @return All bound instances in binding order.
	 */
	public List<SCClassInstance> getModuleInstances() {
		return moduleInstances;
	}

	/**
	 * @return The bound channels (the bound instances of channel types) in binding order.
	 */
	public List<SCKnownType> getChannels() {
		return channels;
	}
}
