/*
 * Turns a rand() call into a fresh int local of the current method template, filled on an urgent
 * step whose select draws from 0 to 32767. The local's name is pushed as the call's value, and the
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
 * Represents the rand function.
 * 
 * This has no arguments.
 *
 */
public class RandFunction extends AbstractFunction {

	//No documentation for this class is given here. Refer to AbstractFunction
	@Override
	public void createFunctionCall(String functionName, Stack<String> subExprResults,
			List<String> constants, Map<String, Object> data, TAModel model, SCModel instances) {
		TATemplate currentTemplate = (TATemplate)data.get("CURRENT_METHOD_TEMPLATE");
		TALocation startLocation = (TALocation)data.get("CURRENT_METHOD_LOCATION");
		Stack<String> operandStack = (Stack<String>) data.get("OPERAND_STACK");

		String baseName = "auto_rand_value";
		// The post-increment leaves cnt one past the free index, hence cnt - 1 below: with only
		// auto_rand_value0 taken, index 0 is tested (taken, cnt 1), then index 1 (free, cnt 2),
		// giving auto_rand_value1.
		int cnt = 0;
		while(currentTemplate.containsLocalVar(baseName + (cnt++)));

		// Create rand-Variable
		TAInteger randVar = new TAInteger(baseName + (cnt -1));
		currentTemplate.addLocalVar(randVar);
		
		// Create locations and transitions
		TALocation endLocation = currentTemplate.createUrgentLocation();
		TATransition transition = new TATransition(startLocation, endLocation);
		
		// Fixed bounds; any arguments passed to the call are ignored.
		transition.addSelectExpression(new ConstantExpression("rand: int[0, 32767]"));
		transition.addUpdateExpression(new BinaryExpression(new VariableExpression(randVar), "rand", "="));
		currentTemplate.addTransition(transition);
		
		// The same name as the local just added, recomputed from cnt.
		operandStack.push(baseName + (cnt - 1));
		data.put("CURRENT_METHOD_LOCATION", endLocation);
		return;
		
	}

}
