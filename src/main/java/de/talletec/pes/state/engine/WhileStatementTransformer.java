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

/**
 * A while statement is transformes as follows:
 * Before the students code to execute, there are possible 3 locations to go.:
 * 1-loop_head location ==> check the while header condition
 * 	1.1- if(!condition) ==> loop_end location
 * 	1.2- if(condition) ==> loop_body location
 *  
 * 
 *
 */
public class WhileStatementTransformer extends AbstractTransformer {

	public WhileStatementTransformer() {};

	/**
	 * Builds the loop from three parts. From the guard's evaluation location, guard goes to the
	 * body head and !guard goes to loopEndLocation. The body's end goes back to the loop top.
	 * Afterwards loopEndLocation is the current location.
	 */
	@SuppressWarnings("unchecked")
	public void transformNode(Node node, Map<String, Object> properties,
			TAModel uppaal, SCModel sc) {
		// Only method while statements get a real translation, while
		// statements not located within a method are type checked only
		if (properties.get("CURRENT_LOCATION").equals(LocationType.METHOD)) {
			// While statement in a method
			TATemplate methodTemplate = (TATemplate) properties
					.get("CURRENT_METHOD_TEMPLATE");
			// The back-edge targets this location, which lies before the guard, so any transitions
			// the guard adds are re-run on every iteration.
			TALocation topOfLoopLocation = (TALocation) properties
					.get("CURRENT_METHOD_LOCATION");/* where the loop started */

			TALocation loopBodyHeadLocation = methodTemplate.createUrgentLocation();/* where the loop body will start */
			TALocation loopEndLocation = methodTemplate.createUrgentLocation();/* where the loop ends */

			TALocation originalContinuationLocation = (TALocation) properties
					.get("BEFORE_METHOD_LOCATION");
			TALocation continuationLocation = (TALocation) properties
					.get("AFTER_METHOD_LOCATION");

			// parse the guard.
			Node guardExp = findFirstRealChild(node);
			// Handling the guard may add locations, so the evaluation location is read only
			// afterwards.
			handleNode(guardExp, properties, uppaal, sc);
			TALocation guardEvalLocation = (TALocation) properties
					.get("CURRENT_METHOD_LOCATION");
			Stack<String> operandStack = (Stack<String>) properties
					.get("OPERAND_STACK");

			/*
			 * Guard expression should be evaluated in the guardEvalLocation.
			 * All calculations are done there and its content is on top of the
			 * operand stack.
			 */
			String guardCondition = "true"; /*
											 * default value of void statements
											 * in while loops to act like for
											 * loops.
											 */
			if (operandStack.size() > 0) {
				// Only the top operand is used. With an empty stack the guard stays "true".
				guardCondition = operandStack.pop();
			}
			TATransition beforeLoopTransition = new TATransition(
					guardEvalLocation, loopBodyHeadLocation);
			beforeLoopTransition.setGuard(new ConstantExpression(
					guardCondition));
			methodTemplate.addTransition(beforeLoopTransition);

			// parse the while body.
			properties.put("BEFORE_METHOD_LOCATION", topOfLoopLocation);
			// While the body is handled, BEFORE_METHOD_LOCATION is the loop top and
			// AFTER_METHOD_LOCATION is loopEndLocation.
			properties.put("CURRENT_METHOD_LOCATION", loopBodyHeadLocation);
			properties.put("AFTER_METHOD_LOCATION", loopEndLocation);

			Node block = findChildNode(node, "block");
			// No back-edge is added if the body ends at loopEndLocation, at the loop top or at
			// the template's initial location.
			handleNode(block, properties, uppaal, sc);
			// Find the end of the while body
			TALocation bodyEndingLocation = (TALocation) properties
					.get("CURRENT_METHOD_LOCATION");
			// Link the current location of the body back to the top of
			// the while loop
			if (bodyEndingLocation != loopEndLocation && bodyEndingLocation != topOfLoopLocation
					&& bodyEndingLocation != methodTemplate.getInitLocation()) {
				// Do not advance if there was no transition in a method
				methodTemplate.addTransition(new TATransition(bodyEndingLocation, topOfLoopLocation));
			}
			
			// The exit uses the negated text of the same guard from the same location, so the two
			// guarded transitions are complementary.
			TATransition afterLoopTransition = new TATransition(
					guardEvalLocation, loopEndLocation);
			afterLoopTransition.setGuard(new UnaryExpression(guardCondition,
					"!"));
			methodTemplate.addTransition(afterLoopTransition);

			// Set the global method continuation location back to the
			// value before the while statement
			properties.put("BEFORE_METHOD_LOCATION", originalContinuationLocation);
			// Restores the outer BEFORE/AFTER values. Code after the loop continues from
			// loopEndLocation.
			properties.put("CURRENT_METHOD_LOCATION", loopEndLocation);
			properties.put("AFTER_METHOD_LOCATION", continuationLocation);

		}
	}

}
