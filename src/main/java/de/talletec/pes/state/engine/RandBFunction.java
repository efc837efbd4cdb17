/*
 * Turns a rand_b call with two constant bounds into a fresh int local of the current method
 * template and an urgent step. The step's select draws a value between the bounds and assigns it
 * to that local. The local's name is pushed on the operand stack as the call's value, and the
 * current method location moves to the new urgent location.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAInteger;
import de.talletec.pes.state.model.TALocation;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATransition;
import de.talletec.pes.state.model.expression.BinaryExpression;
import de.talletec.pes.state.model.expression.ConstantExpression;
import de.talletec.pes.state.model.expression.VariableExpression;

import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 
 * Represents the systemC rand_b function. This is not the standard C rand function.
 * 
 * This expects 2 constant arguments.
 *
 */
public class RandBFunction extends AbstractFunction {

	//No documentation for this class is given here. Refer to AbstractFunction
	@Override
	public void createFunctionCall(String funcName, Stack<String> receivers,
			List<String> arguments, Map<String, Object> data, TAModel model, SCModel instances) {
		TATemplate currentTemplate = (TATemplate)data.get("CURRENT_METHOD_TEMPLATE");
		TALocation startLocation = (TALocation)data.get("CURRENT_METHOD_LOCATION");
		Stack<String> operandStack = (Stack<String>) data.get("OPERAND_STACK");

		try {
			// A wrong argument count and a bound that fails to parse give the same message; both
			// are caught before the template is changed.
			if(arguments.size() != 2) {
				reportError(funcName, "Function requires 2 constant arguments.");
				return;
			}
			
			// Spaces and parentheses are stripped first, so "( 5 )" parses to 5 and "(-3)" to -3,
			// since the sign is kept.
			int min = Integer.parseInt(arguments.get(0).replaceAll("[ \\(\\)]+", ""));
			int max = Integer.parseInt(arguments.get(1).replaceAll("[ \\(\\)]+", ""));
			
			String baseName = "auto_rand_value";
			// The loop below counts up from 0 to the first name that is not yet a local, e.g. with
			// auto_rand_value0 and auto_rand_value1 taken the new local is auto_rand_value2.
			int cnt;
			// Find the first unused variable name
			for(cnt = 0; currentTemplate.containsLocalVar(baseName + cnt); cnt++);
			
			// Create rand-Variable
			TAInteger randVar = new TAInteger(baseName + cnt);
			currentTemplate.addLocalVar(randVar);
			
			// Create locations and transitions
			TALocation endLocation = currentTemplate.createUrgentLocation();
			TATransition transition = new TATransition(startLocation, endLocation);
			
			// The select binds rand to each integer from min to max inclusive, and the update
			// below copies it into the new local on the same transition.
			transition.addSelectExpression(new ConstantExpression("rand: int[" + min + ", " + max + "]"));
			
			transition.addUpdateExpression(new BinaryExpression(new VariableExpression(randVar), "rand", "="));
			currentTemplate.addTransition(transition);
			
			operandStack.push(baseName + cnt);
			data.put("CURRENT_METHOD_LOCATION", endLocation);
			return;
			
		} catch(Exception e) {
			reportError(funcName, "Function requires 2 constant arguments.");
			return;
		}
		
	}

}
