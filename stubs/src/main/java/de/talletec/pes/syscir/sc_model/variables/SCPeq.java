// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model.variables;

import de.talletec.pes.syscir.sc_model.SCFunction;
import de.talletec.pes.syscir.sc_model.SCVariable;

/**
 * A payload event queue with its callback (peq_with_cb_and_phase).
 */
public class SCPeq extends SCVariable {
	private final SCFunction callback;

	public SCPeq(String name, String type, SCFunction callback) {
		super(name, type);
		this.callback = callback;
	}

	public SCFunction getCallback() {
		return callback;
	}
}
