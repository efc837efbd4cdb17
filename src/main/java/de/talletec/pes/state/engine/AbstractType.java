/*
 * Base of the known types, which create a type's module lazily. createType transforms the type's
 * syntax-tree resource once per SCModel, which is expected to register a module under the type
 * name. If nothing was registered, an empty module is added instead. createInstance and
 * createMember then look that module up by name, so createType must have run first. Method-local
 * declarations of such types are always rejected.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.ModuleInstance;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Base class of the known types. The module of a type is its SystemC definition,
 * shipped as the syntax tree resource "channels/[name].ast.xml" and transformed
 * with the program's own transformers the first time the type is met.
 */
public abstract class AbstractType implements KnownTypeTransformer {

	/**
	 * The registered type name, also the name of its module in the SCModel.
	 */
	protected String name;

	@Override
	public void createType(SCModel sc, TAModel ta) {
		// The type is already registered, so its definition is read at most once per SCModel.
		if (sc.getModule(name) != null) {
			return;
		}
		try {
			Document doc = Engine.readXML("channels/" + name + ".ast.xml");
			Node top = doc.getFirstChild();
			// The document's first node is transformed with a fresh env, so no state of the
			// declaration being handled leaks into the type's definition.
			TransformerFactory.getTransformer(top).transformNode(top, new HashMap<String, Object>(), ta, sc);
		} catch (Exception e) {
			System.out.println("Configuration error: no definition of type " + name + " available (" + e + ")");
		}
		if (sc.getModule(name) == null) {
			// If the definition did not register a module of this name, an empty one is added so
			// later lookups succeed.
			sc.addModule(name, new Module(name, true));
		}
	}

	@Override
	public void createInstance(String instanceName, LinkedList<String> arguments,
			List<String> templateArguments, Map<String, Object> env, TAModel ta, SCModel sc) {
		Module m = sc.getModule(this.name);
		if (m == null) {
			System.out.println("Configuration error: type " + this.name + " not available");
			return;
		}
		ModuleInstance mi = new ModuleInstance(instanceName, m);
		// The constructor arguments are stored on the instance, and the instance is registered
		// under its declared name.
		mi.setArguments(arguments);
		sc.addInstance(instanceName, mi);
	}

	@Override
	public void createMember(String memberName, LinkedList<String> arguments,
			List<String> templateArguments, Map<String, Object> env, TAModel ta, SCModel sc) {
		// The module whose member is being declared, set in env by the surrounding module.
		Module currentModule = (Module) env.get("CURRENT_MODULE");
		if (currentModule == null || sc.getModule(this.name) == null) {
			System.out.println("Configuration error: type " + this.name + " not available");
			return;
		}
		// The member refers to the type's one registered module.
		currentModule.addComplexMember(memberName, sc.getModule(this.name));
	}

	@Override
	public void createMethodInstance(String name, LinkedList<String> arguments,
			List<String> templateArguments, Map<String, Object> env, TAModel ta, SCModel sc) {
		System.out.println("Error: " + this.name + " " + name
				+ " can not be declared inside a method. Declare it as a module member.");
	}
}
