// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model.expressions;

import de.talletec.pes.syscir.sc_model.SCVariable;

/**
 * The use of a variable, a port or an event by its name.
 */
public class SCVariableExpression extends Expression {
	private final SCVariable var;

	public SCVariableExpression(Object node, SCVariable var) {
		super(node);
		this.var = var;
	}

	public SCVariable getVar() {
		return var;
	}

	@Override
	public String toStringNoSem() {
		return var.getName();
	}
}
