// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model.expressions;

import java.util.Arrays;
import java.util.List;

/**
 * A member access "left.right" or "left-&gt;right", e.g. the call "out-&gt;write(x)" through a
 * port.
 */
public class AccessExpression extends Expression {
	private final Expression left;
	private final String op;
	private final Expression right;

	/**
	 * @param op "." or "-&gt;".
	 */
	public AccessExpression(Object node, Expression left, String op, Expression right) {
		super(node);
		this.left = adopt(left);
		this.op = op;
		this.right = adopt(right);
	}

	public Expression getLeft() {
		return left;
	}

	public Expression getRight() {
		return right;
	}

	@Override
	public List<Expression> getInnerExpressions() {
		return Arrays.asList(left, right);
	}

	@Override
	public String toStringNoSem() {
		return left.toStringNoSem() + op + right.toStringNoSem();
	}
}
