// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model;

import de.talletec.pes.syscir.sc_model.expressions.EventNotificationExpression;
import de.talletec.pes.syscir.sc_model.expressions.Expression;
import de.talletec.pes.syscir.sc_model.expressions.FunctionCallExpression;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A function: a member function of a class, a global function of the design (no class, a body)
 * or a SystemC routine such as wait or request_update, which have no class and no body. The body
 * is a list of statements, each an expression.
 */
public class SCFunction {
	private final String name;
	private final String returnType;
	private SCClass scclass = null;
	private final List<SCParameter> parameters = new ArrayList<SCParameter>();
	private final List<SCVariable> localVariables = new ArrayList<SCVariable>();
	private final List<Expression> body = new ArrayList<Expression>();

	/**
	 * @param returnType The return type, e.g. "void" or "int".
	 */
	public SCFunction(String name, String returnType) {
		this.name = name;
		this.returnType = returnType;
	}

	public String getName() {
		return name;
	}

	public String getReturnType() {
		return returnType;
	}

	/**
	 * @return The class of a member function, null for a global function or a SystemC routine.
	 */
	public SCClass getSCClass() {
		return scclass;
	}

	void setSCClass(SCClass scclass) {
		this.scclass = scclass;
	}

	public List<SCParameter> getParameters() {
		return parameters;
	}

	public void addParameter(SCVariable var) {
		parameters.add(new SCParameter(var));
	}

	/**
	 * @return The local variables, local class instances among them.
	 */
	public List<SCVariable> getLocalVariables() {
		return localVariables;
	}

	public void addLocalVariable(SCVariable var) {
		localVariables.add(var);
	}

	/**
	 * @return The statements of the body in order.
	 */
	public List<Expression> getBody() {
		return body;
	}

	public void addStatement(Expression statement) {
		body.add(statement);
	}

	/**
	 * @return Every expression of the body, each statement followed by its subexpressions
	 *         (preorder).
	 */
	public List<Expression> getAllExpressions() {
		List<Expression> all = new ArrayList<Expression>();
		for (Expression statement : body) {
			collect(statement, all);
		}
		return all;
	}

	private static void collect(Expression e, List<Expression> all) {
		all.add(e);
		for (Expression inner : e.getInnerExpressions()) {
			collect(inner, all);
		}
	}

	/**
	 * @return The calls in the body in preorder, e.g. for "x = f(g(y))" the call of f, then g.
	 */
	public List<FunctionCallExpression> getFunctionCalls() {
		List<FunctionCallExpression> calls = new ArrayList<FunctionCallExpression>();
		for (Expression e : getAllExpressions()) {
			if (e instanceof FunctionCallExpression) {
				calls.add((FunctionCallExpression) e);
			}
		}
		return calls;
	}

	public List<EventNotificationExpression> getEventNotifications() {
		List<EventNotificationExpression> notifications = new ArrayList<EventNotificationExpression>();
		for (Expression e : getAllExpressions()) {
			if (e instanceof EventNotificationExpression) {
				notifications.add((EventNotificationExpression) e);
			}
		}
		return notifications;
	}

	/**
	 * @return true if the function calls wait, directly or through the functions it calls.
	 */
	public boolean getConsumesTime() {
		return consumesTime(new HashSet<SCFunction>());
	}

	private boolean consumesTime(Set<SCFunction> visited) {
		if (!visited.add(this)) {
			return false;
		}
		for (FunctionCallExpression call : getFunctionCalls()) {
			SCFunction callee = call.getFunction();
			if (callee.getName().equals("wait") && callee.getSCClass() == null || callee.consumesTime(visited)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return name;
	}
}
