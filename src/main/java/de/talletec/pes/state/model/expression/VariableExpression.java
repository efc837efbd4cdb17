/*
 * Wraps a TAVariable as a label expression whose text is the variable's name.
 */
package de.talletec.pes.state.model.expression;

import de.talletec.pes.state.model.TAVariable;

/**
 * The name of a variable. The name is read when printing, so a later renaming is respected.
 */
public class VariableExpression extends Expression {
	private TAVariable variable;

	public VariableExpression(TAVariable variable) {
		this.variable = variable;
	}

	@Override
	public String toString() {
		// E.g. after addPrefix("top$") on "x", a label built earlier prints "top$x".
		return variable.getName();
	}
}
