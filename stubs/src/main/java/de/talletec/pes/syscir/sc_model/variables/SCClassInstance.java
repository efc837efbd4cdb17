// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model.variables;

import de.talletec.pes.syscir.sc_model.SCClass;
import de.talletec.pes.syscir.sc_model.SCConnectionInterface;
import de.talletec.pes.syscir.sc_model.SCPORTSCSOCKETTYPE;
import de.talletec.pes.syscir.sc_model.SCPort;
import de.talletec.pes.syscir.sc_model.SCPortInstance;
import de.talletec.pes.syscir.sc_model.SCSocketInstance;
import de.talletec.pes.syscir.sc_model.SCVariable;

import java.util.HashMap;
import java.util.Map;

/**
 * An instance of a class: a top-level instance of sc_main, a member or a local variable. It has
 * one port instance per port of its class and one socket instance per socket.
 */
public class SCClassInstance extends SCVariable {
	private final SCClass scclass;
	private final Map<String, SCConnectionInterface> portSocketInstances = new HashMap<String, SCConnectionInterface>();

	public SCClassInstance(String name, SCClass scclass) {
		super(name, scclass.getName());
		this.scclass = scclass;
		for (SCPort port : scclass.getPorts()) {
			portSocketInstances.put(port.getName(), port.getConType() == SCPORTSCSOCKETTYPE.SC_SOCKET
					? new SCSocketInstance(this) : new SCPortInstance(port));
		}
	}

	public SCClass getSCClass() {
		return scclass;
	}

	/**
	 * @return The number of initial values (constructor arguments) of the declaration.
	 */
	public int getInitialValueCount() {
		return getDeclaration().getInitialValues().size();
	}

	/**
	 * @return The port or socket instance of that name, or null.
	 */
	public SCConnectionInterface getPortSocketInstanceByName(String name) {
		return portSocketInstances.get(name);
	}

	@Override
	public boolean isSCModule() {
		return scclass.isSCModule();
	}

	@Override
	public boolean isChannel() {
		return scclass.isChannel();
	}

	@Override
	public String toString() {
		return getName();
	}
}
