/*
 * Translates a do-while loop inside a method into automaton locations. The body runs from the
 * current location, then the condition is evaluated from a fresh location. Two guarded transitions
 * then either leave to a fresh exit location or go back to where the loop began. While the body
 * and condition are processed, the enclosing loop's before and after locations are replaced with
 * this loop's, so break and continue target this loop; they are restored at the end.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TALocation;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATransition;
import de.talletec.pes.state.model.expression.ConstantExpression;
import de.talletec.pes.state.model.expression.UnaryExpression;

import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

public class DoStatementTransformer extends AbstractTransformer {

	@Override
	public void transformNode(Node node, Map<String, Object> globals,
			TAModel automaton, SCModel model) {
		if (globals.get("CURRENT_LOCATION").equals(LocationType.METHOD)) {
			/*- --- DO_STATEMENT ---
			- pred * doBlock
			- pred * body
			- pred * condition
			- succ doBlock  ?(!condition)
			- succ doBlock  ?condition   
			*/
			TATemplate template = (TATemplate)globals.get("CURRENT_METHOD_TEMPLATE");
			TALocation fromLoc = (TALocation)globals.get("CURRENT_METHOD_LOCATION");
			TALocation newDo = template.createStandardLocation();
			TALocation afterDo = template.createStandardLocation();
			
			TALocation beforeLocation = (TALocation)globals.get("BEFORE_METHOD_LOCATION");
			TALocation afterLocation = (TALocation)globals.get("AFTER_METHOD_LOCATION");
			globals.put("BEFORE_METHOD_LOCATION", newDo);
			globals.put("AFTER_METHOD_LOCATION", afterDo);
			// handle inner statements of body

			Node block = findChildNode(node, "block");
			handleNode(block, globals, automaton, model);
			
			TALocation endOfBlock = (TALocation)globals.get("CURRENT_METHOD_LOCATION");
			// The body's end is linked to the condition only if it did not already jump: break
			// leaves it at afterDo, and continue leaves it at newDo.
			if (endOfBlock != template.getInitLocation() && endOfBlock != afterDo && endOfBlock != newDo) {
				template.addTransition(new TATransition(endOfBlock, newDo));
			}
			
			Stack<String> opStack = (Stack<String>)globals.get("OPERAND_STACK");		
			globals.put("CURRENT_METHOD_LOCATION", newDo);

			Node cond = findFirstChildNot(node, "block");
			handleNode(cond, globals, automaton, model);
			
			TALocation endOfCondition = (TALocation)globals.get("CURRENT_METHOD_LOCATION");
			
			// A condition that leaves nothing on the stack is treated as true.
			String loopCondition = "true";
			if (opStack .size() > 0) {
				loopCondition =  opStack.pop();
			}
			TATransition trans = new TATransition(endOfCondition, afterDo);
			trans.setGuard(new UnaryExpression(loopCondition, "!"));
			template.addTransition(trans);

			// The true branch returns to fromLoc, the location before the body, so the body runs
			// again.
			trans = new TATransition(endOfCondition, fromLoc);
			trans.setGuard(new ConstantExpression(loopCondition));
			template.addTransition(trans);
			globals.put("BEFORE_METHOD_LOCATION", beforeLocation);
			globals.put("CURRENT_METHOD_LOCATION", afterDo);
			globals.put("AFTER_METHOD_LOCATION", afterLocation);
		}
	}

}
