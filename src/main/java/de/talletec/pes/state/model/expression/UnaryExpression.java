/*
 * Renders an operator followed by the operand text in parentheses.
 */
package de.talletec.pes.state.model.expression;

/**
 * An operator applied to a parenthesised operand, e.g. "!(i < 10)".
 */
public class UnaryExpression extends Expression {
	private String operand;
	private String op;

	/**
	 * @param operand The operand (first).
	 * @param op The operator, e.g. "!".
	 */
	public UnaryExpression(String operand, String op) {
		this.operand = operand;
		this.op = op;
	}

	@Override
	public String toString() {
		// Always parenthesised: operand "i < 10" with "!" gives "!(i < 10)".
		return op + "(" + operand + ")";
	}
}
