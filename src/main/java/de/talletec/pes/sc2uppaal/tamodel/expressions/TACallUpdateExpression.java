/*
 * Marks a call by wrapping it in its own SCModelExpression subclass, so later passes can find it
 * by type among the other expressions of a transition.
 */
package de.talletec.pes.sc2uppaal.tamodel.expressions;

import de.talletec.pes.state.model.expression.SCModelExpression;
import de.talletec.pes.syscir.sc_model.expressions.Expression;

/**
 * The call of a function as its UPPAAL function, "f$return = C$f$fn(...)" or "C$f$fn(...)", on
 * the transition that returns from a call through "f$ctrl". It is there for the OmtOptimizer,
 * which moves it onto the single transition that replaces the call; OptimizationEngine removes it
 * from the transitions that stay.
 */
public class TACallUpdateExpression extends SCModelExpression {

	public TACallUpdateExpression(Expression call) {
		super(call);
	}
}
