/*
 * Represents a type definition as a TAVariable, so it can be copied, prefixed and printed along
 * with the other declarations. The declaration, the printed form and the parameter form are all
 * built from the type and name fields.
 */
package de.talletec.pes.state.model;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * A global type definition, e.g. "typedef int tlm_sync_enum;".
 */
public class TATypedef extends TAVariable {
	private String name;
	private String type;

	/**
	 * @param name The name of the new type.
	 * @param type The base type, e.g. "int".
	 */
	public TATypedef(String name, String type) {
		this.name = name;
		this.type = type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return The base type.
	 */
	public String getType() {
		return type;
	}

	@Override
	public TAVariable createCopy(String namePrefix) {
		// Only the name gets the prefix and the base type is kept, e.g. "top$" and "mytype" give
		// "top$mytype".
		return new TATypedef(namePrefix + name, type);
	}

	@Override
	public void print(OutputStreamWriter writer) throws IOException {
		writer.write(createDeclarationString());
	}

	@Override
	public void printAsParam(OutputStreamWriter writer) throws IOException {
		// A type cannot be a parameter; the base type and name are written as they are.
		writer.write(type + " " + name);
	}

	@Override
	public String createDeclarationString() {
		return "typedef " + type + " " + name + ";" + Module.END_LINE;
	}

	@Override
	public String getDummyName(TAModel model) {
		// A type is never bound as a parameter; the predeclared integer dummy is used.
		return "dummyinteger";
	}

	@Override
	public TAArray asArray(int arrayLen) {
		// The new array takes this typedef's name and base type, and arrayLen is then added as a
		// dimension size.
		TAArray asArray = new TAArray(getName(), type, "1", true, false);
		asArray.addSizeOfDimension(arrayLen, 0);
		return asArray;
	}
}
