/*
 * Represents a UPPAAL array variable of one or more dimensions, which can be constant, with an
 * optional initializer. With constSize, dim is parsed as the number of dimensions, and size holds
 * one length per dimension, each starting at 1 until addSizeOfDimension sets it. Without
 * constSize, dim is written as-is inside a single pair of brackets. createDeclarationString,
 * printAsParam and getDummyName all build their text from the same dimension loop. asArray and
 * setDim grow size while keeping the lengths already set.
 */
package de.talletec.pes.state.model;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Kann ein- und mehrdimensional sein. Es sind konstante Arrays moglich.
 */
public class TAArray extends TAVariable {
	private String name;
	private String type;	
		
	/**
	 * Wieviele Dimensionen das Array besitzt. 
	 */
	private String dim;
	
	/**
	 * Feste Eintragzahl je Dimension
	 */
	private boolean constSize;
	
	/**
	 *  Kann oder darf sich nicht verandern
	 */
	private boolean constant;
	
	/**
	 * Beinhaltet die Größen der Dimensionen
	 */
	private int[] size;
	
	private String initializer = null;	

	public TAArray(String name, String type, String dim, boolean constSize, boolean constant) {
		this.name        = name;
		this.type        = type;
		this.dim         = dim;
		this.constSize   = constSize;
		this.constant    = constant;
		if (constSize) {
			// dim must be an integer string here, otherwise parseInt throws; a non-constSize array
			// leaves size null.
			size = new int[Integer.parseInt(dim)];
			for (int i = 0; i < size.length; i++) {
				size[i] = 1;
			}
		}
	}

	
	@Override
	public TAVariable createCopy(String namePrefix) {
		TAArray array = new TAArray(namePrefix + this.name, this.type, this.dim, this.constSize, this.constant);
		if (constSize) {
			for (int i = 0; i < size.length; i++) {
				array.addSizeOfDimension(size[i], i);
			}
		}
		return array;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDim() {
		return dim;
	}

	public void setDim(String dim) {
		if (constSize) {
			this.dim = dim;
			
			// Keeps existing lengths and fills new slots with 1, e.g. sizes [4,2] with dim "3"
			// becomes [4,2,1], and with dim "1" becomes [4].
			int newSize[] = new int[Integer.parseInt(this.dim)];
			// Kopieren der bereits vorhandenen Dimensionen
			for (int i = 0; i < newSize.length && i < size.length; i++) {
				newSize[i] = size[i];
			}
			for (int i = size.length; i < newSize.length; i++) {
				newSize[i] = 1;
			}
			size = newSize;
		}
		else {
			// The dimension and sizes stay unchanged; only the message is printed.
			System.out.println("ERROR: only the dimension of Arrays with fixed length may be altered. Ignoring new dimension " + dim + " for array " + name);
		}
	}

	public boolean isConstant() {
		return constant;
	}

	public void setConstant(boolean constant) {
		this.constant = constant;
	}

	public void setConstSize(boolean constSize) {
		this.constSize = constSize;
	}

	public boolean isConstSize() {
		return constSize;
	}

	public int[] getSize() {
		return size;
	}

	/**
	 * Requires a constSize array and 0 <= dimension < size.length.
	 */
	public void addSizeOfDimension(int newSize, int dimension) {
		size[dimension] = newSize;
	}

	public int getSizeOfDimension(int dimension) {
		return size[dimension];
	}

	public String getInitializer() {
		return initializer;
	}

	public void setInitializer(String initializer) {
		this.initializer = initializer;
	}

	@Override
	public void print(OutputStreamWriter writer) throws IOException {
		writer.write(createDeclarationString());
	}
	
	@Override	
	public String createDeclarationString() {
		String ret;
		
		// E.g. type "int", name "buf", sizes [4,2] and no initializer give "int buf[4][2];" plus
		// the line end.
		ret = (constant ? "const " : "") 
				+ type
				+ " "
				+ name;

		if (!constSize) {
			ret += "[" + dim + "]";
		}
		else {
			for (int i = 0; i < Integer.parseInt(dim); i++) { 
				ret+= "[" + size[i] + "]";
			}
		}
		
		if (this.initializer != null) {
			ret += " = " + initializer;
		}
		
		ret += ";" + Module.END_LINE;
		
		return ret;		
	}

	@Override
	public void printAsParam(OutputStreamWriter writer) throws IOException {
		// The ampersand is written XML-escaped because this text goes into the UPPAAL XML; the
		// array is passed by reference and without "const".
		String data =
			  type 
			  + " &amp;" 
			  + name
			  ;
		
		if (!constSize) {
			data += "[" + dim + "]";
		}
		else {
			for (int i = 0; i < Integer.parseInt(dim); i++) {
				data += "[" + size[i] + "]";
			}
		}
		
		writer.write(data);
	}

	@Override
	public String getDummyName(TAModel model) {
		// Spaces, brackets and commas in the type become "x", e.g. a constant "int[0, 7]" array of
		// size [4] gives "dummyarray_intx0xx7x_4c".
		String dummyName = "dummyarray_" + type.replaceAll("[ \\[\\],]", "x");
		if (!constSize) {
			dummyName += "_" + dim;
		}
		else {
			for (int i = 0; i < Integer.parseInt(dim); i++) { 
				dummyName += "_" + size[i];
				dummyName += constant ? "c" : "";
			}
		}
		
		// The model lookup by name ensures each dummy name is declared only once.
		if (model.getGlobalVariable(dummyName) == null) {
			TAArray dummy = new TAArray(dummyName, type, dim, constSize, constant);
			if (constSize) {
				for (int i = 0; i < Integer.parseInt(dim); i++) { 
					dummy.addSizeOfDimension(size[i], i);
					
					model.addVariable(dummy);
				}
			}
		}
		
		return dummyName;
	}


	@Override
	public TAArray asArray(int arrayLen) {
		// The copy gets one more dimension as its last, e.g. sizes [3] with arrayLen 2 become
		// [3][2].
		TAArray variable = (TAArray)createCopy("");
		if (isConstSize()) {
			int dimensions = Integer.parseInt(getDim()) + 1;
			variable.setDim(String.valueOf(dimensions));
			variable.addSizeOfDimension(arrayLen, dimensions - 1);
		} else {
			System.out.println("ERROR: Array " + getName() + " has variable length! Cannot be converted into a multi-dimensional Array, as needed for multisocket support.");
		}
		return variable;
	}
}
