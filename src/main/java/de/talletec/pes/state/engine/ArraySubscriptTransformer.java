/*
 * Handles array_subscript from the operand stack: the array and index children each push one
 * value, which are combined into one entry.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

/**
 * Handles an array_subscript: the array expression, then the index expression. Pushes
 * "array[index]".
 */
public class ArraySubscriptTransformer extends AbstractTransformer {

	@SuppressWarnings("unchecked")
	@Override
	public void transformNode(Node node, Map<String, Object> env, TAModel ta, SCModel sc) {
		handleChildNodes(node, env, ta, sc);
		Stack<String> operands = (Stack<String>) env.get("OPERAND_STACK");
		// The index was pushed last, so it is on top. Array a and index i yield "a[i]".
		String index = operands.pop();
		operands.push(operands.pop() + "[" + index + "]");
	}
}
