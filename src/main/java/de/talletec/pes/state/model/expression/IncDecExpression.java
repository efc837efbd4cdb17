/*
 * Renders an increment or decrement of a named variable, in prefix or postfix form, from two
 * flags.
 */
package de.talletec.pes.state.model.expression;

/**
 * Increment or decrement of a variable, e.g. "readyprocs++" or "--x".
 */
public class IncDecExpression extends Expression {
	private String variable;
	private boolean increment;
	private boolean prefix;

	/**
	 * @param variable The variable name.
	 * @param increment true for "++", false for "--".
	 * @param prefix true for the prefix form "++x".
	 */
	public IncDecExpression(String variable, boolean increment, boolean prefix) {
		this.variable = variable;
		this.increment = increment;
		this.prefix = prefix;
	}

	@Override
	public String toString() {
		String operator = increment ? "++" : "--";
		// ("x", false, true) gives "--x"; ("readyprocs", true, false) gives "readyprocs++".
		return prefix ? operator + variable : variable + operator;
	}
}
