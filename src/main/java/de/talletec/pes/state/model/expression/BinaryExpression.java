/*
 * Builds the text of a binary expression from two sub-expressions and puts compound operands in
 * parentheses, so nesting keeps its grouping once flattened to a string.
 */
package de.talletec.pes.state.model.expression;

/**
 * An expression "left op right", e.g. "c <= delay" or the update "x = 1".
 */
public class BinaryExpression extends Expression {
	private Expression left;
	private Expression right;
	private String op;

	public BinaryExpression(String left, String right, String op) {
		// Plain strings become ConstantExpression, so they are never parenthesised.
		this(new ConstantExpression(left), new ConstantExpression(right), op);
	}

	public BinaryExpression(Expression left, Expression right, String op) {
		this.left = left;
		this.right = right;
		this.op = op;
	}

	public BinaryExpression(Expression left, String right, String op) {
		this(left, new ConstantExpression(right), op);
	}

	@Override
	public String toString() {
		return operandString(left) + " " + op + " " + operandString(right);
	}

	/**
	 * Compound operands are put in parentheses, except for assignments, whose sides are whole
	 * expressions anyway.
	 */
	private String operandString(Expression e) {
		// E.g. "a + b" on the left of "*" with right "c" gives "(a + b) * c", while "x = a + b"
		// stays as it is.
		if (!isAssignment() && (e instanceof BinaryExpression || e instanceof UnaryExpression)) {
			return "(" + e.toString() + ")";
		}
		return e.toString();
	}

	private boolean isAssignment() {
		// Any operator ending in "=" counts except the four comparisons, so "+=" and "-=" are
		// assignments and "<=" is not.
		return op.equals("=") || (op.endsWith("=") && !op.equals("==") && !op.equals("!=")
				&& !op.equals("<=") && !op.equals(">="));
	}
}
