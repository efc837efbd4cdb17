/*
 * Ignores the call's name, call list and arguments and pushes the fixed operand "simcontext" onto
 * OPERAND_STACK. The enclosing expression then reads that token as the call's value.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.List;
import java.util.Map;
import java.util.Stack;

public class SimContextFunction extends AbstractFunction 
{
	@Override
	public void createFunctionCall(String name, Stack<String> callList,
			List<String> args, Map<String, Object> context, TAModel taModel,
			SCModel scModel) 
	{				
		Stack<String> operandStack = (Stack<String>) context.get("OPERAND_STACK");
		operandStack.push("simcontext");
	}
}
