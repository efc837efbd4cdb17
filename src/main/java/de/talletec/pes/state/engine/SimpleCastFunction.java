/*
 * Treats a call with no arguments and a non-empty call list as a value, pushing the name
 * createVarName builds from the call list. Any other call shape is reported as unknown and nothing
 * is pushed.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.List;
import java.util.Map;
import java.util.Stack;

public class SimpleCastFunction extends AbstractFunction {
	@Override
	public void createFunctionCall(String curName, Stack<String> callList,
			List<String> args, Map<String, Object> context, TAModel taModel,
			SCModel scModel) 
	{			
		Stack<String> operandStack = (Stack<String>) context.get("OPERAND_STACK");
		
		if(callList.size()>0 && args.size() == 0)
		{	
			operandStack.push(createVarName(callList));			
		}
		else
			reportError(curName, "Unknown function.");		
	}
}
