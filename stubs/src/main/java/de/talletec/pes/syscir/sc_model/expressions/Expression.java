// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model.expressions;

import java.util.Collections;
import java.util.List;

/**
 * An expression or statement of a function body. The node argument of the constructors is the
 * front-end's syntax node; the stand-in does not keep it. A composite expression makes itself the
 * parent of its parts.
 */
public abstract class Expression {
	private Expression parent = null;

	protected Expression(Object node) {
	}

	/**
	 * @return The enclosing expression, or null for a statement.
	 */
	public Expression getParent() {
		return parent;
	}

	/**
	 * Makes this expression the parent of the part and returns the part.
	 */
	protected <E extends Expression> E adopt(E part) {
		if (part != null) {
			((Expression) part).parent = this;
		}
		return part;
	}

	/**
	 * @return The direct subexpressions in source order.
	 */
	public List<Expression> getInnerExpressions() {
		return Collections.emptyList();
	}

	/**
	 * @return The C-like source text without a closing ';', e.g. "x = f(y)".
	 */
	public abstract String toStringNoSem();

	/**
	 * @return The C-like source text of the statement, e.g. "x = f(y);".
	 */
	@Override
	public String toString() {
		return toStringNoSem() + ";";
	}
}
