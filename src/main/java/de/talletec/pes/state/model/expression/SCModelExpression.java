/*
 * Adapts an expression of the SystemC model to the label Expression type and keeps the original,
 * so TATransition.getUpdate can hand it back.
 */
package de.talletec.pes.state.model.expression;

/**
 * An expression of the SystemC model (de.talletec.pes.syscir) used as a label, written as its
 * C-like text.
 */
public class SCModelExpression extends Expression {
	private final de.talletec.pes.syscir.sc_model.expressions.Expression expression;

	public SCModelExpression(de.talletec.pes.syscir.sc_model.expressions.Expression expression) {
		this.expression = expression;
	}

	public de.talletec.pes.syscir.sc_model.expressions.Expression getExpression() {
		return expression;
	}

	@Override
	public String toString() {
		// The text is produced each time it is asked for, not when the expression is wrapped.
		return expression.toStringNoSem();
	}
}
