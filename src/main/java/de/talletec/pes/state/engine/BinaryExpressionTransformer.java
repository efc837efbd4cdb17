/*
 * Handles binary_expression on the shared operand stack. Both operands are evaluated onto the
 * stack, then replaced with one "left op right" string.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

/**
 * Handles a binary_expression (arithmetic, relational, logical or bitwise) with its
 * operator in the attribute "operator": pops both operands and pushes "a op b". Compound
 * operands are put in parentheses.
 */
public class BinaryExpressionTransformer extends AbstractTransformer {

	@SuppressWarnings("unchecked")
	@Override
	public void transformNode(Node node, Map<String, Object> env, TAModel ta, SCModel sc) {
		handleChildNodes(node, env, ta, sc);
		Stack<String> operands = (Stack<String>) env.get("OPERAND_STACK");
		// With fewer than two operands the error is printed and the stack is left as it is.
		if (operands.size() < 2) {
			reportError(node, "Binary expression needs two operands.");
			return;
		}
		String right = operands.pop();
		String left = operands.pop();
		operands.push(bracket(left) + " " + getAttributeValue(node, "operator") + " " + bracket(right));
	}

	private String bracket(String operand) {
		// A space marks an operand built by this transformer. Left "a" and right "b * c" with "+"
		// give "a + (b * c)".
		return operand.contains(" ") ? "(" + operand + ")" : operand;
	}
}
