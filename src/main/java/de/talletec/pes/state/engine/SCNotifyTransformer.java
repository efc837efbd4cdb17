/*
 * Turns an event notify call into timed-automaton steps in the current method template. It handles
 * the argument nodes, counts how many operands they pushed onto the shared OPERAND_STACK, and
 * picks a synchronisation form from that count. Each form adds an urgent location reached by a
 * send on a channel named from the event plus a suffix, sometimes with assignments that carry the
 * delay or peq parameters. The new location becomes CURRENT_METHOD_LOCATION, so the next
 * statements chain on from it.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.Function;
import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.SCConstants;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TALocation;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATransition;
import de.talletec.pes.state.model.expression.BinaryExpression;
import de.talletec.pes.state.model.expression.SendReceiveExpression;

import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

public class SCNotifyTransformer extends AbstractTransformer 
{
	/**
	 * Builds the delayed-notification step: a send on varPrefix+"notify" to a new urgent location,
	 * with waitAmount assigned to varPrefix+"notify_t". For example, prefix "ev#" and amount "10"
	 * give the channel ev#notify and the update ev#notify_t = 10. It returns the new location so
	 * the caller can make it current.
	 */
	private TALocation createSimpleSyncTransition(String varPrefix, String waitAmount, TATemplate template, TALocation curLoc)
	{
		TALocation synchLoc = template.createUrgentLocation();
		TATransition synchTrans = new TATransition(curLoc, synchLoc, new SendReceiveExpression(varPrefix + "notify", true));
		synchTrans.addUpdateExpression(new BinaryExpression(varPrefix + "notify_t", waitAmount, "="));
		template.addTransition(synchTrans);
		return synchLoc;		
	}
	@Override
	public
	void transformNode(Node curNode, Map<String, Object> context, TAModel model,
			SCModel scModel) {
		Stack<String> operandStack = (Stack<String>) context.get("OPERAND_STACK");
		TATemplate template = (TATemplate)context.get("CURRENT_METHOD_TEMPLATE");
		TALocation curLoc = (TALocation)context.get("CURRENT_METHOD_LOCATION");
		
		// get the variable name of the sc_event
		String scEventVar = getAttributeValue(curNode, "name");
		// Dots become '#' so the qualified name can serve as a prefix of model identifiers, e.g.
		// "a.b" becomes "a#b".
		scEventVar = scEventVar.replaceAll("\\.", "#");
		// get the current function, it is used in rare cases for peq events
		Function curFunction = (Function)context.get("CURRENT_METHOD");
		
		// The growth of the stack across handleChildNodes is the argument count. Operands pushed
		// earlier by enclosing expressions stay below and are never popped here.
		int operandStackSizeBefore = operandStack.size();
		// handle child nodes
		handleChildNodes(curNode, context, model, scModel);
		int operandStackSizeAfter = operandStack.size();
		
		// In templates whose name starts with sc_clock, the location the notify leaves from is
		// switched from urgent to committed.
		if (template.getName().startsWith("sc_clock"))
		{
			curLoc.setUrgent(false);
			curLoc.setCommitted(true);
		}
		
		TALocation nextLoc;
		// the number of arguments of notify decides which synchronisation is created
		if( operandStackSizeBefore == operandStackSizeAfter)
		{
			// no args: immediate notification
			nextLoc = template.createUrgentLocation();
			template.addTransition(new TATransition(
				curLoc, 
				nextLoc,
				new SendReceiveExpression(scEventVar + "#" + "notify_imm", true)
		    ));
		}
		// two args, e.g. notify(n, SC_SEC)
		else if (operandStackSizeBefore+2 == operandStackSizeAfter)
		{
			// Arguments are pushed in source order, so the unit is on top and is popped first.
			// getTimeUnits folds the value and unit into one integer, which is written into the
			// update as a string.
			String waitUnitVar = operandStack.pop();
			String waitValueVar = operandStack.pop();

			int waitAmount = SCConstants.getTimeUnits(waitValueVar, waitUnitVar);			
			nextLoc = createSimpleSyncTransition(scEventVar + "#", Integer.toString(waitAmount), template, curLoc);
		}
		// one arg, e.g. notify(SC_ZERO_TIME)
		else if(operandStackSizeBefore+1 == operandStackSizeAfter)
		{
			// A single argument is used verbatim as the delay expression, except that the
			// SC_ZERO_TIME constant is replaced by "0".
			String waitTimeVar = operandStack.pop();
			if(waitTimeVar.equals(SCConstants.SC_ZERO_TIME))
				waitTimeVar = "0";
			nextLoc = createSimpleSyncTransition(scEventVar + "#", waitTimeVar, template, curLoc);
		} 
		else
		{			
			// Three operands count as a peq notification only when the module reports this event
			// as a peq. Every other count, such as four, falls through to the error branch.
			Module curModule = (Module)context.get("CURRENT_MODULE");
			// handle peq
			if (operandStackSizeBefore+3 == operandStackSizeAfter && curModule.isPeq(scEventVar, scModel))
			{

				// notify( transition_var, phase_var, delay_var)

				String delayVar = operandStack.pop();
				// Popping reverses the argument order, giving delay, phase, then transition. Each
				// value is assigned to its own scEventVar#peq_notify#param# variable on the ctrl
				// send.
				String phaseVar = operandStack.pop();
				String transitionVar = operandStack.pop();
				
				nextLoc = template.createUrgentLocation();
				TATransition synchTrans = new TATransition(
					curLoc, 
					nextLoc, 
					new SendReceiveExpression(scEventVar + "#" + "peq_notify#ctrl", true)
				);
				synchTrans.addUpdateExpression(new BinaryExpression(scEventVar + "#" + "peq_notify#param#delay", delayVar, "="));
				synchTrans.addUpdateExpression(new BinaryExpression(scEventVar + "#" + "peq_notify#param#phase", phaseVar, "="));
				synchTrans.addUpdateExpression(new BinaryExpression(scEventVar + "#" + "peq_notify#param#trans", transitionVar, "="));
				// After the transition is added, the call is recorded as scEventVar#notify on the
				// current function, but only when that function has a template name.
				template.addTransition(synchTrans);
				
				// register the notify call with the current function
				if(curFunction != null && curFunction.getTemplateName() != null)
					curFunction.addFunctionCall(scEventVar + "#" + "notify");					
			}
			else
			{
				// error
				reportError(curNode, "event notification with notify() with more than two parameters not supported.");
				// prevent a NullPointerException
				nextLoc = curLoc;
			}
		}
		
		// Every branch sets nextLoc. On the error branch it equals curLoc, so the method location
		// stays unchanged.
		context.put("CURRENT_METHOD_LOCATION", nextLoc);
	}
}
