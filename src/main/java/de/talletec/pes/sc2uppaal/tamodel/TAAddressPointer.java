/*
 * Represents a memory-model pointer as a UPPAAL variable whose declaration, parameter form,
 * copies, dummy and array form all take their type from memType through
 * VariableConverter.getAddrPtrType. A pointer to int is declared "int_addr_t p := NULL;" and
 * passed as "int_addr_t &amp;p".
 */
package de.talletec.pes.sc2uppaal.tamodel;

import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.TAArray;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TAVariable;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * A pointer of the memory model: an address into the memory array of its type, of the bounded
 * int type that VariableConverter.getAddrPtrType names; NULL points nowhere.
 */
public class TAAddressPointer extends TAVariable {
	private String name;
	private final String memType;

	/**
	 * @param memType The type pointed to, e.g. "int".
	 */
	public TAAddressPointer(String name, String memType) {
		this.name = name;
		this.memType = memType;
	}

	/**
	 * @return The type pointed to, whose memory the pointer addresses.
	 */
	public String getMemType() {
		return memType;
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
		// The copy keeps memType and only prefixes the name: prefix "h$" on cur gives h$cur.
		return new TAAddressPointer(namePrefix + name, memType);
	}

	@Override
	public void print(OutputStreamWriter writer) throws IOException {
		writer.write(createDeclarationString());
	}

	@Override
	public void printAsParam(OutputStreamWriter writer) throws IOException {
		// The reference sign is written escaped as &amp; because the text goes into XML; the test
		// expects "int_addr_t &amp;cur" inside the parameter list.
		writer.write(VariableConverter.getAddrPtrType(memType) + " &amp;" + name);
	}

	@Override
	public String createDeclarationString() {
		return VariableConverter.getAddrPtrType(memType) + " " + name + " := NULL;" + Module.END_LINE;
	}

	/**
	 * Adds the global "dummy&lt;addrType&gt;" if the model lacks it.
	 */
	@Override
	public String getDummyName(TAModel model) {
		// One dummy per address type: all pointers to int share dummyint_addr_t, added to the
		// model on the first request only.
		String dummyName = "dummy" + VariableConverter.getAddrPtrType(memType);
		if (model.getGlobalVariable(dummyName) == null) {
			model.addVariable(new TAAddressPointer(dummyName, memType));
		}
		return dummyName;
	}

	@Override
	public TAArray asArray(int arrayLen) {
		// Every element has the address type; arrayLen becomes the size of dimension 0.
		TAArray array = new TAArray(name, VariableConverter.getAddrPtrType(memType), "1", true, false);
		array.addSizeOfDimension(arrayLen, 0);
		return array;
	}
}
