/*
 * Keeps the called function and arguments of an ordinary call but prints only the return
 * variable's name, so a call used as a value reads the result the called template has stored.
 */
package de.talletec.pes.sc2uppaal.tamodel.expressions;

import de.talletec.pes.syscir.sc_model.SCFunction;
import de.talletec.pes.syscir.sc_model.expressions.Expression;
import de.talletec.pes.syscir.sc_model.expressions.FunctionCallExpression;

import java.util.List;

/**
 * The value of a call in a template: the return variable of the called function's template,
 * e.g. "f$return", or "out$f$return" for a call through the port out.
 */
public class TAFunctionCallExpression extends FunctionCallExpression {
	private final String prefix;

	/**
	 * @param prefix The name prefix of the call's target, e.g. "out$", or null.
	 */
	public TAFunctionCallExpression(Object node, SCFunction function, List<Expression> parameters, String prefix) {
		super(node, function, parameters);
		// null becomes "", so a call without prefix prints f$return and never nullf$return.
		this.prefix = prefix == null ? "" : prefix;
	}

	@Override
	public String toStringNoSem() {
		return prefix + getFunction().getName() + "$return";
	}
}
