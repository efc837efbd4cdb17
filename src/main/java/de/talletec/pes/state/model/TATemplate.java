/*
 * Collects the parts of one UPPAAL template and writes them as a template XML element. Callers
 * fill the parameter, local variable, location and transition lists through the add and create
 * methods. print then walks those lists in a fixed order and hands each location, variable and
 * transition to its own print method. Transitions point at location objects, and the init element
 * and transition references name locations by "id" plus getId(), so every referenced location must
 * sit in the location list. The lists are returned live, so callers such as OptimizationEngine
 * change them in place.
 */
package de.talletec.pes.state.model;

import de.talletec.pes.state.model.expression.SendReceiveExpression;
import de.talletec.pes.syscir.sc_model.SCFunction;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.List;

/**
 * One UPPAAL template: formal parameters, local declarations, locations, the init location and
 * transitions.
 */
public class TATemplate {
	private String name;
	private List<TAVariable> parameters = new LinkedList<TAVariable>();
	private List<TAVariable> localVars = new LinkedList<TAVariable>();
	private List<TALocation> locations = new LinkedList<TALocation>();
	private List<TATransition> transitions = new LinkedList<TATransition>();
	/**
	 * Null until setInitLocation is called; print then writes no init element.
	 */
	private TALocation initLocation = null;
	private boolean testTemplate = false;
	private boolean monitorTemplate = false;
	/**
	 * The function of the SystemC model this template was made from, or null.
	 */
	private SCFunction function = null;
	/**
	 * Local variables that are also given to the template as parameters (memory model).
	 */
	private List<TAVariable> localVarsAsParameters = new LinkedList<TAVariable>();

