/*
 * Translates an if statement in a method body into two guarded transitions from the location
 * reached after the condition, one transition for each branch. The condition is translated first
 * and its value is popped from the operand stack. Each branch is then translated from its own
 * start location and joined at a new end location, which becomes CURRENT_METHOD_LOCATION.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TALocation;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATransition;
import de.talletec.pes.state.model.expression.ConstantExpression;
import de.talletec.pes.state.model.expression.UnaryExpression;

import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

/**
 * Handles an if_statement: the condition expression, the then block and an optional
 * else block. The two branches leave the location after the condition with the guard
 * and its negation and meet again after the statement.
 */
public class IfStatementTransformer extends AbstractTransformer {

	@SuppressWarnings("unchecked")
	@Override
	public void transformNode(Node node, Map<String, Object> env, TAModel ta, SCModel sc) {
		// Only METHOD is accepted, so inside constructors and everywhere else the statement and
		// its children are skipped.
		if (!LocationType.METHOD.equals(env.get("CURRENT_LOCATION"))) {
			return;
		}
		TATemplate template = (TATemplate) env.get("CURRENT_METHOD_TEMPLATE");
		handleNode(findFirstRealChild(node), env, ta, sc);
		TALocation condLocation = (TALocation) env.get("CURRENT_METHOD_LOCATION");
		Stack<String> operands = (Stack<String>) env.get("OPERAND_STACK");
		// A condition that pushed nothing counts as "true", and the else branch is then guarded by
		// its negation.
		String guard = operands.isEmpty() ? "true" : operands.pop();
		TALocation endLocation = template.createStandardLocation();

		List<Node> blocks = findChildNodes(node, "block");
		// Both rounds always run. Without an else block, the second round still adds the negated
		// transition and an empty branch that joins directly.
		for (int i = 0; i < 2; i++) {
			TALocation branchStart = template.createStandardLocation();
			TATransition enter = new TATransition(condLocation, branchStart);
			enter.setGuard(i == 0 ? new ConstantExpression(guard) : new UnaryExpression(guard, "!"));
			template.addTransition(enter);
			env.put("CURRENT_METHOD_LOCATION", branchStart);
			if (i < blocks.size()) {
				handleNode(blocks.get(i), env, ta, sc);
			}
			TALocation branchEnd = (TALocation) env.get("CURRENT_METHOD_LOCATION");
			// a branch that returned, or jumped out with break or continue, does not join
			if (branchEnd == template.getInitLocation() || branchEnd == env.get("AFTER_METHOD_LOCATION")
					|| branchEnd == env.get("BEFORE_METHOD_LOCATION")) {
				continue;
			}
			template.addTransition(new TATransition(branchEnd, endLocation));
		}
		env.put("CURRENT_METHOD_LOCATION", endLocation);
	}
}
