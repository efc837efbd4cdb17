package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.CClass;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * This Transformer transfers builtin_types like int, char and void to the
 * TA-Model and saves the type in the global variable map.
 * 
 */
public class BuiltinTypeSpecifierTransformer extends AbstractTransformer {

	/**
	 * Adds the builtin type to the automaton and saves it in the global
	 * variable map.
	 */
	@Override
	public void transformNode(Node node, Map<String, Object> globals,
			TAModel automaton, SCModel model) {
		String type = getAttributeValue(node, "name");
		String length = getAttributeValue(node, "length");
		List<Node> declSpecSeqNodes = findChildNodes(node,
				"declaration_specifiers");
		
		LinkedList<String> templateArgs = new LinkedList<String>();
		// Each declaration_specifiers child is a template argument. Handling it overwrites
		// LAST_DECLARED_TYPE, so each value is collected right away, before this type's own value
		// replaces it.
		for (Node declSpecSeqNode : declSpecSeqNodes) {
			handleNode(declSpecSeqNode, globals, automaton, model);
			String typeArg = (String)globals.get("LAST_DECLARED_TYPE");
			templateArgs.add(typeArg);
		}
		
		// All simple types are modelled as int, and void is stored as null.
		if (TransformerFactory.isSimpleType(type)) {
			type = "int";
		} else if (type.equals("void")) {
			type = null;
		} else if (type.equals("sc_event") || type.equals("sc_module_name")) {
			// nothing to do here, just keep type 
		} else if (type.equals("peq_with_cb_and_phase")) {
			// A PEQ is only registered with exactly two template arguments where the last one
			// names a known class.
			if (templateArgs.size() == 2 && model.isKnownType(templateArgs.getLast())) {
				CClass cls = model.getClass(templateArgs.getLast());
				model.addPeq(type, cls.createStruct(""), automaton);
			}
		} else {
			KnownTypeTransformer transformer = TransformerFactory
					.getTypeTransformer(type);
			// Other types need a registered type transformer. Unsupported types are reported and
			// stored as null.
			if (transformer != null) {
				transformer.createType(model, automaton);
			} else {
				reportError(node, "Builtin type '" + type
						+ "' is not supported.");
				type = null;
			}
		}
		// All three keys are overwritten on every call, so readers see only the most recent
		// specifier.
		globals.put("LAST_DECLARED_TYPE", type);
		globals.put("LAST_DECLARED_TEMPLATE_ARGS", templateArgs);
		globals.put("LAST_DECLARED_TYPE_LENGTH", length);
	}
}
