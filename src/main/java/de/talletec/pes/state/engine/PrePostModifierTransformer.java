package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TALocation;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATransition;
import de.talletec.pes.state.model.expression.ConstantExpression;

import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

//Handles pre/post increment/decrement nodes
public class PrePostModifierTransformer extends AbstractTransformer {

	public static final String PRE_DEC = "predecrement_node";
	public static final String PRE_INC = "preincrement_node";
	public static final String POST_INC = "postincrement_node";
	public static final String POST_DEC = "postdecrement_node";

	//No documentation for this class is given here. Refer to AbstractTransformer
	@Override
	public void transformNode(Node node, Map<String, Object> data,
			TAModel model, SCModel instances) {
		handleChildNodes(node, data, model, instances);
		// The children are handled first so that the operand expression is already on top of
		// OPERAND_STACK when it is popped below.
		Stack<String> operandStack = (Stack<String>) data.get("OPERAND_STACK");
		String nodeName = node.getNodeName();

		String operand = operandStack.pop();
		// Anything other than a single identifier, member path or number is parenthesised so the operator binds
		// to the whole operand, e.g. "a+b" becomes "++(a+b)".
		if(!operand.matches("^[a-zA-Z0-9_.#\\[\\]]+$"))
			operand = "(" + operand + ")";

		if(nodeName.equals(PRE_DEC)){
			operandStack.push("--" + operand + "");
		}else if (nodeName.equals(PRE_INC)){
			operandStack.push("++" + operand + "");
		}else if(nodeName.equals(POST_DEC)){
			operandStack.push("" + operand + "--");
		}else if (nodeName.equals (POST_INC)){
			operandStack.push("" + operand + "++");
		}else{
			reportError(node, "Configuration Error: PrePostModifierTransformer should only be used for post/pre in/decrement nodes.");
		}

		// If the in/decrement expression is used a statement directly, it
		// needs to be transformed here.
		// Otherwise, this was caught as a binary expression elsewhere.
		if(node.getParentNode().getNodeName().equals("block_statement")){
			String expr = operandStack.pop();

			TATemplate template = (TATemplate) data.get("CURRENT_METHOD_TEMPLATE");
			TALocation startLocation = (TALocation) data.get("CURRENT_METHOD_LOCATION");
			TALocation endLocation = template.createStandardLocation();
			TATransition transition = new TATransition(startLocation, endLocation);
			template.addTransition(transition);
			transition.addUpdateExpression(new ConstantExpression(expr));

			// Set new CURRENT_METHOD_LOCATION for quick access
			data.put("CURRENT_METHOD_LOCATION", endLocation);
		}
		
	}

}
