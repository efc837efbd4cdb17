// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model.expressions;

import java.util.Collections;
import java.util.List;

/**
 * "return value" or a plain "return".
 */
public class ReturnExpression extends Expression {
	private final Expression value;

	/**
	 * @param value The returned value, or null.
	 */
	public ReturnExpression(Object node, Expression value) {
		super(node);
		this.value = adopt(value);
	}

	public Expression getValue() {
		return value;
	}

	@Override
	public List<Expression> getInnerExpressions() {
		return value == null ? Collections.<Expression>emptyList() : Collections.singletonList(value);
	}

	@Override
	public String toStringNoSem() {
		return value == null ? "return" : "return " + value.toStringNoSem();
	}
}
