// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model.variables;

import de.talletec.pes.syscir.sc_model.SCVariable;

/**
 * A pointer variable; its type is the type pointed to.
 */
public class SCPointer extends SCVariable {

	public SCPointer(String name, String type) {
		super(name, type);
	}
}
