// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model.expressions;

import java.util.ArrayList;
import java.util.List;

/**
 * "e.notify(args)" on an event or a payload event queue: no argument notifies at once, one
 * (SC_ZERO_TIME or a time) or two (value and unit) give a delayed notification; a queue takes the
 * payload, the phase and the delay.
 */
public class EventNotificationExpression extends Expression {
	private final Expression event;
	private final List<Expression> parameters = new ArrayList<Expression>();

	public EventNotificationExpression(Object node, Expression event, List<Expression> parameters) {
		super(node);
		this.event = adopt(event);
		for (Expression p : parameters) {
			this.parameters.add(adopt(p));
		}
	}

	public Expression getEvent() {
		return event;
	}

	public List<Expression> getParameters() {
		return parameters;
	}

	@Override
	public List<Expression> getInnerExpressions() {
		List<Expression> inner = new ArrayList<Expression>();
		inner.add(event);
		inner.addAll(parameters);
		return inner;
	}

	@Override
	public String toStringNoSem() {
		StringBuilder text = new StringBuilder(event.toStringNoSem()).append(".notify(");
		for (int i = 0; i < parameters.size(); i++) {
			text.append(i > 0 ? ", " : "").append(parameters.get(i).toStringNoSem());
		}
		return text.append(")").toString();
	}
}
