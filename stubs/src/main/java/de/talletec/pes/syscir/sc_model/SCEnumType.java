// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model;

/**
 * An enum type of the design.
 */
public class SCEnumType {
	private final String name;

	public SCEnumType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
