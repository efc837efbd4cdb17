package de.talletec.pes.state.model;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Diese Klasse bildet einen Channel (synchronisation und broadcast) ab.
 */
public class TAChannel extends TAVariable {
	private String name;
	private boolean broadcast;
	
	public TAChannel(String name, boolean broadcast) {
		this.name = name;
		this.broadcast = broadcast;
	}

	/**
	 * A plain (not broadcast) channel.
	 */
	public TAChannel(String name) {
		this(name, false);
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
		return new TAChannel(namePrefix+name, broadcast);
	}

	/**
	 * Channels are equal when their names match, so a control channel parameter of one template
	 * is found among those of another (OmtOptimizer).
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TAChannel) {
			return ((TAChannel) obj).getName().equals(name);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public void print(OutputStreamWriter writer) throws IOException {
		writer.write(createDeclarationString());
	}

	@Override
	public void printAsParam(OutputStreamWriter writer) throws IOException {
		// The ampersand is written as an XML entity because parameter lists end up inside the
		// UPPAAL XML file.
		writer.write((broadcast?"broadcast ":"") + "chan &amp;"+name);
	}

	@Override
	public String getDummyName(TAModel model) {
		if (broadcast) {
			return "dummybchannel";
		}
		else {
			return "dummychannel";
		}
	}

	@Override
	public String createDeclarationString() {
		return (broadcast?"broadcast ":"") + "chan " + name + ";" + Module.END_LINE;
	}
	
	@Override
	public TAArray asArray(int arrayLen) {
		// The result is a one-dimensional "chan" array of length arrayLen; the broadcast flag is
		// not carried over.
		TAArray asArray = new TAArray(getName(), "chan", "1", true, false);
		asArray.addSizeOfDimension(arrayLen, 0);
		return asArray;
	}
}
