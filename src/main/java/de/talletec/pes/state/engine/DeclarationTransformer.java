/*
 * Turns one declaration node into model entries. The specifiers are transformed first and report
 * the type, template arguments and port or socket kind through env. Then each declarator's name,
 * arguments, initializer and array size are evaluated on a private operand stack. declare chooses
 * by type and by CURRENT_LOCATION in env. Module members and ports go to CURRENT_MODULE, class
 * members to CURRENT_CLASS, locals to the method template, where an initialisation adds a
 * transition. Instances in sc_main go to the SCModel, and globals to the TAModel.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.CClass;
import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.ModuleInstance;
import de.talletec.pes.state.model.Peq;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAArray;
import de.talletec.pes.state.model.TAInteger;
import de.talletec.pes.state.model.TALocation;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATransition;
import de.talletec.pes.state.model.TAVariable;
import de.talletec.pes.state.model.expression.BinaryExpression;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

/**
 * Handles a declaration: declaration_specifiers, then init_declarator_list with one
 * init_declarator per declared name (qualified_id, optional arguments_list or
 * initializer, optional array_dimension with the constant size of an int array). By
 * CURRENT_LOCATION it declares members and ports (CLASS), locals (METHOD), instances (MAIN)
 * or globals (TOP).
 */
public class DeclarationTransformer extends AbstractTransformer {

	@SuppressWarnings("unchecked")
	@Override
	public void transformNode(Node node, Map<String, Object> env, TAModel ta, SCModel sc) {
		// The specifiers only ever set these entries, so values from an earlier declaration are
		// cleared before they are read.
		env.remove("IS_PORT_DECLARATION");
		env.remove("IS_SOCKET_DECLARATION");
		env.put("LAST_DECLARED_TYPE", null);
		env.put("LAST_DECLARED_TEMPLATE_ARGS", null);
		handleNode(findChildNode(node, "declaration_specifiers"), env, ta, sc);
		String type = (String) env.get("LAST_DECLARED_TYPE");
		List<String> templateArgs = (List<String>) env.get("LAST_DECLARED_TEMPLATE_ARGS");
		if (templateArgs == null) {
			templateArgs = new LinkedList<String>();
		}
		// Read, then removed at once, so the kind does not carry over into nested handling.
		boolean port = env.get("IS_PORT_DECLARATION") != null;
		boolean socket = env.get("IS_SOCKET_DECLARATION") != null;
		env.remove("IS_PORT_DECLARATION");
		env.remove("IS_SOCKET_DECLARATION");
		// Without a recognised type, nothing of the declaration is declared.
		if (type == null) {
			return;
		}
		Node list = findChildNode(node, "init_declarator_list");
		if (list == null) {
			return;
		}
		for (Node declarator : findChildNodes(list, "init_declarator")) {
			String name = getAttributeValue(findChildNode(declarator, "qualified_id"), "name");
			// Each part is evaluated on its own stack, so they cannot mix values.
			LinkedList<String> args = evaluate(findChildNode(declarator, "arguments_list"), env, ta, sc);
			LinkedList<String> init = evaluate(findChildNode(declarator, "initializer"), env, ta, sc);
			LinkedList<String> dim = evaluate(findChildNode(declarator, "array_dimension"), env, ta, sc);
			// Only the last pushed value of the initializer and of the size is used. A missing
			// part is passed on as null.
			declare(node, name, type, templateArgs, args, init.isEmpty() ? null : init.getLast(),
					dim.isEmpty() ? null : dim.getLast(), port, socket, env, ta, sc);
		}
	}

	/**
	 * Evaluates the children of a node on an own operand stack.
	 * @return the pushed values in order, empty for a missing node.
	 */
	@SuppressWarnings("unchecked")
	private LinkedList<String> evaluate(Node node, Map<String, Object> env, TAModel ta, SCModel sc) {
		LinkedList<String> values = new LinkedList<String>();
		if (node != null) {
			// The surrounding expression's stack is put back afterwards, so its operands are
			// untouched. A throwing child would leave the private stack in place.
			Object outer = env.get("OPERAND_STACK");
			env.put("OPERAND_STACK", new Stack<String>());
			handleChildNodes(node, env, ta, sc);
			values.addAll((Stack<String>) env.get("OPERAND_STACK"));
			env.put("OPERAND_STACK", outer);
		}
		return values;
	}

