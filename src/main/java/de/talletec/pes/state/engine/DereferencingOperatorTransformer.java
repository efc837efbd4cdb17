/*
 * Moves the top operand onto the dereference stack, taking it out of normal expression evaluation.
 * The put back into globals stores the same stack object again.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

public class DereferencingOperatorTransformer extends AbstractTransformer {

	@Override
	public void transformNode(Node node, Map<String, Object> globals,
			TAModel automaton, SCModel model) {
		Stack<String> opStack = (Stack<String>) globals
				.get("OPERAND_STACK");
		Stack<String> drefStack = (Stack<String>) globals
				.get("DEREFERENCE_STACK");
		drefStack.push(opStack.pop());
		globals.put("DEREFERENCE_STACK", drefStack);
	}
}
