/*
 * Defines what every UPPAAL variable kind must provide: naming and renaming, copying under a
 * prefix, declaration and parameter output, a dummy actual and widening to an array. Renaming is
 * built on the abstract getName and setName, and toString returns the current name. The ref flag
 * and the failing default of setInitValue are shared by all kinds.
 */
package de.talletec.pes.state.model;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Base class of all UPPAAL variables (integers, channels, clocks, arrays, structs and typedefs).
 * A variable can be declared globally, as a local variable of a template or as a formal parameter
 * of a template.
 */
public abstract class TAVariable {

	/**
	 * Marks a reference parameter, whose value is copied back on return.
	 */
	private boolean ref = false;

	/**
	 * @return The full (prefixed) name of the variable.
	 */
	public abstract String getName();

	/**
	 * Abstract so that addPrefix can rename every kind through it.
	 */
	public abstract void setName(String name);

	/**
	 * Creates a copy of this variable whose name is namePrefix followed by the name.
	 * 
	 * @param namePrefix The prefix of the new name.
	 * @return The copy.
	 */
	public abstract TAVariable createCopy(String namePrefix);

	/**
	 * Writes the declaration of the variable.
	 */
	public abstract void print(OutputStreamWriter writer) throws IOException;

	/**
	 * Writes the variable as a formal template parameter, already XML-escaped.
	 */
	public abstract void printAsParam(OutputStreamWriter writer) throws IOException;

	/**
	 * @return The declaration text, ending with ";" and a line end.
	 */
	public abstract String createDeclarationString();

	/**
	 * Returns the name of a global variable of a compatible type, used as the actual of an unbound
	 * template parameter. The dummy may be added to the model as a side effect.
	 * 
	 * @param model The model the dummy belongs to.
	 * @return The name of the dummy.
	 */
	public abstract String getDummyName(TAModel model);

	/**
	 * @param arrayLen The length of the new (last) dimension.
	 * @return This variable widened to an array of arrayLen elements.
	 */
	public abstract TAArray asArray(int arrayLen);

	/**
	 * Renames the variable to prefix + name, e.g. "x" to "top$m$x".
	 */
	public void addPrefix(String prefix) {
		// Works through setName, so prefixes stack: "m$" then "top$" on "x" gives "top$m$x".
		setName(prefix + getName());
	}

	/**
	 * Sets the initial value from an expression of the SystemC model. Only variables with an
	 * initializer support it.
	 * 
	 * @throws UnsupportedOperationException for the other variables.
	 */
	public void setInitValue(de.talletec.pes.syscir.sc_model.expressions.Expression value) {
		// This default fails for every kind that does not override it, and the message names the
		// variable.
		throw new UnsupportedOperationException("no initial value for " + getName());
	}

	public boolean isRef() {
		return ref;
	}

	public void setRef(boolean ref) {
		this.ref = ref;
	}

	/**
	 * The name, so a variable can be concatenated into names and map keys.
	 */
	@Override
	public String toString() {
		// Concatenating a variable into a string inserts its current, possibly prefixed, name.
		return getName();
	}
}
