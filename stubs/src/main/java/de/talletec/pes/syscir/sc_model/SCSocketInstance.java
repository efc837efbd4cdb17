// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model;

import de.talletec.pes.syscir.sc_model.variables.SCClassInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * A TLM socket of one class instance with the sockets bound to it.
 */
public class SCSocketInstance implements SCConnectionInterface {
	private final SCClassInstance owner;
	private final List<SCSocketInstance> bound = new ArrayList<SCSocketInstance>();

	public SCSocketInstance(SCClassInstance owner) {
		this.owner = owner;
	}

	public SCClassInstance getOwner() {
		return owner;
	}

	/**
	 * Binds two sockets to each other, as "initiator.socket.bind(target.socket)" in sc_main does:
	 * calls through either socket reach the owner of the other.
	 */
	public void bind(SCSocketInstance other) {
		bound.add(other);
		other.bound.add(this);
	}

	/**
	 * @return The sockets bound to this one; the list may be edited.
	 */
	public List<SCSocketInstance> getPortSocketInstances() {
		return bound;
	}
}
