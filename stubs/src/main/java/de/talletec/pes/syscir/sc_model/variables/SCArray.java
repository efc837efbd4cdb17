// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model.variables;

import de.talletec.pes.syscir.sc_model.SCVariable;

/**
 * An array variable; its type is the element type.
 */
public class SCArray extends SCVariable {

	public SCArray(String name, String type) {
		super(name, type);
	}

	/**
	 * @return The number of elements as written between the brackets of the type, e.g. "2" for
	 *         "pkt[2]".
	 */
	public String getSize() {
		return getType().replaceAll("^[^\\[]*\\[|\\].*$", "");
	}
}
