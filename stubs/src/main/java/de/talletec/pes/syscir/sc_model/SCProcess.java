// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model;

import de.talletec.pes.syscir.sc_model.variables.SCEvent;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A process registered in a constructor (SC_THREAD or SC_METHOD) with its static sensitivity.
 */
public class SCProcess {
	private final String name;
	private final SCPROCESSTYPE type;
	private final SCFunction function;
	private final EnumSet<SCMODIFIER> modifier;
	private final List<SCEvent> sensitivity = new ArrayList<SCEvent>();

	/**
	 * @param modifier The modifiers, e.g. DONTINITIALIZE; may be null.
	 */
	public SCProcess(String name, SCPROCESSTYPE type, SCFunction function, EnumSet<SCMODIFIER> modifier) {
		this.name = name;
		this.type = type;
		this.function = function;
		this.modifier = modifier;
	}

	public String getName() {
		return name;
	}

	public SCPROCESSTYPE getType() {
		return type;
	}

	public SCFunction getFunction() {
		return function;
	}

	public EnumSet<SCMODIFIER> getModifier() {
		return modifier;
	}

	/**
	 * @return The static sensitivity: events named as an event of the class or as a port of it
	 *         ("sensitive &lt;&lt; e &lt;&lt; in"). The list may be edited.
	 */
	public List<SCEvent> getSensitivity() {
		return sensitivity;
	}
}
