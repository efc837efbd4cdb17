/*
 * Marks the thread stored as LAST_DECLARED_THREAD as not to be initialized, so this call needs a
 * thread to have been declared earlier. The call's arguments and the operand stack are left
 * untouched.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.List;
import java.util.Map;
import java.util.Stack;

public class DontInitializeFunction extends AbstractFunction {

	@Override
	public void createFunctionCall(String functionName, Stack<String> params,
			List<String> functionParams, Map<String, Object> globals,
			TAModel automaton, SCModel model) {
		de.talletec.pes.state.model.Thread thread = (de.talletec.pes.state.model.Thread)globals.get("LAST_DECLARED_THREAD");
		thread.setInitialize(false);
	}

}
