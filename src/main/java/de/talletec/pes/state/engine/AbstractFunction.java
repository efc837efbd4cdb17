/*
 * Base of the known-function transformers. It gives them a stdout error report and the joining of
 * call receivers into one variable name.
 */
package de.talletec.pes.state.engine;

import java.util.Stack;

/**
 * Base class of the known functions.
 */
public abstract class AbstractFunction implements KnownFunctionTransformer {

	/**
	 * Prints a diagnostic naming the function; the transformation goes on.
	 */
	protected void reportError(String functionName, String message) {
		System.out.println("Error in call of " + functionName + ": " + message);
	}

	/**
	 * Builds the variable a method is called on from the receivers, e.g. "x" for x.to_int(),
	 * joining several receivers from the outermost on. The stack is left unchanged.
	 */
	protected String createVarName(Stack<String> receivers) {
		// String.join walks the Stack from bottom to top, so receivers a then b give "a#b".
		return String.join("#", receivers);
	}
}
