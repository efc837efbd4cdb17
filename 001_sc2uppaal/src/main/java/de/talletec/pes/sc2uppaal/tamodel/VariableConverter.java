package de.talletec.pes.sc2uppaal.tamodel;

import de.talletec.pes.state.model.TAInteger;
import de.talletec.pes.state.model.TAVariable;
import de.talletec.pes.syscir.sc_model.SCVariable;

/**
 * Maps variables of the SystemC model to UPPAAL variables.
 */
public class VariableConverter {

	/**
	 * @return An unprefixed UPPAAL variable of the same name: every type becomes an int, a const
	 *         variable a constant.
	 */
	public static TAVariable convertVariable(SCVariable var) {
		TAInteger converted = new TAInteger(var.getName());
		converted.setConstant(var.isConst());
		return converted;
	}

	/**
	 * @return The name of the bounded int type of addresses into the memory of the type, e.g.
	 *         "int_addr_t".
	 */
	public static String getAddrPtrType(String type) {
		return type + "_addr_t";
	}
}
