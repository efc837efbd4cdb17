// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model.variables;

import de.talletec.pes.syscir.sc_model.SCVariable;

/**
 * An sc_event, or an entry of a static sensitivity list, which names an event or a port.
 */
public class SCEvent extends SCVariable {

	public SCEvent(String name) {
		super(name, "sc_event");
	}
}
