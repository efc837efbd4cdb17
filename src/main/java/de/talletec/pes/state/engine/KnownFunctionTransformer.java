package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Transformer of a call of a function the engine knows by name (wait, rand, ...).
 */
public interface KnownFunctionTransformer {

	/**
	 * Translates one call.
	 * @param functionName the called name
	 * @param receivers the objects the function is called on, outermost at the bottom
	 * @param arguments the translated arguments in source order
	 * @param env the environment shared between the transformers
	 * @param ta the target model
	 * @param sc the SystemC model
	 */
	public void createFunctionCall(String functionName, Stack<String> receivers,
			List<String> arguments, Map<String, Object> env, TAModel ta, SCModel sc);
}
