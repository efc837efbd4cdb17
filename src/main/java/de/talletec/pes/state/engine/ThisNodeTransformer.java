/*
 * Translates a this-expression by pushing the literal operand "this" onto the shared
 * OPERAND_STACK, where other expression transformers, such as the unary one, pop it.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

@SuppressWarnings("unchecked")
public class ThisNodeTransformer extends AbstractTransformer {

	public ThisNodeTransformer() {}

	public void transformNode(Node node, Map<String,Object> properties, TAModel uppaal, SCModel model) {
		Stack<String> operandStack = (Stack<String>) properties.get("OPERAND_STACK");
		operandStack.push("this");
	}

}
