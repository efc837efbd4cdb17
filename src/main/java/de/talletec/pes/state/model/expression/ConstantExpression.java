/*
 * Wraps literal expression text unchanged, so raw strings can be used wherever an Expression is
 * expected.
 */
package de.talletec.pes.state.model.expression;

/**
 * A fixed expression text, written as it is (only XML-escaped).
 */
public class ConstantExpression extends Expression {
	private String text;

	public ConstantExpression(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
