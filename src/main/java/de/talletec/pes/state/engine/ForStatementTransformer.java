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
 * For statement transformer. Processes a for loop, which is translated into a
 * standard loop structure for timed automata.
 * 
 * 
 */
public class ForStatementTransformer extends AbstractTransformer {

    /*
     * (non-Javadoc)
     * 
     * @see de.talletec.pes.state.engine.AbstractTransformer#transformNode(org.w3c.dom.Node,
     *      java.util.Map, de.talletec.pes.state.model.TAModel,
     *      de.talletec.pes.state.model.SCModel)
     */
    @Override
    public void transformNode(Node current, Map<String, Object> environment, TAModel ta,
            SCModel scModel) {
        // A for loop is translated only inside a method body. Everywhere else the node produces
        // nothing.
        LocationType parentLocation = (LocationType) environment
                .get("CURRENT_LOCATION");
        if (parentLocation.equals(LocationType.METHOD)) {
            // handle initialization of the for-loop.
            Node child = this.findChildNode(current, "for_init");
            // for_init is handled first, so the loop's back edge returns to the location after
            // initialisation and the initialisation is not repeated.
            handleNode(child, environment, ta, scModel);

            // the ASM inside the method, starting with the initiation of the for loop
            TATemplate currentTemplate = (TATemplate) environment
                    .get("CURRENT_METHOD_TEMPLATE");
            TALocation loopStartLocation = (TALocation) environment
                    .get("CURRENT_METHOD_LOCATION");

            // create the needed locations
            TALocation inside_for = currentTemplate.createStandardLocation();
            TALocation increment_for = currentTemplate.createStandardLocation();
            TALocation loop_completed_location = currentTemplate.createStandardLocation();

            // save the historic before and after locations
            TALocation old_BM_location = (TALocation) environment
                    .get("BEFORE_METHOD_LOCATION");
            TALocation old_AM_location = (TALocation) environment
                    .get("AFTER_METHOD_LOCATION");

            // A missing condition, or one that leaves the operand stack empty, gives the guard
            // "true". The exit transition below receives the negation of the same text.
            String guardedStatement = "true";
            child = findChildNode(current, "for_condition");
            if (child != null) {
                // requesting an expression returns a textual presentation of the expression inside the stack
                handleNode(child, environment, ta, scModel);
                Stack<String> currentStack = (Stack<String>) environment
                        .get("OPERAND_STACK");
                guardedStatement = (currentStack.size() > 0) ? currentStack
                        .pop() : "true";
            }

            // arrange all the locations into a loop
            TALocation beforeForLocation = (TALocation) environment
                    .get("CURRENT_METHOD_LOCATION");

            TATransition forLoopRun = new TATransition(beforeForLocation, inside_for);
            forLoopRun.setGuard(new ConstantExpression(guardedStatement));
            currentTemplate.addTransition(forLoopRun);

            // While the body is handled, the before and after locations point at the increment
            // step and the loop exit. The saved values are restored afterwards, so nested loops
            // each see their own targets.
            environment.put("BEFORE_METHOD_LOCATION", increment_for);
            environment.put("CURRENT_METHOD_LOCATION", inside_for);
            environment.put("AFTER_METHOD_LOCATION", loop_completed_location);
            // process the for block.
            handleNode(findChildNode(current, "for_block"), environment, ta, scModel);

            // construct return arrow.
            TALocation afterForBlock = (TALocation) environment
                    .get("CURRENT_METHOD_LOCATION");
            // The body end is joined to the increment step only if the body stopped somewhere
            // other than the exit, the increment, or the template's init location.
            if ((afterForBlock != loop_completed_location)
                    && (afterForBlock != increment_for)){
            	if (afterForBlock != currentTemplate.getInitLocation()) {
	                TATransition increment_for_transition = new TATransition(afterForBlock,
	                        increment_for);
	                currentTemplate.addTransition(increment_for_transition);
            	}
            }
            // The update is handled starting at increment_for, so any locations it adds follow the
            // increment step.
            environment.put("CURRENT_METHOD_LOCATION", increment_for);

            // method statements should always return the change to the stack, so
            // we pop everything we get here without problem
            String updateStatement = null;
            child = findChildNode(current, "for_update");
            if (child != null) {
                // requesting an expression returns a textual presentation of the
                // expression inside the stack
                handleNode(child, environment, ta, scModel);
                Stack<String> currentStack = (Stack<String>) environment
                        .get("OPERAND_STACK");
                // An update that leaves the stack empty becomes the update "true". Without a
                // for_update node, no update is added at all.
                updateStatement = (currentStack.size() > 0) ? currentStack
                        .pop() : "true";
            }

            // create the return arrow
            TALocation afterIncrement = (TALocation) environment
                    .get("CURRENT_METHOD_LOCATION");
            // The back edge goes to the location reached after for_init, which closes the loop.
            TATransition increment_for_fin = new TATransition(afterIncrement, loopStartLocation);            
            if (updateStatement != null){
                increment_for_fin.addUpdateExpression(new ConstantExpression(updateStatement));
            }
            currentTemplate.addTransition(increment_for_fin);

            // add a forloop-completed-transition
            TATransition forLoopComplete = new TATransition(beforeForLocation,
                    loop_completed_location);
            // The exit transition leaves from the same location as the entry transition and
            // carries the negated guard.
            forLoopComplete.setGuard(new UnaryExpression(guardedStatement, "!"));
            currentTemplate.addTransition(forLoopComplete);

            // restore the old before and after arrows
            environment.put("BEFORE_METHOD_LOCATION", old_BM_location);
            // Processing continues at the loop exit.
            environment.put("CURRENT_METHOD_LOCATION", loop_completed_location);
            environment.put("AFTER_METHOD_LOCATION", old_AM_location);
        }
    }
}
