/*
 * Represents a variable of a struct type described by a CClass. Its full name is prefix plus name.
 * Declarations write the struct's type name before it, and parameters pass it by reference.
 * getDummyName declares one shared dummy per struct type in the model. The reset expression
 * assigns the type's empty element.
 */
package de.talletec.pes.state.model;

import de.talletec.pes.state.model.expression.BinaryExpression;
import de.talletec.pes.state.model.expression.Expression;
import de.talletec.pes.state.model.expression.VariableExpression;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Diese Klasse enthält die Repräsentation einer Struct, in der Funktionen oder Variablen enthalten sein können
 *
 */
public class TAStruct extends TAVariable {
	
	private String name;
	private String prefix;
	private CClass type;
	
	boolean isRef = false;
	
	public CClass getType() {
		return type;
	}

	
	public void setType(CClass type) {
		this.type = type;
	}

	public TAStruct(String prefix, String name, CClass type) {
		this.prefix = prefix;
		this.name = name;
		this.type = type;		
	}

	
	@Override
	public TAVariable createCopy(String namePrefix) {
		// The copy's prefix is namePrefix plus the current prefix, e.g. "a$" with prefix "p$" and
		// name "s" gives "a$p$s".
		TAStruct var = new TAStruct(namePrefix + prefix, name, type);
		var.isRef = isRef;

		return var;
	}

	@Override
	public String getDummyName(TAModel model) {
		// One dummy per struct type, e.g. "dummyStruct_coord", declared on first use.
		String dummyName = "dummyStruct_" + type.getName();
		if (model.getGlobalVariable(dummyName) == null) {
			model.addVariable(type.createStruct(dummyName));
		}
		return dummyName;
	}

	@Override
	public String getName() {
		return prefix + name;
	}

	
	@Override
	public void print(OutputStreamWriter writer) throws IOException {
		writer.write(type.getName() + " "+ prefix + name + ";" + Module.END_LINE);
		
	}
	
	@Override
	public void printAsParam(OutputStreamWriter writer) throws IOException {
		writer.write(type.getName() + " &amp;" + getName());
	}	

	@Override
	public void setName(String name) {
		// Only the unprefixed part changes; getName still puts the prefix before it.
		this.name = name;
	}

	@Override
	public String createDeclarationString() {
		return type.getName() + " " + getName()+";" + Module.END_LINE;
	}

	
	public String getUnprefixedName() {
		return this.name;
	}

	@Override
	public void setRef(boolean ref) {
		isRef = ref;
	}

	@Override
	public boolean isRef() {
		return isRef;
	}

	
	public Expression getResetExpr() {
		// Assigns the text from the type's getEmptyElementString to the variable.
		return new BinaryExpression(new VariableExpression(this), type.getEmptyElementString(), "=");
	}


	@Override
	public TAArray asArray(int arrayLen) {
		// The array takes the full prefixed name and the struct's type name as its element type.
		TAArray asArray = new TAArray(getName(), getType().getName(), "1", true, false);
		asArray.addSizeOfDimension(arrayLen, 0);	
		return asArray;
	}
}
