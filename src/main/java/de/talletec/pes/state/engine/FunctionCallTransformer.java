/*
 * Translates a call expression into the UPPAAL model, or into a port or socket binding when it
 * occurs in sc_main. transformNode collects the called name and the arguments from fresh stacks
 * and then takes one of four routes: a registered known function, a binding, a call of a design
 * method, or an error. Design calls are resolved by findCallee, which defineLaterMethod may first
 * make resolvable by translating a later definition of the enclosing class. call then adds the
 * ctrl send and receive transitions and moves CURRENT_METHOD_LOCATION past them.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.CClass;
import de.talletec.pes.state.model.Function;
import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.ModuleInstance;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAInteger;
import de.talletec.pes.state.model.TALocation;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TAStruct;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATransition;
import de.talletec.pes.state.model.TAVariable;
import de.talletec.pes.state.model.expression.BinaryExpression;
import de.talletec.pes.state.model.expression.SendReceiveExpression;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

/**
 * Handles a function_call: the receivers (each followed by a dereferencing_operator),
 * the called name (id_expression or systemc_routine) and the arguments_list. Known
 * functions go to their KnownFunctionTransformer. In sc_main a call on an instance binds
 * a port. Calls of the design's own methods start the callee's template through its
 * "f#ctrl" channel with the arguments in "f#param#p" and push "f#return".
 */
public class FunctionCallTransformer extends AbstractTransformer {

	/**
	 * The outer stacks are swapped for fresh ones so the children push only this call's name and
	 * arguments. Whatever is left on the inner operand stack at the end, such as a return variable
	 * pushed by call, is appended to the outer stack, and then both outer stacks are restored.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void transformNode(Node node, Map<String, Object> env, TAModel ta, SCModel sc) {
		Stack<String> outerOperands = (Stack<String>) env.get("OPERAND_STACK");
		Object outerReceivers = env.get("DEREFERENCE_STACK");
		Stack<String> operands = new Stack<String>();
		Stack<String> receivers = new Stack<String>();
		env.put("OPERAND_STACK", operands);
		env.put("DEREFERENCE_STACK", receivers);
		// The children push the receivers on the receiver stack, and the name followed by the
		// arguments on the operand stack, so the arguments lie on top in reverse order.
		handleChildNodes(node, env, ta, sc);

		Node argsNode = findChildNode(node, "arguments_list");
		Node routine = findChildNode(node, "systemc_routine");
		if (argsNode == null && routine != null) {
			argsNode = findChildNode(routine, "arguments_list");
		}
		// Each argument node must have pushed exactly one operand; otherwise the name popped below
		// would be an argument.
		int argCount = argsNode == null ? 0 : findRealChildNodes(argsNode).size();
		LinkedList<String> args = new LinkedList<String>();
		// addFirst undoes the stack order: for f(a, b) the pops yield b and then a, and args ends
		// as [a, b].
		for (int i = 0; i < argCount; i++) {
			args.addFirst(operands.pop());
		}
		String name = operands.pop();

		LocationType loc = (LocationType) env.get("CURRENT_LOCATION");
		Function callee = findCallee(name, receivers, env, sc);
		if (callee == null && receivers.isEmpty()) {
			callee = defineLaterMethod(node, name, env, ta, sc);
		}
		KnownFunctionTransformer known = TransformerFactory.getFunctionTransformer(name);
		// A design method of the same name wins, so a known function is used only when no callee
		// was found.
		if (callee == null && known != null) {
			known.createFunctionCall(name, receivers, args, env, ta, sc);
		} else if (loc == LocationType.MAIN) {
			bind(node, name, receivers, args, sc);
		} else if (callee != null && (loc == LocationType.METHOD || loc == LocationType.CTOR)) {
			call(callee, name, receivers, args, env);
		} else {
			reportError(node, "Unknown function " + name + ".");
		}
		outerOperands.addAll(operands);
		env.put("OPERAND_STACK", outerOperands);
		env.put("DEREFERENCE_STACK", outerReceivers);
	}

	/**
	 * @return the design's method that is called: a method of the current class or module,
	 *         or through one receiver a method of a port's channel or of a struct's class.
	 */
	private Function findCallee(String name, Stack<String> receivers, Map<String, Object> env, SCModel sc) {
		Module module = (Module) env.get("CURRENT_MODULE");
		CClass cls = (CClass) env.get("CURRENT_CLASS");
		if (receivers.isEmpty()) {
			if (cls != null) {
				return cls.getMethod(name);
			}
			return module == null ? null : module.findMethod(name, "");
		}
		// Chains such as a.b->f() are not resolved, because only a single receiver inside a module
		// is examined.
		if (receivers.size() != 1 || module == null) {
			return null;
		}
		String receiver = receivers.peek();
		// The index is cut off for the socket lookup, so both s[2] and s find the socket s.
		String socketType = module.getSockets().get(receiver.replaceFirst("\\[.*", ""));
		if (socketType != null) {
			// socket->f(), or socket[i]->f() for a socket bound several times: the transport
			// method of the socket's interface module tlm_fw_bw_if#T
			Module socketInterface = sc.getModule(socketType);
			return socketInterface == null ? null : socketInterface.getMethodByName(name);
		}
		// Ports are looked up by the full receiver text. A port type that names a module is a
		// channel; otherwise it may name a plain class.
		String portType = module.getPorts().get(receiver);
		if (portType != null) {
			Module channel = sc.getModule(portType);
			if (channel != null) {
				return channel.getMethodByName(name);
			}
			return sc.getClass(portType) == null ? null : sc.getClass(portType).getMethod(name);
		}
		// Failing that, the receiver is a member of the current class or module, or a local of the
		// current method template. The loop does not stop, so of two locals with that name the
		// last one wins.
		TAVariable member = cls != null ? cls.getMember(receiver) : module.getMember(receiver);
		TATemplate template = (TATemplate) env.get("CURRENT_METHOD_TEMPLATE");
		if (member == null && template != null) {
			for (TAVariable local : template.getLocalVars()) {
				if (local.getName().equals(receiver)) {
					member = local;
				}
			}
		}
		if (member instanceof TAStruct) {
			return ((TAStruct) member).getType().getMethod(name);
		}
		return null;
	}

