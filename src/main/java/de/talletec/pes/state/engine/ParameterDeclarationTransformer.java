/*
 * Adds one parameter to the function in CURRENT_METHOD, either as an integer or as a struct of a
 * known class, and marks it as a reference when it is declared with "&".
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.Function;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAInteger;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TAVariable;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Handles a parameter_declaration (declaration_specifiers, optional ptr_operator "&amp;",
 * qualified_id) and adds the parameter to the current method or constructor. The
 * sc_module_name parameter of a module constructor is not modelled.
 */
public class ParameterDeclarationTransformer extends AbstractTransformer {

	@Override
	public void transformNode(Node node, Map<String, Object> env, TAModel ta, SCModel sc) {
		// The type is cleared first, so a type left over from an earlier declaration is not taken
		// when the specifiers set none.
		env.put("LAST_DECLARED_TYPE", null);
		handleNode(findChildNode(node, "declaration_specifiers"), env, ta, sc);
		String type = (String) env.get("LAST_DECLARED_TYPE");
		Node nameNode = findChildNode(node, "qualified_id");
		if (type == null || type.equals("sc_module_name") || nameNode == null) {
			return;
		}
		String name = getAttributeValue(nameNode, "name");
		TAVariable param;
		// Plain int and simple types defined as int both become integers, and a class name becomes
		// a struct variable of that class. Any other type is reported and the parameter is not
		// added.
		if (type.equals("int") || (sc.getSimpleType(type) != null && sc.getSimpleType(type).getType().equals("int"))) {
			param = new TAInteger(name);
		} else if (sc.getClass(type) != null) {
			param = sc.getClass(type).createStruct(name);
		} else {
			reportError(node, "Parameters of type " + type + " are not supported.");
			return;
		}
		Node ptr = findChildNode(node, "ptr_operator");
		param.setRef(ptr != null && "&".equals(getAttributeValue(ptr, "name")));
		((Function) env.get("CURRENT_METHOD")).addParam(param);
	}
}
