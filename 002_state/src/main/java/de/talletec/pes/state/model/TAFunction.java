package de.talletec.pes.state.model;

import de.talletec.pes.syscir.sc_model.SCFunction;
import de.talletec.pes.syscir.sc_model.SCParameter;
import de.talletec.pes.syscir.sc_model.expressions.FunctionCallExpression;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.List;

/**
 * Diese Klasse beinhaltet Funktionen in Form von Rückgabetyp, Parametern und
 * lokalen Variablen.
 */
public class TAFunction {
	private String name;
	private String type;
	private LinkedList<TAVariable> params;
	private LinkedList<TAVariable> locVars;
	/**
	 * Names of the functions this one calls.
	 */
	private LinkedList<String> calledNames = new LinkedList<String>();
	
	public TAFunction(String name, String type) {
		this.name = name;
		this.type = type;
		params = new LinkedList<TAVariable>();
		locVars = new LinkedList<TAVariable>();
	}
	
	@Override
	public String toString() {
		String ret = type + " " + name + "(";
		
		for (TAVariable param: params) {
			// Parameters use their declaration string with the trailing ";" and line end removed,
			// so "int x;" becomes "int x".
			ret += param.createDeclarationString().replace(";" + Module.END_LINE, "");
			// The comparison is by identity with the last element, to place the comma separators.
			if (param != params.getLast()) {
				ret += ", ";
			}
		}		
		ret += ") {";
		
		// Output of local vars as declaration strings
		for (TAVariable var: locVars) {
			// Each local variable is tab-indented; its declaration string already ends with a line
			// break.
			ret += "\t" + var.createDeclarationString();
		}
		ret += Module.END_LINE;
		ret += "}" + Module.END_LINE;
		return ret;
	}

	/**
	 * The signature of a function of the SystemC model: its name, int or void, its parameters as
	 * ints, and the names of the functions it calls. The body is not translated.
	 */
	public static TAFunction fromSCFunction(SCFunction function) {
		TAFunction f = new TAFunction(function.getName(), "void".equals(function.getReturnType()) ? "void" : "int");
		for (SCParameter p : function.getParameters()) {
			f.addParam(new TAInteger(p.getVar().getName()));
		}
		for (FunctionCallExpression call : function.getFunctionCalls()) {
			if (!f.calledNames.contains(call.getFunction().getName())) {
				f.calledNames.add(call.getFunction().getName());
			}
		}
		return f;
	}

	public List<String> getCalledNames() {
		return calledNames;
	}

	public void print(OutputStreamWriter writer) throws IOException {
		writer.write(toString());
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



	public void setType(String type) {
		this.type = type;
	}

	public LinkedList<TAVariable> getParams() {
		return params;
	}



	public void setParams(LinkedList<TAVariable> params) {
		this.params = params;
	}
	
	public void addParam(TAVariable param) {
		params.addLast(param);
	}



	public List<TAVariable> getLocVars() {
		return locVars;
	}



	public void setLocVars(LinkedList<TAVariable> locVars) {
		this.locVars = locVars;
	}
	
	
	public void addLocVar(TAVariable locVar) {
		// Duplicates are judged by equals; a repeated variable only produces a warning and is
		// dropped.
		if (locVars.contains(locVar)) {
			System.out.println("WARNING: local variable " + locVar.getName() + " cannot be added more than once to function " + getName() + "!");
		}
		else {
			locVars.addLast(locVar);
		}
	}



	public TAFunction createCopy() {
		TAFunction method = new TAFunction(this.name, this.type);
		for (int i = 0; i < this.params.size(); i++) {
			// Parameters and locals are copied with an empty prefix, so their names stay the same.
			method.addParam(params.get(i).createCopy(""));
		}
		for (int i = 0; i < this.locVars.size(); i++) {
			method.addLocVar(locVars.get(i).createCopy(""));
		}
		return method;
	}
	
	
}
