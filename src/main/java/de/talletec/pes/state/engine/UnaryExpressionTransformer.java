package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

/**
 * Transformer of a unary operation. The method concerns the expressions
 * <ul> 
 * 	<li> <code>unary_exp: ( exp ) </code>, </li>
 *  <li><code>unary_exp: unary_operator cast_exp </code>, </li>
 *  <li><code>unary_operator: star | amp | add | minnus | tilde | not</code>, TODO incomplete, not handled are: plusplus,... </li>
 * </ul>
 * Thus, the current and the next node is handle by this transformer. It
 * takes apart the unary operation and sequentially process the resulting
 * expression.
 * 
 *
 */
public class UnaryExpressionTransformer extends AbstractTransformer {

	public UnaryExpressionTransformer() {}

	@SuppressWarnings("unchecked")
	public void transformNode(Node node, Map<String,Object> properties, TAModel uppaal, SCModel sc) {
		// Children run first so the operand's text is on top of the operand stack before it is
		// popped here.
		handleChildNodes(node, properties, uppaal, sc);
		Stack<String> operandStack = (Stack<String>) properties.get("OPERAND_STACK");

		Node operator_node = findChildNode(node, "unary_operator");
		String unary_operator = null;
		unary_operator = getAttributeValue(operator_node, "operator");
		// Exactly one operand is taken. An empty stack throws EmptyStackException.
		String operand = operandStack.pop();

		// Pointer and reference operators are reported, and the operand is pushed back unchanged
		// so the stack stays balanced.
		if (unary_operator.equals("pointer") || unary_operator.equals("ref")) {
			reportError(node, "Pointer and refence operator are not allowed yet.");
			operandStack.push(operand);
		}
		else {
			// Parentheses keep precedence: operand "a+b" with minnus becomes "-(a+b)". An operator
			// not matched below pushes the operand back unwrapped.
			if (unary_operator.equals("add")) {
				operand = "+(" + operand + ")";
			}
			else if (unary_operator.equals("minnus")) {
				operand = "-(" + operand + ")";
			}
			else if (unary_operator.equals("tilde")) {
				operand = "~(" + operand + ")";
				// The wrapped text is still pushed after the error, so callers popping one operand
				// keep working.
				reportError(node, "UPPAAL cannot handle bitwise negation.");
			}
			else if (unary_operator.equals("not")) {
				operand = "!(" + operand + ")";
			}
			//TODO Add other unary operators.

			operandStack.push(operand);
		}
		
	}

}
