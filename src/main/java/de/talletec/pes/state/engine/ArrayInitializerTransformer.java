/*
 * Turns an array initializer into one brace-enclosed string on the caller's operand stack. The
 * elements are evaluated with no current method template or location and on a fresh stack, then
 * their values are joined, and the caller's context is put back afterwards.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TALocation;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;

import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

public class ArrayInitializerTransformer extends AbstractTransformer {

	@Override
	public void transformNode(Node node, Map<String, Object> globals,
			TAModel automaton, SCModel model) {
		TATemplate template = (TATemplate)globals.get("CURRENT_METHOD_TEMPLATE");
		TALocation location = (TALocation)globals.get("CURRENT_METHOD_LOCATION");
		Stack<String> oldOpStack = (Stack<String>)globals.get("OPERAND_STACK");
		Stack<String> newOpStack = new Stack<String>();
		// evaluate the initializer without a method context and on its own operand stack
		globals.put("CURRENT_METHOD_TEMPLATE", null);
		globals.put("CURRENT_METHOD_LOCATION", null);
		globals.put("OPERAND_STACK", newOpStack);
		try {
			handleChildNodes(node, globals, automaton, model);
			String ini = newOpStack.pop() + "}";
			
			// Popping yields the elements last-first, so each one is prepended. Children pushing
			// 1, 2, 3 give "3}", then "2, 3}", then "1, 2, 3}", which is pushed as "{1, 2, 3}".
			while (newOpStack.size() > 0) {
				ini = newOpStack.pop() + ", " + ini;
			}
			oldOpStack.push("{" + ini);
		} catch (Exception e) {
			reportError(node, "Error in array initializer: Only constant expressions are allowed. No identifiers, no method calls etc...");
		}
		globals.put("CURRENT_METHOD_TEMPLATE", template);
		globals.put("CURRENT_METHOD_LOCATION", location);
		globals.put("OPERAND_STACK",oldOpStack);
	}
}
