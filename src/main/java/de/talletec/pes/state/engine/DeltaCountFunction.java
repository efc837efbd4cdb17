/*
 * Handles a call to the delta count function by pushing the name deltacount onto the operand stack
 * as the call's value. The call's arguments are not used.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.List;
import java.util.Map;
import java.util.Stack;

public class DeltaCountFunction extends AbstractFunction {

	@SuppressWarnings("unchecked")
	@Override
	public void createFunctionCall(String functionName, Stack<String> params,
			List<String> functionParams, Map<String, Object> globals,
			TAModel automaton, SCModel model) {
		Stack<String> opStack = (Stack<String>) globals.get("OPERAND_STACK");
		opStack.push("deltacount");
	}

}
