/*
 * Turns a one-argument call on simcontext into the expression text "deltacount == arg" on the
 * environment's operand stack; other call shapes are reported as errors.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.List;
import java.util.Map;
import java.util.Stack;

public class EventOccurredFunction extends AbstractFunction {

	@Override
	public void createFunctionCall(String functionName, Stack<String> scope,
			List<String> parameterList, Map<String, Object> environment,
			TAModel ta, SCModel scModel) {
        // The size check runs first, so pop consumes the scope entry only when it is the sole one:
        // scope [simcontext] passes, [a, simcontext] is reported.
        if ((scope.size() == 1) && (scope.pop().equals("simcontext"))) {
			if (parameterList.size() == 1) {
                String arg = parameterList.get(0);
                Stack<String> operands = (Stack<String>)environment.get("OPERAND_STACK");
                operands.push("deltacount == " + arg);
            } else {
                reportError(functionName,
                        "Wrong number of arguments. Expecting 'int'.");
            }
        } else {
            reportError(functionName, "Unknown function. Must be part of simcontext.");
        }
    }
}
