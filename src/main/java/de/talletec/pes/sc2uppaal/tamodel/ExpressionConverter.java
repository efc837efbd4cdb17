/*
 * Wraps a UPPAAL function name and one argument text into a call expression of the SystemC model,
 * so generated UPPAAL calls can stand among the model's statements.
 */
package de.talletec.pes.sc2uppaal.tamodel;

import de.talletec.pes.syscir.sc_model.SCFunction;
import de.talletec.pes.syscir.sc_model.expressions.ConstantExpression;
import de.talletec.pes.syscir.sc_model.expressions.Expression;
import de.talletec.pes.syscir.sc_model.expressions.FunctionCallExpression;

import java.util.Collections;

/**
 * Builds expressions of the SystemC model that stand for UPPAAL code.
 */
public class ExpressionConverter {

	/**
	 * @return The call "funcName(arg)" of a UPPAAL function, e.g. "empty_stack_int(p)".
	 */
	public static FunctionCallExpression getFCE(String funcName, String arg) {
		// The function is a fresh void SCFunction with no class, and the argument a constant
		// holding the raw text.
		return new FunctionCallExpression(null, new SCFunction(funcName, "void"),
				Collections.<Expression>singletonList(new ConstantExpression(null, arg)));
	}
}
