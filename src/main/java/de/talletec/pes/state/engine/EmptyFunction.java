/*
 * Handles a function call by doing nothing: no value is pushed and no transition is created, so
 * the call has no effect on the automaton.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.List;
import java.util.Map;
import java.util.Stack;

public class EmptyFunction extends AbstractFunction {

	@Override
	public void createFunctionCall(String functionName, Stack<String> params,
			List<String> functionParams, Map<String, Object> globals,
			TAModel automaton, SCModel model) {
		return;
	}

}
