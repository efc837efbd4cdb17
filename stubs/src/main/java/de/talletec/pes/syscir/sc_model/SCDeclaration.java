// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model;

import de.talletec.pes.syscir.sc_model.expressions.Expression;

import java.util.ArrayList;
import java.util.List;

/**
 * The declaration of a variable with its initial values, e.g. the constructor arguments of a
 * class instance ("sc_clock clk(\"clk\", 10, SC_NS)") or "int x = 3".
 */
public class SCDeclaration {
	private final List<Expression> initialValues = new ArrayList<Expression>();

	/**
	 * @return The initial values in source order; the list is the declaration's own and may be
	 *         edited.
	 */
	public List<Expression> getInitialValues() {
		return initialValues;
	}

	/**
	 * @return The first initial value, or null if there is none.
	 */
	public Expression getFirstInitialValue() {
		return initialValues.isEmpty() ? null : initialValues.get(0);
	}
}
