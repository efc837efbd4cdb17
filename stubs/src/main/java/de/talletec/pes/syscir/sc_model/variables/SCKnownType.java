// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model.variables;

import de.talletec.pes.syscir.sc_model.SCClass;

/**
 * An instance of a channel type: sc_signal, sc_fifo, sc_clock or a primitive channel class of the
 * design. Ports bound to it list it among their channels.
 */
public class SCKnownType extends SCClassInstance {

	public SCKnownType(String name, SCClass scclass) {
		super(name, scclass);
	}
}
