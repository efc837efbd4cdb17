/*
 * Registers a class specifier with the model and makes it current before its members are
 * transformed. It is stored as a plain class, or as a module when the extSCModule attribute is
 * true. A module is marked as the test module or a monitor module when its name matches the
 * model's settings.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.CClass;
import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.Map;

import org.w3c.dom.Node;

public class ClassSpecifierTransformer extends AbstractTransformer {

	@Override
	public void transformNode(Node node, Map<String, Object> globals,
			TAModel automaton, SCModel model) {
		String name = getAttributeValue(node, "name");
		String keyword = getAttributeValue(node, "keyword");
		boolean extendsSCModule = Boolean.parseBoolean(getAttributeValue(node,
				"extSCModule"));
		if (!extendsSCModule) {
			CClass cls = new CClass(name);
			model.addClass(name, cls);
			globals.put("CURRENT_CLASS", cls);
		} else {
			Module mod = new Module(name, extendsSCModule);
			if (model.getTestModule() != null && model.getTestModule().equals(name)) {
				mod.setTestModule();
			}
			if (model.getMonitorModules() != null && model.getMonitorModules().contains(name)){
				mod.setMonitorModule();
			}
			model.addModule(name, mod);
			globals.put("CURRENT_MODULE", mod);
		}

		globals.put("CURRENT_LOCATION", LocationType.CLASS);

		// The default member access follows C++: private for class, public for struct.
		if (keyword.equals("class")) {
			globals.put("CURRENT_ACCESS_LEVEL", "private");
		} else if (keyword.equals("struct")) {
			globals.put("CURRENT_ACCESS_LEVEL", "public");
		}

		handleChildNodes(node, globals, automaton, model);

		// Only a plain class is cleared afterwards; a module stays set as CURRENT_MODULE after the
		// specifier ends.
		if (!extendsSCModule) {
			globals.remove("CURRENT_CLASS");
		}
	}

}
