/*
 * Models a plain C++ class for UPPAAL: the members become the fields of a struct type, and each
 * method gets a Function and a template named class#method. Transformers add members and methods
 * during translation. completeDefinition must then run once all method bodies and calls are known,
 * to give each template its parameters or drop it, and print writes the type declaration. The
 * model remembered from the last createMethod call is the one that completeDefinition works on.
 */
package de.talletec.pes.state.model;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.List;

/**
 * A plain C++ class or struct. It becomes a UPPAAL "typedef struct"; its methods become templates
 * that work on the struct through the reference parameter "this".
 */
public class CClass {
	private String name;
	/**
	 * Member order sets the field order of both the typedef and the zero initializer, and the two
	 * must match.
	 */
	private List<TAVariable> members = new LinkedList<TAVariable>();
	private List<Function> methods = new LinkedList<Function>();
	/**
	 * The model the method templates were added to, needed by completeDefinition.
	 */
	private TAModel methodModel = null;

	public CClass(String name) {
		this.name = name;
	}

	/**
	 * @return The UPPAAL type name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return The member with that name, or null.
	 */
	public TAVariable getMember(String name) {
		// This is a linear search by name; with duplicate names the first one wins, and getMethod
		// works the same way.
		for (TAVariable member : members) {
			if (member.getName().equals(name)) {
				return member;
			}
		}
		return null;
	}

	/**
	 * @return The members in declaration order.
	 */
	public List<TAVariable> getMembers() {
		return members;
	}

	public void addMember(TAVariable member) {
		members.add(member);
	}

	public List<Function> getMethods() {
		return methods;
	}

	/**
	 * @return The method with that name, or null.
	 */
	public Function getMethod(String name) {
		for (Function method : methods) {
			if (method.getName().equals(name)) {
				return method;
			}
		}
		return null;
	}

	/**
	 * Creates a method and its template "class#method" in ta.
	 */
	public Function createMethod(TAModel ta, String methodName) {
		// For class Packet and method get, the template is named "Packet#get", and the Function
		// keeps this name for completeDefinition.
		String templateName = getName() + "#" + methodName;
		ta.addTemplate(new TATemplate(templateName));
		// Every call overwrites the remembered model, so all methods of one class are expected in
		// the same model.
		methodModel = ta;
		Function function = new Function(methodName);
		function.setTemplateName(templateName);
		methods.add(function);
		return function;
	}

	public TATemplate getMethodTemplate(TAModel ta, String methodName) {
		return ta.getTemplate(getName() + "#" + methodName);
	}

	/**
	 * @return A variable of this struct type.
	 */
	public TAStruct createStruct(String varName) {
		return new TAStruct("", varName, this);
	}

	/**
	 * @return The name of the constant with all members 0, declared by print.
	 */
	public String getEmptyElementString() {
		return getName() + "_empty";
	}

	/**
	 * Gives every method template its formal parameters: "this" (a reference to the struct) and
	 * its own interface variables and those of the class's methods it calls; methods that wait also get the sensitivity
	 * and timeout channels of the calling thread.
	 */
	public void completeDefinition(SCModel sc) {
		if (methodModel == null) {
			return;
		}
		for (Function function : methods) {
			TATemplate template = methodModel.getTemplate(function.getTemplateName());
			if (template == null) {
				continue;
			}
			if (template.getTransitions().isEmpty()) {
				// a method declared and never defined, e.g. of an interface, has no template
				methodModel.getTemplates().remove(function.getTemplateName());
				continue;
			}
			// A template that has transitions but no initial location gets a fresh one.
			if (template.getInitLocation() == null) {
				template.setInitLocation(template.createLocation());
			}
			// The struct reference comes first, then the function's own interface variables, then
			// those of each called method of this class; called names outside the class add
			// nothing.
			TAStruct self = createStruct("this");
			self.setRef(true);
			Module.addParameter(template, self);
			for (TAVariable var : function.getAsTAVariables()) {
				Module.addParameter(template, var);
			}
			for (String call : function.getFunctionCalls()) {
				if (getMethod(call) != null) {
					for (TAVariable var : getMethod(call).getAsTAVariables()) {
						Module.addParameter(template, var);
					}
				}
			}
			if (function.usesWait()) {
				Module.addWaitParameters(template);
			}
		}
	}

	/**
	 * Writes the typedef and the constant named by getEmptyElementString().
	 */
	public void print(OutputStreamWriter writer) throws IOException {
		writer.write("typedef struct {" + Module.END_LINE);
		for (TAVariable member : members) {
			String declaration = member.createDeclarationString();
			// Struct fields cannot have initializers in UPPAAL.
			if (member instanceof TAInteger && ((TAInteger) member).isInited()) {
				// The text " := <value>;" is replaced by ";", so this depends on the exact form
				// that createDeclarationString produces.
				declaration = declaration.replace(" := " + ((TAInteger) member).getInitValue() + ";", ";");
			}
			writer.write("\t" + declaration);
		}
		writer.write("} " + getName() + ";" + Module.END_LINE);
		// The constant is written after the typedef because its declaration uses the type.
		writer.write("const " + getName() + " " + getEmptyElementString() + " := " + createZeroInitializer()
				+ ";" + Module.END_LINE);
	}

	/**
	 * @return An initializer with 0 for every member, e.g. "{0, {0, 0}, {0, 0, 0}}".
	 */
	private String createZeroInitializer() {
		List<String> values = new LinkedList<String>();
		for (TAVariable member : members) {
			// A nested struct recurses into its class's initializer, so a member whose class has
			// two int members gives "{0, 0}".
			if (member instanceof TAStruct) {
				values.add(((TAStruct) member).getType().createZeroInitializer());
			} else if (member instanceof TAArray) {
				TAArray array = (TAArray) member;
				// Constant-size arrays use their sizes. Otherwise a dimension written in digits is
				// parsed, and a symbolic dimension falls back to "{0}".
				if (array.isConstSize()) {
					values.add(createZeroArray(array.getSize(), 0));
				} else if (array.getDim().matches("[0-9]+")) {
					values.add(createZeroArray(new int[] { Integer.parseInt(array.getDim()) }, 0));
				} else {
					values.add("{0}");
				}
			} else {
				values.add("0");
			}
		}
		return "{" + String.join(", ", values) + "}";
	}

	/**
	 * @return Nested braces of zeros for the dimensions from dimension on.
	 */
	private static String createZeroArray(int[] sizes, int dimension) {
		// The recursion ends below the last dimension with a single 0: sizes {2, 3} give "{{0, 0,
		// 0}, {0, 0, 0}}", and a size of 0 gives "{}".
		if (dimension == sizes.length) {
			return "0";
		}
		List<String> values = new LinkedList<String>();
		for (int i = 0; i < sizes[dimension]; i++) {
			values.add(createZeroArray(sizes, dimension + 1));
		}
		return "{" + String.join(", ", values) + "}";
	}
}
