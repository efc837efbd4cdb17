// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model;

/**
 * A formal parameter of a function.
 */
public class SCParameter {
	private final SCVariable var;

	public SCParameter(SCVariable var) {
		this.var = var;
	}

	public SCVariable getVar() {
		return var;
	}
}
