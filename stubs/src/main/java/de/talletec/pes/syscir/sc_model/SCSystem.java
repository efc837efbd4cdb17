// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model;

import de.talletec.pes.syscir.sc_model.variables.SCClassInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * A whole design: its classes, enum types, global (non-member) functions and the instances
 * created in sc_main.
 */
public class SCSystem {
	private final List<SCClass> classes = new ArrayList<SCClass>();
	private final List<SCFunction> globalFunctions = new ArrayList<SCFunction>();
	private final List<SCEnumType> enumTypes = new ArrayList<SCEnumType>();
	private final List<SCClassInstance> instances = new ArrayList<SCClassInstance>();

	public List<SCClass> getClasses() {
		return classes;
	}

	public void addClass(SCClass scclass) {
		classes.add(scclass);
	}

	/**
	 * @return The class of that name, or null if the type is no class of the design.
	 */
	public SCClass getClassByName(String name) {
		for (SCClass c : classes) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * @return The enum types; the list may be edited.
	 */
	public List<SCEnumType> getEnumTypes() {
		return enumTypes;
	}

	public List<SCFunction> getGlobalFunctions() {
		return globalFunctions;
	}

	public void addGlobalFunction(SCFunction function) {
		globalFunctions.add(function);
	}

	/**
	 * @return The global function of that name, or null.
	 */
	public SCFunction getGlobalFunction(String name) {
		for (SCFunction f : globalFunctions) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * @return The top-level instances, created in sc_main, in creation order.
	 */
	public List<SCClassInstance> getInstances() {
		return instances;
	}

	public void addInstance(SCClassInstance instance) {
		instances.add(instance);
	}
}
