package de.talletec.pes.state.model;

import de.talletec.pes.sc2uppaal.tamodel.VariableConverter;
import de.talletec.pes.syscir.sc_model.SCFunction;
import de.talletec.pes.syscir.sc_model.SCParameter;
import de.talletec.pes.syscir.sc_model.SCVariable;
import de.talletec.pes.syscir.sc_model.expressions.AccessExpression;
import de.talletec.pes.syscir.sc_model.expressions.BinaryExpression;
import de.talletec.pes.syscir.sc_model.expressions.ConstantExpression;
import de.talletec.pes.syscir.sc_model.expressions.Expression;
import de.talletec.pes.syscir.sc_model.expressions.FunctionCallExpression;
import de.talletec.pes.syscir.sc_model.expressions.ReturnExpression;
import de.talletec.pes.syscir.sc_model.variables.SCClassInstance;
import de.talletec.pes.syscir.sc_model.variables.SCPeq;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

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
	/**
	 * The statements of the body, each without its closing ";".
	 */
	private LinkedList<String> body = new LinkedList<String>();
	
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
			if (!param.isRef()) {
				ret += param.createDeclarationString().replace(";" + Module.END_LINE, "");
			} else {
				// a reference is written like a template parameter, e.g. "int &count"
				ret += paramText(param);
			}
			// The comparison is by identity with the last element, to place the comma separators.
			if (param != params.getLast()) {
				ret += ", ";
			}
		}		
		ret += ") {";
		ret += Module.END_LINE;
		
		// Output of local vars as declaration strings
		for (TAVariable var: locVars) {
			// Each local variable is tab-indented; its declaration string already ends with a line
			// break.
			ret += "\t" + var.createDeclarationString();
		}
		for (String statement : body) {
			ret += "\t" + statement + ";" + Module.END_LINE;
		}
		ret += Module.END_LINE;
		ret += "}" + Module.END_LINE;
		return ret;
	}

	/**
	 * The UPPAAL function of a function of the SystemC model that consumes no time and notifies
	 * no event: its name (getFunctionName), int or void, the context variables
	 * (getContextVariables) followed by its parameters, its locals, and its body with each call of
	 * another such function a call of that one's UPPAAL function; the names of those are its
	 * called names.
	 */
	public static TAFunction fromSCFunction(SCFunction function) {
		TAFunction f = new TAFunction(getFunctionName(function), "void".equals(function.getReturnType()) ? "void" : "int");
		for (TAVariable context : getContextVariables(function)) {
			f.addParam(context);
		}
		for (SCParameter p : function.getParameters()) {
			f.addParam(VariableConverter.convertVariable(new SCVariable(p.getVar().getName(), p.getVar().getType())));
		}
		for (SCVariable local : function.getLocalVariables()) {
			if (!(local instanceof SCClassInstance)) {
				f.addLocVar(VariableConverter.convertVariable(new SCVariable(local.getName(), local.getType())));
			}
		}
		for (FunctionCallExpression call : function.getFunctionCalls()) {
			String name = call.getFunction().getSCClass() == null ? call.getFunction().getName() : getFunctionName(call.getFunction());
			if (!f.calledNames.contains(name)) {
				f.calledNames.add(name);
			}
		}
		for (Expression statement : function.getBody()) {
			f.body.add(text(statement));
		}
		return f;
	}

	/**
	 * @return The name of the UPPAAL function of a member function f of class C, "C$f$fn" (the
	 *         template of f is "C$f").
	 */
	public static String getFunctionName(SCFunction function) {
		return function.getSCClass().getName() + "$" + function.getName() + "$fn";
	}

	/**
	 * The variables the UPPAAL function of a member function works on besides its parameters,
	 * passed first by each call: the members of its class under the names of its template's
	 * parameters, and, for a call through a port or member object such as out-&gt;g(), those of g
	 * with "out$" before them. A variable that is not constant is passed by reference.
	 */
	public static List<TAVariable> getContextVariables(SCFunction function) {
		List<TAVariable> vars = new LinkedList<TAVariable>();
		addContextVariables(function, "", vars, new HashSet<SCFunction>());
		return vars;
	}

	private static void addContextVariables(SCFunction function, String prefix, List<TAVariable> vars, Set<SCFunction> visited) {
		if (!visited.add(function)) {
			return;
		}
		for (SCVariable member : function.getSCClass().getMembers()) {
			if (member.isNotSCModule() && member.isNotChannel() && !(member instanceof SCPeq)) {
				TAVariable var = VariableConverter.convertVariable(member);
				var.setName(prefix + var.getName());
				var.setRef(!member.isConst());
				addNew(vars, var);
			}
		}
		for (FunctionCallExpression call : function.getFunctionCalls()) {
			if (call.getFunction().getSCClass() != null) {
				List<TAVariable> callee = new LinkedList<TAVariable>();
				addContextVariables(call.getFunction(), prefix + targetPrefix(call), callee, new HashSet<SCFunction>(visited));
				for (TAVariable var : callee) {
					addNew(vars, var);
				}
			}
		}
	}

	private static void addNew(List<TAVariable> vars, TAVariable var) {
		for (TAVariable v : vars) {
			if (v.getName().equals(var.getName())) {
				return;
			}
		}
		vars.add(var);
	}

	/**
	 * @return "out$" for a call through the port or member object out, "" for a direct call.
	 */
	private static String targetPrefix(FunctionCallExpression call) {
		if (call.getParent() instanceof AccessExpression && ((AccessExpression) call.getParent()).getRight() == call) {
			return ((AccessExpression) call.getParent()).getLeft().toStringNoSem() + "$";
		}
		return "";
	}

	/**
	 * @param prefix The name prefix of the call's target, e.g. "out$", or "".
	 * @param args The texts of the arguments.
	 * @return The call of the UPPAAL function of the member function, e.g.
	 *         "producer$next$fn(step, count, count)": the context variables with the prefix, then
	 *         the arguments.
	 */
	public static FunctionCallExpression createCall(SCFunction function, String prefix, List<String> args) {
		List<Expression> actuals = new ArrayList<Expression>();
		for (TAVariable var : getContextVariables(function)) {
			actuals.add(new ConstantExpression(null, prefix + var.getName()));
		}
		for (String arg : args) {
			actuals.add(new ConstantExpression(null, arg));
		}
		return new FunctionCallExpression(null, new SCFunction(getFunctionName(function), function.getReturnType()), actuals);
	}

	/**
	 * @return The UPPAAL text of a statement or expression of a body.
	 */
	private static String text(Expression e) {
		if (e instanceof ReturnExpression) {
			Expression value = ((ReturnExpression) e).getValue();
			return value == null ? "return" : "return " + text(value);
		}
		if (e instanceof AccessExpression && ((AccessExpression) e).getRight() instanceof FunctionCallExpression) {
			return text(((AccessExpression) e).getRight());
		}
		if (e instanceof FunctionCallExpression) {
			FunctionCallExpression call = (FunctionCallExpression) e;
			List<String> args = new ArrayList<String>();
			for (Expression arg : call.getParameters()) {
				args.add(text(arg));
			}
			if (call.getFunction().getSCClass() == null) {
				return call.getFunction().getName() + "(" + String.join(", ", args) + ")";
			}
			return createCall(call.getFunction(), targetPrefix(call), args).toStringNoSem();
		}
		if (e instanceof BinaryExpression) {
			BinaryExpression be = (BinaryExpression) e;
			return binaryText(be, text(be.getLeft()), text(be.getRight()));
		}
		return e.toStringNoSem();
	}

	/**
	 * @return The UPPAAL text of the binary expression from the texts of its sides; a side that is
	 *         a binary expression itself is put in parentheses, except in an assignment.
	 */
	public static String binaryText(BinaryExpression be, String left, String right) {
		boolean assignment = be.getOp().endsWith("=") && !be.getOp().matches("[=!<>]=");
		if (!assignment && be.getLeft() instanceof BinaryExpression) {
			left = "(" + left + ")";
		}
		if (!assignment && be.getRight() instanceof BinaryExpression) {
			right = "(" + right + ")";
		}
		return left + " " + be.getOp() + " " + right;
	}

	/**
	 * @return The names of the functions this one calls: the UPPAAL functions of member functions
	 *         (getFunctionName) and the UPPAAL functions called by name.
	 */
	public List<String> getCalledNames() {
		return calledNames;
	}

	/**
	 * @return The parameter as a template writes it, without the XML escape.
	 */
	private static String paramText(TAVariable param) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(bytes);
		try {
			param.printAsParam(writer);
			writer.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toString().replace("&amp;", "&");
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
