/*
 * Folds a two-argument time call into a constant: the first argument is the amount and the second
 * the unit. getTimeUnits turns them into one integer, which is pushed as a string onto
 * OPERAND_STACK. If the conversion throws, or the argument count differs, an error is reported and
 * nothing is pushed.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCConstants;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.List;
import java.util.Map;
import java.util.Stack;

public class SCTimeFunction extends AbstractFunction 
{
	@Override
	public void createFunctionCall(String name, Stack<String> callList,
			List<String> args, Map<String, Object> context, TAModel taModel,
			SCModel scModel) {
		Stack<String> operandStack = (Stack<String>) context.get("OPERAND_STACK");
		
		if(args.size() == 2)
		{
			String timeUnits = args.get(1);
			String timeValue = args.get(0);
			
			try
			{
				int actualTime = SCConstants.getTimeUnits(timeValue, timeUnits);
				operandStack.push((new Integer(actualTime)).toString());
			} catch(Exception e)
			{
				reportError(name, "sc_time method is only supported with two parameters, a constant integer and an sc_time_unit.");
			}
		}
		else
			reportError(name, "Unknown method.");
	}
}