	public TATemplate(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Appends a formal parameter. The order is the printed order and the order of the actuals of
	 * every instance.
	 */
	public void addParameter(TAVariable p) {
		parameters.add(p);
	}

	public List<TAVariable> getParameters() {
		return parameters;
	}

	/**
	 * @return true if a formal parameter has the given name.
	 */
	public boolean hasParameter(String varName) {
		// Linear scan by exact, case-sensitive name; the first match ends it.
		for (TAVariable p : parameters) {
			if (p.getName().equals(varName)) {
				return true;
			}
		}
		return false;
	}

	public void addLocalVar(TAVariable v) {
		localVars.add(v);
	}

	public List<TAVariable> getLocalVars() {
		return localVars;
	}

	/**
	 * @return true if a local variable or a formal parameter has the given name.
	 */
	public boolean containsLocalVar(String varName) {
		for (TAVariable v : localVars) {
			if (v.getName().equals(varName)) {
				return true;
			}
		}
		// Parameters are checked only after the locals, so a name found in either list counts.
		return hasParameter(varName);
	}

	/**
	 * Appends an externally created location.
	 */
	public void addLocation(TALocation l) {
		locations.add(l);
	}

	/**
	 * Creates a normal location (time may pass) and adds it to the template.
	 */
	public TALocation createLocation() {
		TALocation l = new TALocation();
		locations.add(l);
		return l;
	}

	/**
	 * Creates a normal location with a name and adds it to the template.
	 */
	public TALocation createLocation(String locationName) {
		TALocation l = new TALocation(locationName);
		locations.add(l);
		return l;
	}

	/**
	 * Creates an urgent location and adds it to the template.
	 */
	public TALocation createUrgentLocation() {
		// Goes through createLocation, so the urgent location is already in the list before the
		// flag is set.
		TALocation l = createLocation();
		l.setUrgent(true);
		return l;
	}

	/**
	 * Creates the location of an ordinary statement step. No time may pass there, so it is
	 * urgent.
	 */
	public TALocation createStandardLocation() {
		return createUrgentLocation();
	}

	public List<TALocation> getLocations() {
		return locations;
	}

	/**
	 * Replaces the location list; the list is kept, not copied.
	 */
	public void setLocations(List<TALocation> locations) {
		// The init location is not checked against the new list, so a caller replacing it must
		// keep initLocation in it for the init reference to match a written location.
		this.locations = locations;
	}

	public TALocation getInitLocation() {
		return initLocation;
	}

	/**
	 * Sets the init location and adds it to the template if it is not yet part of it.
	 */
	public void setInitLocation(TALocation l) {
		// Guards against a second entry when the same location was already created through
		// createLocation or added before.
		if (!locations.contains(l)) {
			locations.add(l);
		}
		initLocation = l;
	}

	/**
	 * Appends a transition. The reference is kept, so later changes to it are printed.
	 */
	public void addTransition(TATransition t) {
		transitions.add(t);
	}

	public void addTransitions(TATransition... ts) {
		for (TATransition t : ts) {
			transitions.add(t);
		}
	}

	public List<TATransition> getTransitions() {
		return transitions;
	}

	/**
	 * @return The transitions whose source is l.
	 */
	public List<TATransition> getOutgoingTransitions(TALocation l) {
		List<TATransition> ret = new LinkedList<TATransition>();
		for (TATransition t : transitions) {
			// Compares by identity, so only the very object passed in matches.
			if (t.getStart() == l) {
				ret.add(t);
			}
		}
		return ret;
	}

	/**
	 * @return The transitions whose target is l.
	 */
	public List<TATransition> getIncomingTransitions(TALocation l) {
		List<TATransition> ret = new LinkedList<TATransition>();
		for (TATransition t : transitions) {
			if (t.getEnd() == l) {
				ret.add(t);
			}
		}
		return ret;
	}

	/**
	 * @return The control channels ("X#ctrl") this template sends on, each once.
	 */
	public List<TAVariable> getCalledCtrlChannels() {
		List<TAVariable> ret = new LinkedList<TAVariable>();
		// Names already seen, so a channel sent on from several transitions yields one entry; two
		// "f#ctrl!" syncs and one "g#ctrl!" give [f#ctrl, g#ctrl], in order of first appearance.
		List<String> names = new LinkedList<String>();
		for (TATransition t : transitions) {
			SendReceiveExpression sync = t.getSync();
			if (sync != null && sync.isSend() && sync.getChannel().endsWith("#ctrl")
					&& !names.contains(sync.getChannel())) {
				names.add(sync.getChannel());
				// A fresh non-broadcast channel is built from the name; it is not the template's
				// own parameter object.
				ret.add(new TAChannel(sync.getChannel(), false));
			}
		}
		return ret;
	}

	public SCFunction getFunction() {
		return function;
	}

	public void setFunction(SCFunction function) {
		this.function = function;
	}

	/**
	 * @return The formal parameter "f$ctrl" of the function f this template was made from, or
	 *         null.
	 */
	public TAVariable getCtrlParameter() {
		for (TAVariable p : parameters) {
			// With no function the test fails for every parameter and null is returned; for a
			// function named f only a parameter named exactly "f$ctrl" matches.
			if (function != null && p.getName().equals(function.getName() + "$ctrl")) {
				return p;
			}
		}
		return null;
	}

	/**
	 * @return The formal parameters that are control channels ("...$ctrl") of called functions.
	 */
	public List<TAVariable> getCalledCtrlChannelsFromParameters() {
		List<TAVariable> ret = new LinkedList<TAVariable>();
		TAVariable own = getCtrlParameter();
		for (TAVariable p : parameters) {
			// The template's own control parameter is excluded by identity, so a template made
			// from f lists g$ctrl but not f$ctrl; parameters with the suffix that are not channels
			// are skipped.
			if (p instanceof TAChannel && p.getName().endsWith("$ctrl") && p != own) {
				ret.add(p);
			}
		}
		return ret;
	}

	public List<TAVariable> getLocalVarsAsParameters() {
		return localVarsAsParameters;
	}

	public boolean isTestTemplate() {
		return testTemplate;
	}

	public void setTestTemplate(boolean b) {
		testTemplate = b;
	}

	public boolean isMonitorTemplate() {
		return monitorTemplate;
	}

	public void setMonitorTemplate(boolean b) {
		monitorTemplate = b;
	}

	/**
	 * @param instanceName The name of the process in the system declaration.
	 * @return A new, unbound instance of this template.
	 */
	public TATemplateInstance getInstance(String instanceName) {
		// Each call builds a new instance with empty bindings; the template keeps no list of its
		// instances.
		return new TATemplateInstance(this, instanceName);
	}

	/**
	 * Writes the template element in the order of the flat-1_1 DTD: name, parameter, declaration,
	 * locations, init, transitions. Empty parameter and declaration elements and a missing init
	 * location are left out.
	 */
	public void print(OutputStreamWriter writer) throws IOException {
		writer.write("<template>" + Module.END_LINE);
		writer.write("<name>" + name + "</name>" + Module.END_LINE);

		// Formals are comma-separated in list order, the same order TATemplateInstance.print uses
		// for the actuals.
		if (!parameters.isEmpty()) {
			writer.write("<parameter>");
			boolean first = true;
			for (TAVariable p : parameters) {
				if (!first) {
					writer.write(", ");
				}
				// printAsParam writes already escaped text.
				p.printAsParam(writer);
				first = false;
			}
			writer.write("</parameter>" + Module.END_LINE);
		}

		if (!localVars.isEmpty()) {
			writer.write("<declaration>");
			for (TAVariable v : localVars) {
				// Each declaration string already ends with a line end, so they are joined without
				// a separator; the raw text is escaped because it goes inside an XML element.
				writer.write(escape(v.createDeclarationString()));
			}
			writer.write("</declaration>" + Module.END_LINE);
		}

		// Locations are written before init and transitions, which refer to them by "id" plus
		// getId().
		for (TALocation l : locations) {
			l.print(writer);
		}

		if (initLocation != null) {
			writer.write("<init ref=\"id" + initLocation.getId() + "\"/>" + Module.END_LINE);
		}

		for (TATransition t : transitions) {
			t.print(writer);
		}

		writer.write("</template>" + Module.END_LINE);
	}

	/**
	 * XML-escapes declaration text with named entities.
	 */
	private static String escape(String text) {
		// The ampersand is replaced first so the entities added afterwards are not escaped a
		// second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
