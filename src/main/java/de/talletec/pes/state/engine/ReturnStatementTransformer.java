package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.Function;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TALocation;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATransition;
import de.talletec.pes.state.model.TAVariable;
import de.talletec.pes.state.model.expression.BinaryExpression;
import de.talletec.pes.state.model.expression.SendReceiveExpression;
import de.talletec.pes.state.model.expression.VariableExpression;

import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

//Handles return statements inside methods.
//The return transition leads back to the init location, copies the return
//value, if any, and copies back all 'ref' parameters.
public class ReturnStatementTransformer extends AbstractTransformer {

	//No documentation for this class is given here. Refer to AbstractTransformer
	@Override
	public void transformNode(Node node, Map<String, Object> data,
			TAModel model, SCModel instances) {
		// Return statements are handled only inside methods; in any other context the node and its
		// children are skipped.
		if(data.get("CURRENT_LOCATION").equals(LocationType.METHOD)) {
			// Get the current method and local template
			TATemplate currentTemplate = (TATemplate)data.get("CURRENT_METHOD_TEMPLATE");

			// Setup the functions name
			Function currentFunction = (Function)data.get("CURRENT_METHOD");
			// Every per-function name is built from this "<name>#" prefix, e.g. "f#ctrl",
			// "f#return" and "f#param#".
			String funcPrefix = currentFunction.getName() + "#";

			// Setup all path and deref information
			Stack<String> operandStack = (Stack<String>) data.get("OPERAND_STACK");
			Stack<String> derefStack = (Stack<String>) data.get("DEREFERENCE_STACK");

			if(currentFunction.getReturnType()!= null) {
				// The return expression is evaluated only when the function has a return type. A ?:
				// or a call in it adds locations, so the return transition leaves from the last one.
				handleChildNodes(node, data, model, instances);
			}
			TALocation startLocation = (TALocation)data.get("CURRENT_METHOD_LOCATION");

			TALocation endLocation = currentTemplate.getInitLocation();
			// The transition to the init location sends on "<name>#ctrl"; the updates below are
			// added to the same transition object after it is added to the template.
			TATransition endTransition = new TATransition(startLocation, endLocation,
					new SendReceiveExpression(funcPrefix + "ctrl", true));
			currentTemplate.addTransition(endTransition);

			//
			// Copy the return value, if needed
			//

			if(currentFunction.getReturnType()!= null) {	
				// Take the return value expression
				String returnValExpr = operandStack.pop();

				// Prefix deref information
				while(derefStack != null && derefStack.size() > 0)
					returnValExpr = derefStack.pop() + "#" + returnValExpr;

				// Add the update expression
				endTransition.addUpdateExpression(new BinaryExpression(funcPrefix + "return", returnValExpr, "="));

			}

			//
			// Copy back all by-reference parameters
			//

			for(TAVariable param: currentFunction.getParams()) {
				if(param.isRef()) {
					// Each ref parameter is copied into its "<name>#param#" counterpart so the
					// caller can read the new value.
					endTransition.addUpdateExpression(new BinaryExpression(
							new VariableExpression(param.createCopy(funcPrefix + "param" + "#")), 
							new VariableExpression(param) ,"="));	
				}
			}

			//
			// Go back to the caller template
			//
			
			data.put("CURRENT_METHOD_LOCATION", currentTemplate.getInitLocation());
			// Statements after the return in the same block are not transformed.
			data.put("STOP_SIBLINGS_EVAL", new Boolean(true));
		}

	}

}
