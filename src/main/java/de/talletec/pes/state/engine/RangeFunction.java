/*
 * Turns a bit range selection with two integer constants into a shift-and-mask expression on the
 * operand stack; no locations or transitions are added.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 
 * Represents a bitvector range selection.
 * 
 */
public class RangeFunction extends AbstractFunction {

	//No documentation for this class is given here. Refer to AbstractFunction
	@Override
	public void createFunctionCall(String functionName, Stack<String> subExprResults,
			List<String> constants, Map<String, Object> data, TAModel model, SCModel instances) {
		Stack<String> operandStack = (Stack<String>) data.get("OPERAND_STACK");
		
		// Needs at least one sub-expression and exactly two constants; otherwise nothing is
		// pushed.
		if(subExprResults.size() <= 0 || constants.size() != 2) {
			reportError(functionName, "Unknown method."); // TODO More error handling
			return;
		}

		// TODO More than 1 subexpr
		String baseName = createVarName(subExprResults); 
		
		try {
			// The first constant is the high bit and the second the low bit, e.g. range(7, 4) on x
			// gives width 3, mask 15 and "((x >> 4) & 15)".
			int max = Integer.parseInt(constants.get(0));
			int min = Integer.parseInt(constants.get(1));
			
			int areaSize = max - min;
			int MASK = getMask(areaSize);
			
			operandStack.push("((" + baseName + " >> " + min + ") & " + MASK + ")");
			
		} catch(Exception e) {
			reportError(functionName, "Range method is only supported for integer types and constant arguments.");
		}
	}

	/**
	 * Sets bits 0 through bitWidth inclusive, so width 3 gives 15; a negative width, which happens
	 * when max is below min, gives 0.
	 */
	private int getMask(int bitWidth) {
		int mask = 0;
		for(int i = 0; i <= bitWidth; i++) {
			mask = mask | (1 << i);
		}
		
		return mask;
	}

}