	private void declare(Node node, String name, String type, List<String> templateArgs,
			LinkedList<String> args, String init, String dim, boolean port, boolean socket,
			Map<String, Object> env, TAModel ta, SCModel sc) {
		LocationType loc = (LocationType) env.get("CURRENT_LOCATION");
		Module module = (Module) env.get("CURRENT_MODULE");
		CClass cls = (CClass) env.get("CURRENT_CLASS");
		// A simple type whose underlying type is int is treated like int.
		boolean isInt = type.equals("int")
				|| (sc.getSimpleType(type) != null && sc.getSimpleType(type).getType().equals("int"));

		// Ports and sockets are only declared as members. Elsewhere the flags are ignored and the
		// type decides.
		if (loc == LocationType.CLASS && (port || socket)) {
			if (port) {
				module.addPort(name, type);
			} else if (!templateArgs.isEmpty() && sc.getModule(type + "#" + templateArgs.get(0)) != null) {
				// the copy of the transport interface for the payload type, tlm_fw_bw_if#T
				module.addSocket(name, type + "#" + templateArgs.get(0));
			} else {
				module.addSocket(name, type);
			}
		} else if (type.equals("sc_module_name")) {
			// the name of a module is not modelled
		} else if (type.equals("sc_event")) {
			// cls is null only outside a class inside a module, so events of plain classes are
			// rejected too.
			if (loc == LocationType.CLASS && cls == null) {
				module.addEvent(name);
			} else {
				reportError(node, "Events can only be declared as module members.");
			}
		} else if (isInt || sc.getClass(type) != null) {
			// A known class becomes a struct variable of that class.
			TAVariable var = isInt ? new TAInteger(name) : sc.getClass(type).createStruct(name);
			// The size must be an integer literal, or Integer.parseInt throws. With int buf[16]
			// one dimension of size 16 is added.
			if (isInt && dim != null) {
				// an array of one dimension with a constant size, e.g. int buf[16]
				var = new TAArray(name, "int", "1", true, false);
				((TAArray) var).addSizeOfDimension(Integer.parseInt(dim), 0);
			}
			if (loc == LocationType.CLASS) {
				// Initial values are set only on plain integers, not on arrays or structs.
				if (init != null && var instanceof TAInteger) {
					((TAInteger) var).setInitValue(init);
				}
				if (cls != null) {
					cls.addMember(var);
				} else {
					module.addSimpleMember(var);
				}
			} else if (loc == LocationType.METHOD) {
				TATemplate template = (TATemplate) env.get("CURRENT_METHOD_TEMPLATE");
				template.addLocalVar(var);
				// A local's initial value becomes an assignment on a new transition from the
				// current location. The current location is moved to the transition's end, so
				// later statements follow it.
				if (init != null) {
					TALocation from = (TALocation) env.get("CURRENT_METHOD_LOCATION");
					TALocation to = template.createStandardLocation();
					TATransition trans = new TATransition(from, to);
					trans.addUpdateExpression(new BinaryExpression(name, init, "="));
					template.addTransition(trans);
					env.put("CURRENT_METHOD_LOCATION", to);
				}
			} else if (loc == LocationType.TOP) {
				if (init != null && var instanceof TAInteger) {
					((TAInteger) var).setInitValue(init);
				}
				ta.addVariable(var);
			}
		} else if (type.equals("peq_with_cb_and_phase")) {
			// peq_with_cb_and_phase<Module, payload>: the queue of the payload type, its callback
			// is set by the member initializer
			Peq peq = templateArgs.isEmpty() ? null : sc.getPeq(templateArgs.get(templateArgs.size() - 1));
			if (loc == LocationType.CLASS && cls == null && peq != null) {
				module.addPeq(name, peq.createInstance(name, sc, ta));
			} else {
				reportError(node, "A peq_with_cb_and_phase needs a known payload class and can only be a module member.");
			}
		} else if (TransformerFactory.getTypeTransformer(type) != null) {
			KnownTypeTransformer t = TransformerFactory.getTypeTransformer(type);
			// Known types dispatch by location. At TOP nothing is created.
			if (loc == LocationType.MAIN) {
				t.createInstance(name, args, templateArgs, env, ta, sc);
			} else if (loc == LocationType.CLASS) {
				t.createMember(name, args, templateArgs, env, ta, sc);
			} else if (loc == LocationType.METHOD) {
				t.createMethodInstance(name, args, templateArgs, env, ta, sc);
			}
		} else if (sc.getModule(type) != null) {
			if (loc == LocationType.MAIN) {
				ModuleInstance instance = new ModuleInstance(name, sc.getModule(type));
				instance.setArguments(args);
				sc.addInstance(name, instance);
			} else if (loc == LocationType.CLASS && cls == null) {
				module.addComplexMember(name, sc.getModule(type));
				module.getComplexMember(name).setArguments(args);
			} else {
				reportError(node, "Module " + type + " can only be instantiated in sc_main or as a module member.");
			}
		} else {
			reportError(node, "Declarations of type " + type + " are not supported.");
		}
	}
}