	/**
	 * C++ sees every member of its class in every member function: a method that the class
	 * defines further down is translated now, as if it came first, and taken out of the class.
	 *
	 * @return the method, or null if the enclosing class defines none of that name further down.
	 */
	private Function defineLaterMethod(Node node, String name, Map<String, Object> env, TAModel ta, SCModel sc) {
		// The walk goes up to the nearest enclosing class_specifier; a call outside any class
		// searches an empty list and gets null.
		Node cls = node.getParentNode();
		while (cls != null && !cls.getNodeName().equals("class_specifier")) {
			cls = cls.getParentNode();
		}
		for (Node definition : cls == null ? new LinkedList<Node>() : findChildNodes(cls, "function_definition")) {
			Node declarator = findChildNode(findChildNode(definition, "function_declarator"), "qualified_id");
			if (declarator != null && name.equals(getAttributeValue(declarator, "name"))) {
				// The definition is translated in a shallow copy of env, marked CLASS and given
				// its own operand stack, so the caller's location, method and stacks stay as they
				// are.
				Map<String, Object> classEnv = new HashMap<String, Object>(env);
				classEnv.put("CURRENT_LOCATION", LocationType.CLASS);
				classEnv.put("OPERAND_STACK", new Stack<String>());
				handleNode(definition, classEnv, ta, sc);
				cls.removeChild(definition);
				return findCallee(name, new Stack<String>(), env, sc);
			}
		}
		return null;
	}

	/**
	 * Binds a port of an instance in sc_main: inst.port(channel) or inst.port.bind(channel).
	 */
	private void bind(Node node, String name, Stack<String> receivers, List<String> args, SCModel sc) {
		// For inst.port.bind(ch) the receivers are inst and port, so the port is popped off the
		// top. For inst.port(ch) the name itself is the port and inst is the only receiver.
		String port = name.equals("bind") && receivers.size() == 2 ? receivers.pop() : name;
		ModuleInstance instance = receivers.size() == 1 ? sc.getInstance(receivers.peek()) : null;
		if (instance == null || args.size() != 1) {
			reportError(node, "Unknown function " + name + " in sc_main.");
			return;
		}
		if (instance.getModule().getSockets().containsKey(port)) {
			bindSocket(node, instance, port, args.get(0), sc);
		} else {
			instance.addPortConnection(port, args.get(0));
		}
	}

