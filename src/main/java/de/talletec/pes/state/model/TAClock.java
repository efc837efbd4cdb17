/*
 * Represents a UPPAAL clock identified only by its name, which equals compares. It is declared as
 * "clock name;" and passed as a reference parameter. getDummyName returns a fixed name without
 * declaring anything. asArray turns it into a one-dimensional "clock" array of the given length.
 */
package de.talletec.pes.state.model;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Abbild einer Clock.
 */
public class TAClock extends TAVariable {

	private String name;
	
	public TAClock(String name) {
		this.name = name;
	}
	
	@Override
	public TAVariable createCopy(String namePrefix) {
		return new TAClock(name);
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
	public boolean equals(Object obj) {
		if (obj instanceof TAClock) {
			return ((TAClock) obj).getName().equals(name);
		}
		return false;
	}

	@Override
	public void print(OutputStreamWriter writer) throws IOException {
		writer.write(createDeclarationString());
	}

	@Override
	public String createDeclarationString() {
		return "clock " + name + ";" + Module.END_LINE;
	}

	@Override
	public void printAsParam(OutputStreamWriter writer) throws IOException {
		writer.write("clock &amp;" + name);
	}

	@Override
	public String getDummyName(TAModel model) {
		return "dummyinteger";
	}

	@Override
	public TAArray asArray(int arrayLen) {
		// The array takes the clock's name and holds arrayLen entries in its single dimension.
		TAArray asArray = new TAArray(getName(), "clock", "1", true, false);
		asArray.addSizeOfDimension(arrayLen, 0);
		return asArray;
	}
}
