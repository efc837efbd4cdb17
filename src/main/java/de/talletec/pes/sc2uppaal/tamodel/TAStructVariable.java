/*
 * Holds a struct-typed UPPAAL variable as name, type name and ready-made initializer text, and
 * prints it as "item h$last := {0, NULL};" or as the reference parameter "item &amp;last". Copies
 * and the shared dummy keep the same type and the same initializer text.
 */
package de.talletec.pes.sc2uppaal.tamodel;

import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.TAArray;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TAVariable;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * A variable of a struct class of the memory model, e.g. a module member "item last": it has the
 * struct type that TAMemoryType's typedef declares and starts with the type's default value, in
 * which pointer members are NULL.
 */
public class TAStructVariable extends TAVariable {
	private String name;
	private final String type;
	/**
	 * Printed verbatim after ":="; it is plain text built by the caller, not derived here from the
	 * type.
	 */
	private final String defaultValue;

	/**
	 * @param type The name of the struct class, e.g. "item".
	 * @param defaultValue The initializer, e.g. "{0, NULL}" (TAMemoryType.getDefaultValueString).
	 */
	public TAStructVariable(String name, String type, String defaultValue) {
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	/**
	 * @return The name of the struct class.
	 */
	public String getType() {
		return type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public TAVariable createCopy(String namePrefix) {
		// A copy with prefix "h$" turns last into h$last with the same initializer.
		return new TAStructVariable(namePrefix + name, type, defaultValue);
	}

	@Override
	public void print(OutputStreamWriter writer) throws IOException {
		writer.write(createDeclarationString());
	}

	@Override
	public void printAsParam(OutputStreamWriter writer) throws IOException {
		writer.write(type + " &amp;" + name);
	}

	@Override
	public String createDeclarationString() {
		return type + " " + name + " := " + defaultValue + ";" + Module.END_LINE;
	}

	/**
	 * Adds the global "dummy&lt;type&gt;" if the model lacks it.
	 */
	@Override
	public String getDummyName(TAModel model) {
		// The dummy is named after the struct type, e.g. dummyitem, and added as a global only
		// once; later calls just return the name.
		String dummyName = "dummy" + type;
		if (model.getGlobalVariable(dummyName) == null) {
			model.addVariable(new TAStructVariable(dummyName, type, defaultValue));
		}
		return dummyName;
	}

	@Override
	public TAArray asArray(int arrayLen) {
		// The array is named like the variable and typed by the struct name, with arrayLen as the
		// size of dimension 0.
		TAArray array = new TAArray(name, type, "1", true, false);
		array.addSizeOfDimension(arrayLen, 0);
		return array;
	}
}
