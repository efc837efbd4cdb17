// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model;

/**
 * A variable of the design: a class member, a function parameter or local, and the base of class
 * instances, ports, events and the other special variables.
 */
public class SCVariable {
	private String name;
	private final String type;
	private boolean constant = false;
	private final SCDeclaration declaration = new SCDeclaration();

	/**
	 * @param name The variable name.
	 * @param type The type as written, e.g. "int" or "sc_int<8>".
	 */
	public SCVariable(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	/**
	 * @return The type without template arguments or array sizes, e.g. "sc_int" for "sc_int<8>".
	 */
	public String getTypeWithoutSize() {
		return type.replaceAll("[<\\[].*$", "").trim();
	}

	public boolean isConst() {
		return constant;
	}

	public void setConst(boolean constant) {
		this.constant = constant;
	}

	public SCDeclaration getDeclaration() {
		return declaration;
	}

	public boolean hasInitialValue() {
		return !declaration.getInitialValues().isEmpty();
	}

	/**
	 * @return true for an instance of an sc_module.
	 */
	public boolean isSCModule() {
		return false;
	}

	/**
	 * @return true for an instance of a channel.
	 */
	public boolean isChannel() {
		return false;
	}

	public boolean isNotSCModule() {
		return !isSCModule();
	}

	public boolean isNotChannel() {
		return !isChannel();
	}
}
