/*
 * Pushes the node's name attribute onto OPERAND_STACK before the children are handled, so the name
 * sits below whatever operands they push.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

public class SystemCRoutineTransformer extends AbstractTransformer
{
	@Override
	public
	void transformNode(Node curnode, Map<String, Object> context,
			TAModel model, SCModel scmodel) {		
		((Stack<String>) context.get("OPERAND_STACK")).push(getAttributeValue(curnode, "name"));
		handleChildNodes(curnode, context, model, scmodel);	
	}	
}
