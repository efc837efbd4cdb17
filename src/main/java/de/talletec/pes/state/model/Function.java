/*
 * Describes one translated method: its ordered parameters, optional return variable, the name of
 * the template holding its body, timing flags and a list of called functions without duplicates.
 * Module fills these during transformation. It later reads getAsTAVariables and getFunctionCalls
 * to give each template the interface variables of the method and of every callee. createCopy lets
 * a whole module be copied with independent methods.
 */
package de.talletec.pes.state.model;

import java.util.LinkedList;
import java.util.List;

/**
 * A method of a module or class. Its body is the template named by getTemplateName(); callers
 * talk to it through the interface variables "name#ctrl", "name#param#p" and "name#return".
 */
public class Function {
	private String name;
	private List<TAVariable> params = new LinkedList<TAVariable>();
	/**
	 * The return variable ("return"), or null for void.
	 */
	private TAVariable returnType = null;
	private String templateName = null;
	/**
	 * Whether calling the function can let simulated time pass. Same value as getConsumesTime().
	 */
	boolean consumesTime = false;
	private boolean usesWait = false;
	private boolean timingAnalyzed = false;
	/**
	 * Called functions: "f" for calls in the own module or class, "target#f" for calls through a
	 * port, socket, struct member or peq.
	 */
	private List<String> functionCalls = new LinkedList<String>();

	public Function(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addParam(TAVariable param) {
		params.add(param);
	}

	/**
	 * @return The parameters in order, named by their plain names.
	 */
	public List<TAVariable> getParams() {
		return params;
	}

	public TAVariable getReturnType() {
		return returnType;
	}

	/**
	 * @param returnType The return variable, or null for void.
	 */
	public void setReturnType(TAVariable returnType) {
		this.returnType = returnType;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public boolean getConsumesTime() {
		return consumesTime;
	}

	public void setConsumesTime(boolean consumesTime) {
		this.consumesTime = consumesTime;
	}

	/**
	 * Marks that the function calls wait(). Such a function consumes time.
	 */
	public void setUsesWait(boolean usesWait) {
		this.usesWait = usesWait;
		// Setting true also raises consumesTime; setting false leaves consumesTime unchanged, so
		// only setConsumesTime(false) lowers it again.
		if (usesWait) {
			consumesTime = true;
		}
	}

	public boolean usesWait() {
		return usesWait;
	}

	public boolean getTimingAnalyzed() {
		return timingAnalyzed;
	}

	public void setTimingAnalyzed(boolean timingAnalyzed) {
		this.timingAnalyzed = timingAnalyzed;
	}

	/**
	 * Records a called function once.
	 */
	public void addFunctionCall(String call) {
		// The list is searched linearly, so a repeated call such as "port#write" keeps only its
		// first position.
		if (!functionCalls.contains(call)) {
			functionCalls.add(call);
		}
	}

	public List<String> getFunctionCalls() {
		return functionCalls;
	}

	/**
	 * @return New variables for the interface of the function: the channel "name#ctrl", every
	 *         parameter as "name#param#p" and, if not void, "name#return".
	 */
	public List<TAVariable> getAsTAVariables() {
		// Every call builds fresh variables, so templates that take them as parameters never share
		// objects with this function.
		List<TAVariable> vars = new LinkedList<TAVariable>();
		vars.add(new TAChannel(name + "#ctrl", false));
		for (TAVariable param : params) {
			// The prefix goes before each parameter name: function "read" with parameter "addr"
			// gives "read#param#addr".
			vars.add(param.createCopy(name + "#param#"));
		}
		if (returnType != null) {
			// With the return variable named "return", function "read" gives "read#return".
			vars.add(returnType.createCopy(name + "#"));
		}
		return vars;
	}

	/**
	 * @return An independent copy with copied parameters and return variable, the same flags,
	 *         calls and template name.
	 */
	public Function createCopy() {
		Function copy = new Function(name);
		for (TAVariable param : params) {
			TAVariable p = param.createCopy("");
			// The ref flag is set from the source parameter explicitly, so reference parameters
			// stay references in the copy.
			p.setRef(param.isRef());
			copy.params.add(p);
		}
		if (returnType != null) {
			copy.returnType = returnType.createCopy("");
		}
		copy.templateName = templateName;
		copy.consumesTime = consumesTime;
		copy.usesWait = usesWait;
		copy.timingAnalyzed = timingAnalyzed;
		// The calls go into the copy's own list, so a later addFunctionCall on either function
		// leaves the other unchanged.
		copy.functionCalls.addAll(functionCalls);
		return copy;
	}

	@Override
	public String toString() {
		return name;
	}
}
