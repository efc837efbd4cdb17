/*
 * Models a module constructor as a Function named after the module. Its parameters come from
 * Function, and the initers map ties each parameter name to the member that parameter initializes;
 * every lookup matches by name only.
 */
package de.talletec.pes.state.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The constructor of a module. Only its parameters and the members they initialize are
 * modelled; the actual arguments of an instance become the initial values of those members.
 */
public class Constructor extends Function {

	/**
	 * Parameter name to the member initialized from it.
	 */
	private Map<String, TAVariable> initers = new HashMap<String, TAVariable>();

	public Constructor(String moduleName) {
		super(moduleName);
	}

	/**
	 * @return Whether a parameter has that name.
	 */
	public boolean hasParam(String name) {
		for (TAVariable param : getParams()) {
			if (param.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Records that member is initialized from the parameter param.
	 */
	public void addIniter(String param, TAVariable member) {
		// A second call for the same parameter name replaces the member recorded earlier.
		initers.put(param, member);
	}

	/**
	 * @return The member initialized from the parameter (matched by name), or null.
	 */
	public TAVariable getMemberForParam(TAVariable param) {
		// Only the name of the given variable is used, so any variable with that name finds the
		// member; with no entry the result is null.
		return initers.get(param.getName());
	}
}
