/*
 * Processes a constructor definition with CURRENT_LOCATION switched to CTOR, so that assignments
 * in its body become member initializations, and restores the outer location afterwards.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.Constructor;
import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.Map;

import org.w3c.dom.Node;

public class CTORDefinitionTransformer extends AbstractTransformer {

	@Override
	public void transformNode(Node node, Map<String, Object> globals,
			TAModel automaton, SCModel model) {
		LocationType outer = (LocationType)globals.get("CURRENT_LOCATION");
		globals.put("CURRENT_LOCATION", LocationType.CTOR);
		Module module = null;
		// At top level the constructor is defined outside its class, so its module is looked up by
		// the qualified name and made current; inside a class the current module is used.
		if (outer == LocationType.TOP) {
			Node nameNode = findChildNode(node, "qualified_id");
			String name = getAttributeValue(nameNode, "name");
			module = model.getModule(name);
			globals.put("CURRENT_MODULE", module);
		} else {
			module = (Module) globals.get("CURRENT_MODULE");
		}
		if (module.getConstructor() == null) {
			Constructor ctor = new Constructor(module.getName());
			module.setConstructor(ctor);
			globals.put("CURRENT_METHOD", ctor);
		} else {
			// A second constructor is reported, but its body is still processed below.
			reportError(node, "Only one constructor is allowed.");
		}
		handleChildNodes(node, globals, automaton, model);
		globals.put("CURRENT_LOCATION", outer);
	}

}
