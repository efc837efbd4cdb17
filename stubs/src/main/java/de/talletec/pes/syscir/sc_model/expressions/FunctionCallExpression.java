// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model.expressions;

import de.talletec.pes.syscir.sc_model.SCFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * A call "f(a, b)". The function is the very SCFunction object of the callee: a member function,
 * the function of a channel called through a port, or a SystemC routine such as wait.
 */
public class FunctionCallExpression extends Expression {
	private final SCFunction function;
	private final List<Expression> parameters = new ArrayList<Expression>();

	public FunctionCallExpression(Object node, SCFunction function, List<Expression> parameters) {
		super(node);
		this.function = function;
		for (Expression p : parameters) {
			this.parameters.add(adopt(p));
		}
	}

	public SCFunction getFunction() {
		return function;
	}

	/**
	 * @return The arguments in order.
	 */
	public List<Expression> getParameters() {
		return parameters;
	}

	@Override
	public List<Expression> getInnerExpressions() {
		return parameters;
	}

	@Override
	public String toStringNoSem() {
		StringBuilder text = new StringBuilder(function.getName()).append("(");
		for (int i = 0; i < parameters.size(); i++) {
			text.append(i > 0 ? ", " : "").append(parameters.get(i).toStringNoSem());
		}
		return text.append(")").toString();
	}
}
