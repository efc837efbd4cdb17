// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model.expressions;

import java.util.Arrays;
import java.util.List;

/**
 * "left op right", assignments among them, e.g. "x = y + 1".
 */
public class BinaryExpression extends Expression {
	private final Expression left;
	private final String op;
	private final Expression right;

	public BinaryExpression(Object node, Expression left, String op, Expression right) {
		super(node);
		this.left = adopt(left);
		this.op = op;
		this.right = adopt(right);
	}

	public Expression getLeft() {
		return left;
	}

	public String getOp() {
		return op;
	}

	public Expression getRight() {
		return right;
	}

	@Override
	public List<Expression> getInnerExpressions() {
		return Arrays.asList(left, right);
	}

	/**
	 * Operands that are binary expressions are put in parentheses, except the sides of an
	 * assignment: "(a + b) * c", "x = a + b".
	 */
	@Override
	public String toStringNoSem() {
		return operand(left) + " " + op + " " + operand(right);
	}

	private String operand(Expression e) {
		boolean assignment = op.endsWith("=") && !op.equals("==") && !op.equals("!=") && !op.equals("<=") && !op.equals(">=");
		return e instanceof BinaryExpression && !assignment ? "(" + e.toStringNoSem() + ")" : e.toStringNoSem();
	}
}
