package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAInteger;
import de.talletec.pes.state.model.TALocation;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATransition;
import de.talletec.pes.state.model.expression.BinaryExpression;
import de.talletec.pes.state.model.expression.ConstantExpression;
import de.talletec.pes.state.model.expression.UnaryExpression;

import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

//Handles Questionmark, aka conditional, expressions
public class QuestionmarkExpressionTransformer extends AbstractTransformer {

	/**
	 * Name of the int local of a template that holds the result of a conditional expression; a
	 * conditional that finds it taken gets the name with the next free number, e.g.
	 * conditional_val1.
	 */
	private static final String QUESTIONMARK_EXPR_RESULT = "conditional_val";

	//No documentation for this class is given here. Refer to AbstractTransformer
	@Override
	public void transformNode(Node node, Map<String, Object> data,
			TAModel model, SCModel instances) {

		TATemplate currentTemplate = (TATemplate)data.get("CURRENT_METHOD_TEMPLATE");
		Stack<String> operandStack = (Stack<String>) data.get("OPERAND_STACK");

		List<Node> childNodes = findRealChildNodes(node);

		// Fewer than three real children means condition, true value and false value cannot all be
		// taken; nothing is pushed in that case.
		if(childNodes.size() < 3){
			reportError(node, "Questionmark expression is missing child  expression.");
			return;
		}

		// Take the children in order
		Node conditionExprNode = childNodes.remove(0);
		Node firstExprNode = childNodes.remove(0);
		Node secondExprNode = childNodes.remove(0);

		// Handle the statements conditional expression.
		handleNode(conditionExprNode, data, model, instances);
		// The condition result is popped before either branch is handled, so each branch result is
		// the top of the stack when it is popped.
		String conditionExprResult = operandStack.pop();
		String result = QUESTIONMARK_EXPR_RESULT;
		for (int i = 1; currentTemplate.containsLocalVar(result); i++) {
			result = QUESTIONMARK_EXPR_RESULT + i;
		}

		// Setup all locations and their transitions needed
		TALocation startLocation = (TALocation)data.get("CURRENT_METHOD_LOCATION");
		// Both branches end in this join location, which becomes the current location afterwards.
		TALocation joinLocation = currentTemplate.createStandardLocation();

		TALocation firstExprStartLocation = currentTemplate.createStandardLocation();
		TATransition firstExprStartTransition = new TATransition(startLocation, firstExprStartLocation);
		// The condition text is used unchanged as the guard of the true branch and, negated with
		// "!", as the guard of the false branch.
		firstExprStartTransition.setGuard(new ConstantExpression(conditionExprResult));
		currentTemplate.addTransition(firstExprStartTransition);

		// Handle the statements first expression
		data.put("CURRENT_METHOD_LOCATION", firstExprStartLocation);
		handleNode(firstExprNode, data, model, instances);
		TALocation firstExprEndLocation = (TALocation)data.get("CURRENT_METHOD_LOCATION");
		TATransition firstExprEndTransition = new TATransition(firstExprEndLocation, joinLocation);

		String firstExprResult = operandStack.pop();
		// Each branch writes its value into the result on its way into the join location.
		firstExprEndTransition.addUpdateExpression(
				new BinaryExpression(result,
						firstExprResult, "="));
		currentTemplate.addTransition(firstExprEndTransition);


		// Setup the other two locations needed

		TALocation secondExprStartLocation = currentTemplate.createStandardLocation();
		TATransition secondExprStartTransition = new TATransition(startLocation, secondExprStartLocation);
		secondExprStartTransition.setGuard(new UnaryExpression(conditionExprResult, "!"));
		currentTemplate.addTransition(secondExprStartTransition);

		// Handle the statements second expression

		data.put("CURRENT_METHOD_LOCATION", secondExprStartLocation);
		handleNode(secondExprNode, data, model, instances);
		TALocation secondExprEndLocation = (TALocation)data.get("CURRENT_METHOD_LOCATION");
		TATransition secondExprEndTransition = new TATransition(secondExprEndLocation, joinLocation);

		String secondExprResult = operandStack.pop();
		secondExprEndTransition.addUpdateExpression(
				new BinaryExpression(result, secondExprResult, "="));
		currentTemplate.addTransition(secondExprEndTransition);


		// Create the result as a local int var.
		// If the resulting var already exists, skip creation.
		if(!currentTemplate.containsLocalVar(result)){
			currentTemplate.addLocalVar(new TAInteger(result));
		}


		// Set the current location
		data.put("CURRENT_METHOD_LOCATION", joinLocation);
		// Callers see the conditional as the variable name, not as an expression.
		operandStack.push(result);

	}

}