	/**
	 * Binds a socket to the socket of another instance, initiator.socket.bind(target.socket):
	 * both record the connection, and each gets the index at which it is bound to the other's
	 * socket. The interface variables of a socket bound several times are arrays of its
	 * highest index + 1 (Module.getMaxSocketConnection).
	 */
	private void bindSocket(Node node, ModuleInstance instance, String socket, String remote, SCModel sc) {
		// The text is split at its last dot: "target.socket" gives the instance "target" and the
		// socket "socket". With no dot, lastIndexOf gives -1, other stays null and the error is
		// reported.
		int dot = remote.lastIndexOf('.');
		ModuleInstance other = dot > 0 ? sc.getInstance(remote.substring(0, dot)) : null;
		String otherSocket = remote.substring(dot + 1);
		if (other == null || !other.getModule().getSockets().containsKey(otherSocket)) {
			reportError(node, "Socket " + socket + " of " + instance.getName() + " can only be bound to a socket of an instance.");
			return;
		}
		instance.addSocketConnection(socket, other.getName());
		other.addSocketConnection(otherSocket, instance.getName());
		instance.incSocketConnectionCounter(socket);
		other.incSocketConnectionCounter(otherSocket);
		// Both counters are raised before the indices are taken, and each side gets the other
		// side's count. Example: if the target socket's counter was 2 before, it is now 3, so the
		// initiator gets index 3; if this is the initiator's first binding, its count of 1 becomes
		// the target's index.
		other.setBindingIndex(otherSocket, instance.getSocketConnectionCounter(socket));
		instance.setBindingIndex(socket, other.getSocketConnectionCounter(otherSocket));
		updateMaxSocketConnection(instance, socket);
		updateMaxSocketConnection(other, otherSocket);
	}

	private void updateMaxSocketConnection(ModuleInstance instance, String socket) {
		Module module = instance.getModule();
		module.setMaxSocketConnection(socket,
				Math.max(module.getMaxSocketConnection(socket), instance.getSocketConnectionCounter(socket)));
	}

	/**
	 * Adds the call of a method of the design: the arguments go into its parameters on the
	 * transition that sends on its ctrl channel; the caller waits for the ctrl channel again
	 * and copies reference parameters back.
	 */
	@SuppressWarnings("unchecked")
	private void call(Function callee, String name, Stack<String> receivers, List<String> args,
			Map<String, Object> env) {
		// The receivers are joined from the bottom of the stack up, so p and q give "p#q"; a
		// socket receiver s[i] still carries its index here.
		String receiver = String.join("#", receivers);
		// socket[i]->f(): the index selects the element of the interface variable arrays
		String index = receiver.contains("[") ? receiver.substring(receiver.indexOf('[')) : "";
		// The index runs from the first '[' to the end, so "s[i]" becomes "s" with the index
		// "[i]".
		receiver = receiver.substring(0, receiver.length() - index.length());
		// Without receivers the interface names start with the method name, as in "f#ctrl"; with
		// receiver s they become "s#f#ctrl".
		String target = receivers.isEmpty() ? name : receiver + "#" + name;
		String prefix = target + "#";
		TATemplate template = (TATemplate) env.get("CURRENT_METHOD_TEMPLATE");
		TALocation from = (TALocation) env.get("CURRENT_METHOD_LOCATION");
		// Any non-digit between the brackets makes the index computed: "[2]" is used as it stands,
		// while "[i]" or "[k+1]" goes through a local.
		if (index.matches("\\[.*[^0-9].*\\]")) {
			// a computed index is evaluated once, into a local that every use of the call reads
			String indexVar = receiver + "#index" + template.getLocalVars().size();
			template.addLocalVar(new TAInteger(indexVar));
			TALocation indexed = template.createStandardLocation();
			TATransition evaluate = new TATransition(from, indexed);
			evaluate.addUpdateExpression(new BinaryExpression(indexVar, index.substring(1, index.length() - 1), "="));
			template.addTransition(evaluate);
			from = indexed;
			index = "[" + indexVar + "]";
		}
		TALocation called = template.createLocation();
		TALocation back = template.createStandardLocation();
		TATransition start = new TATransition(from, called, new SendReceiveExpression(prefix + "ctrl" + index, true));
		TATransition end = new TATransition(called, back, new SendReceiveExpression(prefix + "ctrl" + index, false));
		List<TAVariable> params = callee.getParams();
		// Parameters and arguments pair up by position, and any surplus on either side is ignored.
		// For f(int &x) called as f(a), the start transition sets "f#param#x = a" and the end
		// transition sets "a = f#param#x".
		for (int i = 0; i < params.size() && i < args.size(); i++) {
			String param = prefix + "param#" + params.get(i).getName() + index;
			start.addUpdateExpression(new BinaryExpression(param, args.get(i), "="));
			if (params.get(i).isRef()) {
				end.addUpdateExpression(new BinaryExpression(args.get(i), param, "="));
			}
		}
		template.addTransition(start);
		template.addTransition(end);
		((Function) env.get("CURRENT_METHOD")).addFunctionCall(target);
		env.put("CURRENT_METHOD_LOCATION", back);
		if (callee.getReturnType() != null) {
			((Stack<String>) env.get("OPERAND_STACK")).push(prefix + "return" + index);
			// the assignment of the result resets this variable (AssignmentTransformer)
			env.put("LAST_RETURN_VARIABLE", callee.getReturnType().createCopy(prefix));
		}
	}
}
