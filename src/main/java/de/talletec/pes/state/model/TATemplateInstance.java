/*
 * Binds a template's formal parameters to actual argument texts and writes the matching process
 * line of the system declaration. Every lookup goes through getActual, which prefers the
 * instance's own map over the possibly shared paramConnections map. print walks the template's
 * parameter list, so the actuals always come out in formal order.
 */
package de.talletec.pes.state.model;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * One process of the UPPAAL system: a template together with the actuals of its formal
 * parameters, bound by formal name.
 */
public class TATemplateInstance {
	private TATemplate template;
	private String name;
	/**
	 * Formal parameter name to actual. Several instances may share one map.
	 */
	private Map<String, String> paramConnections = new HashMap<String, String>();
	/**
	 * Bindings of this instance only; they win over paramConnections.
	 */
	private Map<String, String> ownConnections = new HashMap<String, String>();

	public TATemplateInstance(TATemplate template, String name) {
		this.template = template;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public TATemplate getTemplate() {
		return template;
	}

	/**
	 * Binds the formal parameter formalName to actual.
	 */
	public void connectParameter(String formalName, String actual) {
		// Writes into paramConnections, so with a shared map every instance sharing it sees this
		// binding.
		paramConnections.put(formalName, actual);
	}

	/**
	 * Binds the formal parameter formalName to actual for this instance only, also when it shares
	 * its map of bindings with other instances.
	 */
	public void connectOwnParameter(String formalName, String actual) {
		ownConnections.put(formalName, actual);
	}

	/**
	 * Uses the given map for the bindings. The map is kept, not copied: later changes to it are
	 * seen by this instance.
	 */
	public void setParamConnections(Map<String, String> connections) {
		paramConnections = connections;
	}

	/**
	 * @return The actual bound to the formal parameter, or null.
	 */
	public String getActual(String formalName) {
		// Tests containsKey rather than null, so an own binding to null still hides the shared
		// one.
		return ownConnections.containsKey(formalName) ? ownConnections.get(formalName) : paramConnections.get(formalName);
	}

	public Map<String, String> getParamConnections() {
		return paramConnections;
	}

	/**
	 * Writes "name = TEMPLATE(actual1, actual2);". The actuals follow the template's parameter
	 * order; a parameter without a binding is written with its own name.
	 */
	public void print(OutputStreamWriter writer) throws IOException {
		StringBuilder line = new StringBuilder();
		line.append(name + " = " + template.getName() + "(");
		boolean first = true;
		for (TAVariable formal : template.getParameters()) {
			if (!first) {
				line.append(", ");
			}
			String actual = getActual(formal.getName());
			// Falls back to the formal's name: with formals x and c and only x bound to "a",
			// instance p1 of T prints "p1 = T(a, c);". OptimizationEngine.run fills unbound
			// formals with dummies before printing.
			line.append(actual != null ? actual : formal.getName());
			first = false;
		}
		line.append(");" + Module.END_LINE);
		writer.write(line.toString());
	}
}
