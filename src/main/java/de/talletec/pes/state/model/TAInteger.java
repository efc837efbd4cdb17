/*
 * Represents a UPPAAL integer variable that can be constant, initialized and passed by reference.
 * bits and max choose its declared type: a plain int when bits is 16 and max is null, a symmetric
 * range from bits otherwise, and 0 to max when max is set. createDeclarationString and
 * printAsParam follow the same three-way choice. getDummyName declares a shared dummy per
 * constness and bit width in the model.
 */
package de.talletec.pes.state.model;

import de.talletec.pes.state.model.expression.BinaryExpression;
import de.talletec.pes.state.model.expression.Expression;
import de.talletec.pes.state.model.expression.VariableExpression;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Repräsentation eines Integers
 * Der Wert max steht darüber hinaus für einen Integer-Typ mit freier Größe, wie er von SystemC vorgesehen ist.
 * 
 */
public class TAInteger extends TAVariable {
	private String name;
	private String initVal;
	/**
	 * The default of 16 together with a null max means the plain int form.
	 */
	private int bits = 16;// amount of bits
	private String max;
	private boolean constant = false;
	private boolean init = false;
	private boolean ref = false;

	@Override
	public boolean isRef() {
		return ref;
	}

	@Override
	public void setRef(boolean ref) {
		this.ref = ref;
	}
 
	public TAInteger(String name) {
		this.name = name;
	}
	
	public TAInteger(String name, String initVal, boolean constant) {
		this.name = name;
		this.initVal = initVal;
		// init is kept apart from initVal; only when it is set does the declaration append " := "
		// and the value.
		this.init = true;
		this.constant = constant;
	}

	public TAInteger(String name, int initVal, boolean constant) {
		this.name = name;
		this.initVal = Integer.toString(initVal);
		this.init = true;
		this.constant = constant;
	}
	
	public TAInteger(String name, String max) {
		this.name = name;
		this.max = max;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}
	

	public String getInitValue() {
		return initVal;
	}

	
	public void setInitValue(String initVal) {
		this.initVal = initVal;
		init = true;
	}

	
	public void setInitValue(int initVal) {
		this.initVal = Integer.toString(initVal);
		init = true;
	}

	/**
	 * Sets the initial value to the C-like text of the expression, e.g. "2".
	 */
	@Override
	public void setInitValue(de.talletec.pes.syscir.sc_model.expressions.Expression initVal) {
		setInitValue(initVal.toStringNoSem());
	}

	
	public String getMax() {
		return max;
	}

	
	public void setMax(String max) {
		this.max = max;
	}
	
	
	public boolean isConstant() {
		return constant;
	}

	public void setConstant(boolean constant) {
		this.constant = constant;
	}

	
	public boolean isInited() {
		return init;
	}

	@Override
	public TAVariable createCopy(String namePrefix) {
		TAInteger var;
		if (init) {
			// Constness and initialization travel through the constructor; bits, ref and max are
			// copied afterwards.
			var = new TAInteger(namePrefix+name, this.initVal, this.constant);
		}
		else {
			var = new TAInteger(namePrefix+name);
			var.setConstant(this.constant);
		}
		var.setBits(this.bits);
		var.setRef(this.ref);
		var.setMax(max);
		return var;
	}

	@Override
	public void print(OutputStreamWriter writer) throws IOException {
		writer.write(createDeclarationString());
	}

	@Override
	public String createDeclarationString() {
		String data;
		data = "";
		if (constant) {
			data += "const ";
		}
		if (bits==16 && max==null) {
			// int
			data += "int " + name + ( init ? " := " + initVal : "" ) + ";" + Module.END_LINE;		
		} else {
			if (max==null) { 			
				// E.g. bits 8 gives minInt -256 and the type "int[-256, 256]".
				long minInt = -(1L << bits);			
				data += "int[" + minInt + ", " + -minInt + "] " + name + ( init ? " := " + initVal : "" ) + ";" + Module.END_LINE;
			} else {
				// max is used verbatim as the upper bound, e.g. "int[0, 255] x;".
				data += "int[0, " + max + "] " + name + ( init ? " := " + initVal : "" ) + ";" + Module.END_LINE;
			}			
	    }

		return data;
	}

	@Override
	public void printAsParam(OutputStreamWriter writer) throws IOException {
		String data =
			  "" +
			  (constant ? "const " : "");
		// A constant parameter is passed by value, e.g. "const int n"; any other is a reference,
		// written XML-escaped as "int &amp;n".
		String refSign = constant ? "" : "&amp;";
		if (bits==16 && max==null) {
			// int			
			data += "int " + refSign + name;
		} else {
			if (max==null) {			
				long minInt = -(1L << bits);			
				data += "int[" + minInt + ", " + -minInt + "] " + refSign + name;
			} else {
				data += "int[0, " + max + "] " + refSign + name;
			}			
	    }
		
		writer.write(data);
	}

	/**
	 * @return Die Anzahl der Bits
	 */
	public int getBits() {
		return bits;
	}

	/**
	 * @param bits Die Anzahl der neuen Bits.
	 */
	public void setBits(int bits) {
		this.bits = bits;
	}

	@Override
	public String getDummyName(TAModel model) {
		// E.g. a constant 8-bit integer gives "dummyintegerc8"; the dummy gets the same bits and
		// constness but no max or initial value.
		String dummyName = "dummyinteger" + 
	                       (constant ? "c" : "") +
						   bits;
		if (model.getGlobalVariable(dummyName) == null) {
			TAInteger dummy = new TAInteger(dummyName);
			dummy.setBits(bits);
			dummy.setConstant(constant);	
			model.addVariable(dummy);
		}
		return dummyName;
	}
	
	/**
	 * Creates an expression resetting itself to 0.
	 * @return The expression.
	 */
	public Expression getResetExpr() {
		// Builds the assignment "name = 0".
		return new BinaryExpression(new VariableExpression(this), "0", "=");
	}

	@Override
	public TAArray asArray(int arrayLen) {
		// The array element type is plain "int"; bits and max are not carried into it.
		TAArray asArray = new TAArray(getName(), "int", "1", true, false);
		asArray.addSizeOfDimension(arrayLen, 0);
		return asArray;
	}
}
