/*
 * Pushes a literal's value onto the operand stack, converting hexadecimal literals to decimal text
 * first.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

public class ConstantTransformer extends AbstractTransformer {

	@Override
	public void transformNode(Node node, Map<String, Object> globals,
			TAModel automaton, SCModel model) {
		Stack<String> opStack = (Stack<String>) globals.get("OPERAND_STACK");
		String value = getAttributeValue(node, "value");
		long longV = 0;
		try {
			// "0x1F" becomes "31" and "-0x10" becomes "-16". A value that fails to parse, such as
			// one with a suffix, is pushed unchanged.
			if (value.indexOf("0x") == 0) {
				longV = Long.parseLong(value.substring(2), 16);
				value = new Long(longV).toString();
			} else if (value.indexOf("-0x") == 0) {
				longV = 0 - Long.parseLong(value.substring(3), 16);
				value = new Long(longV).toString();
			}
		} catch (Exception e) {
			
		}
		opStack.push(value);
	}

}
