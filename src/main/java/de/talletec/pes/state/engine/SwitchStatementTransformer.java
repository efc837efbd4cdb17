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

import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a chain of checks. Each label adds two transitions from the current check location: one
 * guarded by equality into the case body, one negated to the next check. The default label's
 * guards are set only after all cases are known.
 */
public class SwitchStatementTransformer extends AbstractTransformer {
	@Override
	public
	void transformNode(Node curNode, Map<String, Object> context,
			TAModel model, SCModel scModel) 
	{
		Stack<String> operandStack = (Stack<String> ) context.get("OPERAND_STACK");
		TATemplate template = (TATemplate)context.get("CURRENT_METHOD_TEMPLATE");
		TALocation outerAfterLocation = (TALocation)context.get("AFTER_METHOD_LOCATION");
		
		// do the check provision	
		Node expressionNode = findFirstRealChild(curNode);
		
		// The expression is evaluated first. Its value is left on the operand stack, and the
		// current location is where the evaluation ended.
		handleNode(expressionNode, context, model, scModel);
		
		// get the location of the check
		TALocation switchLocation = (TALocation)context.get("CURRENT_METHOD_LOCATION");
		// create a location after the switch check	
		TALocation beforeCaseCheckLocation = template.createStandardLocation();		
		// create the location after the switch statement
		TALocation afterTheSwitchLocation = template.createStandardLocation();
		// backlink the location to walk through the list of after switchs labels
		TALocation switchLabelLocation = beforeCaseCheckLocation;
		// create an temporary variable
		String switchExpTmpVar = createSwitchExpr(template);
		
		// link the check with the expression
		TATransition preTransition = new TATransition(switchLocation, beforeCaseCheckLocation);
		// The value is stored once in a temporary, so every case compares against that stored
		// value.
		String expValue = operandStack.pop();		
		preTransition.addUpdateExpression(new BinaryExpression(switchExpTmpVar, expValue, "="));
		template.addTransition(preTransition);

		// set the location for after the switch statement to be evaluated
		context.put("AFTER_METHOD_LOCATION", afterTheSwitchLocation);
		// we set this flag to false
		context.put("STOP_SIBLINGS_EVAL", new Boolean(false));
		// we hold the transitions of the default label
		TATransition lastTransition = null;
		TATransition lastElseTransition = null;		
		// guards that are true for all branches
		String lastGuard = "";
		// start evaluation, there should be case and default values under the node
		NodeList children = curNode.getChildNodes();
		int i = 0;
		boolean isFirstEval = true;
		// skip nodes to the first "case"
		while(!children.item(i).getNodeName().equals("switch_label"))
			i++;
		while(i<children.getLength())
		{
			Node curChild = children.item(i);
			if(curChild.getNodeName().equals("#text"))
			{
				// do nothing
				i++;
				continue;
			}
			
			if(curChild.getNodeName().equals("switch_label"))
			{								
				// create the new check, enter and else location								
				TALocation newCheckLocation = template.createStandardLocation();
				TALocation newElseLocation = template.createStandardLocation();
				
				TATransition newTrueTransition = new TATransition(switchLabelLocation, newCheckLocation);				
				template.addTransition(newTrueTransition);
				
				TATransition newElseTransition = new TATransition(switchLabelLocation, newElseLocation);
				template.addTransition(newElseTransition);
				
				// A label with children is a case; a label without them is the default.
				if(curChild.hasChildNodes())
				{				
					handleNode(curChild ,context, model, scModel);
					String caseExpression = ((Stack<String>) context.get("OPERAND_STACK")).pop();									
					
					// create a new guard, "case..:"
					// built up expression
					String guard = switchExpTmpVar + " == " + caseExpression;
					newTrueTransition.setGuard(new ConstantExpression(guard));
					
					// collect all else guards to be added to default
					String elseGuard = '!' + "(" + guard + ")";
					// extend the else guard on the else transition
					newElseTransition.setGuard(new UnaryExpression(guard, "!"));
					// built up the final guard for an default
					lastGuard += lastGuard==""? elseGuard : " && " + elseGuard;				
				}
				else
				{
					// a label without expression is the default label
					lastTransition = newTrueTransition;
					lastElseTransition = newElseTransition;
				}
								
				// TODO: evaluate if we should allow fall throughs or not
				// allow only to access the first case field as initializer
				if(isFirstEval || ((Boolean)context.get("STOP_SIBLINGS_EVAL")).booleanValue())
				{
					isFirstEval = false;
					context.put("STOP_SIBLINGS_EVAL", new Boolean(false));
				}
				
				// update the check location with the new else
				switchLabelLocation = newElseLocation;
				// set the call location to the entry for the next check
				context.put("CURRENT_METHOD_LOCATION", newCheckLocation);				
			}
			else if(!((Boolean)context.get("STOP_SIBLINGS_EVAL")).booleanValue())
			{
				handleNode(curChild, context, model, scModel);
			}
			
			i++;
		} 
		// check if we still have an siblings waiting, meaning we have no break statement
		if(!((Boolean)context.get("STOP_SIBLINGS_EVAL")).booleanValue())
		{
			TALocation actualLocation = (TALocation)context.get("CURRENT_METHOD_LOCATION");
			// link it with the location after the switch
			template.addTransition(new TATransition(actualLocation, afterTheSwitchLocation));				
		}
		else
			// reset the current siblings flag
			context.put("STOP_SIBLINGS_EVAL", new Boolean(false));
		// link else with the location after the switch statement
		template.addTransition(new TATransition(switchLabelLocation, afterTheSwitchLocation));		
			
		// we finished processing so continue after the switch and restore the outer after location
		context.put("CURRENT_METHOD_LOCATION", afterTheSwitchLocation);
		context.put("AFTER_METHOD_LOCATION", outerAfterLocation);
		// set the guards of the default label transitions
		if(lastTransition != null && lastElseTransition != null)
		{
			lastTransition.setGuard(new ConstantExpression(lastGuard));
			lastElseTransition.setGuard(new UnaryExpression(lastGuard, "!"));
		}
	}
	
	/**
	 * Picks the first unused name among switch0, switch1, … so each switch in a template gets its
	 * own variable.
	 */
	private String createSwitchExpr(TATemplate template)
	{
		int counter = 0;
		while(template.containsLocalVar("switch" + counter))
			counter++;
		template.addLocalVar(new TAInteger("switch" + counter));
		return "switch" + counter;
	}
}
