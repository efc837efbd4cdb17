/*
 * Starts each block statement with fresh, empty operand and dereference stacks in the shared
 * globals, then transforms its children. As a result, operands left over by an earlier statement
 * cannot reach the next one.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

public class BlockStatementTransformer extends AbstractTransformer {


	@Override
	public void transformNode(Node node, Map<String, Object> globals,
			TAModel automaton, SCModel scmodel) {
		globals.put("OPERAND_STACK", new Stack<String>()); // set operand
																// stack
		globals.put("DEREFERENCE_STACK", new Stack<String>()); // set dereference
																	// stack
		handleChildNodes(node, globals, automaton, scmodel);
	}
}
