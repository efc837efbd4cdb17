/*
 * Holds the translated description of one module type: simple members, member instances, methods
 * with their UPPAAL templates, processes, events, peqs, ports and sockets. Transformation code
 * fills it through the add and create methods, and createMethod registers a template
 * "module#method" in the TAModel. Once the whole input is read, completeDefinition must run. It
 * adds one sensitivity template per process and gives each method template, as formal parameters,
 * every outside name its transitions may refer to. createCopy produces a renamed copy that
 * registers its own templates.
 */
package de.talletec.pes.state.model;

import de.talletec.pes.state.model.expression.Expression;
import de.talletec.pes.state.model.expression.SendReceiveExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A SystemC module type (a user sc_module or a predefined channel such as sc_fifo). It holds the
 * members, methods, processes, ports and sockets; ModuleInstance creates the UPPAAL globals and
 * template instances of one instance from it.
 */
public class Module {
	/**
	 * Line terminator of all generated text.
	 */
	public static final String END_LINE = "\n";

	private String name;
	private boolean isSCModule;
	private boolean testModule = false;
	private boolean monitorModule = false;
	private boolean primChannel = false;
	/**
	 * Stays null until setDefaultEvent is called.
	 */
	private String defaultEvent = null;
	private Constructor constructor = null;
	private List<TAVariable> simpleMembers = new LinkedList<TAVariable>();
	private List<ModuleInstance> complexMembers = new LinkedList<ModuleInstance>();
	private List<Function> methods = new LinkedList<Function>();
	/**
	 * The index of a process in this list is the i of its names "thread<i>".
	 */
	private List<Thread> threads = new ArrayList<Thread>();
	private List<String> events = new LinkedList<String>();
	private Map<String, Peq> peqs = new LinkedHashMap<String, Peq>();
	/**
	 * Port name to the type name of the channel or interface behind it.
	 */
	private Map<String, String> ports = new LinkedHashMap<String, String>();
	/**
	 * Socket name to its type name.
	 */
	private Map<String, String> sockets = new LinkedHashMap<String, String>();
	/**
	 * A socket with no entry counts as 0. The value plus one becomes the array length of the
	 * socket's callee variables in addCalleeParameters.
	 */
	private Map<String, Integer> maxSocketConnections = new HashMap<String, Integer>();

	/**
	 * @param name The type name.
	 * @param isSCModule Whether the type is an sc_module; its first constructor argument (the
	 *            module name) is then dropped.
	 */
	public Module(String name, boolean isSCModule) {
		this.name = name;
		this.isSCModule = isSCModule;
	}

	public String getName() {
		return name;
	}

	public boolean isSCModule() {
		return isSCModule;
	}

	/**
	 * Marks the module as the test bench input; its method templates become test templates.
	 */
	public void setTestModule() {
		testModule = true;
	}

	/**
	 * Marks the module as a monitor; its method templates become monitor templates.
	 */
	public void setMonitorModule() {
		monitorModule = true;
	}

	/**
	 * @return The simple member with that name, or null.
	 */
	public TAVariable getMember(String name) {
		// Only simple members are searched, including the channels added by addEvent; the first
		// member with that name wins.
		for (TAVariable member : simpleMembers) {
			if (member.getName().equals(name)) {
				return member;
			}
		}
		return null;
	}

	/**
	 * @return The member instance with that name, or null.
	 */
	public ModuleInstance getComplexMember(String name) {
		for (ModuleInstance member : complexMembers) {
			if (member.getName().equals(name)) {
				return member;
			}
		}
		return null;
	}

	public List<TAVariable> getSimpleMembers() {
		return simpleMembers;
	}

	public List<ModuleInstance> getComplexMembers() {
		return complexMembers;
	}

	public void addSimpleMember(TAVariable member) {
		simpleMembers.add(member);
	}

	/**
	 * Adds a member instance of the module type.
	 */
	public void addComplexMember(String name, Module type) {
		// The ModuleInstance refers to the given type object itself, so every instance of a type
		// shares one Module.
		complexMembers.add(new ModuleInstance(name, type));
	}

	/**
	 * @return The members copied when one instance is assigned to another: the simple members.
	 */
	public List<TAVariable> getElements() {
		// This is the same list object as getSimpleMembers, so a change through either shows in
		// both.
		return simpleMembers;
	}

	public List<Function> getMethods() {
		return methods;
	}

	/**
	 * @return The method with that name, or null.
	 */
	public Function getMethodByName(String name) {
		for (Function method : methods) {
			if (method.getName().equals(name)) {
				return method;
			}
		}
		return null;
	}

	/**
	 * @param name The method name.
	 * @param signature Not used; methods are found by name.
	 * @return The method with that name, or null.
	 */
	public Function findMethod(String name, String signature) {
		return getMethodByName(name);
	}

	public TATemplate findMethodTemplate(TAModel ta, String methodName) {
		return ta.getTemplate(getName() + "#" + methodName);
	}

	/**
	 * Creates a method and its template "module#method" in ta.
	 */
	public Function createMethod(TAModel ta, String methodName) {
		String templateName = getName() + "#" + methodName;
		TATemplate template = new TATemplate(templateName);
		// The flags are copied at creation and set again in completeDefinition, so a module marked
		// as test or monitor after its methods were created still ends up with marked templates.
		template.setTestTemplate(testModule);
		template.setMonitorTemplate(monitorModule);
		ta.addTemplate(template);
		Function function = new Function(methodName);
		function.setTemplateName(templateName);
		// Names are not checked for duplicates; a second method of the same name is appended, but
		// getMethodByName keeps returning the first.
		methods.add(function);
		return function;
	}

	public Constructor getConstructor() {
		return constructor;
	}

	public void setConstructor(Constructor constructor) {
		this.constructor = constructor;
	}

	public List<Thread> getThreads() {
		return threads;
	}

	public void addThread(Thread thread) {
		threads.add(thread);
	}

	/**
	 * @return The number of processes of one instance, including those of member instances.
	 */
	public int countThreads() {
		// Counts recursively through member types: a module with 2 processes and one member whose
		// type has 1 process and no members gives 3.
		int count = threads.size();
		for (ModuleInstance member : complexMembers) {
			count += member.getModule().countThreads();
		}
		return count;
	}

	/**
	 * @return The event a port or instance of this type stands for in a sensitivity list.
	 */
	public String getDefaultEvent() {
		return defaultEvent;
	}

	public void setDefaultEvent(String defaultEvent) {
		this.defaultEvent = defaultEvent;
	}

	public List<String> getEvents() {
		return events;
	}

	/**
	 * Adds an sc_event member together with its channels "ev#notify", "ev#notify_imm", "ev#wait"
	 * and the delay "ev#notify_t".
	 */
	public void addEvent(String event) {
		// Each name gets four members; event "done" yields "done#notify", "done#notify_imm",
		// "done#wait" (created with flag true, unlike the notify channels) and the integer
		// "done#notify_t". Adding the same name twice adds the members twice.
		events.add(event);
		addSimpleMember(new TAChannel(event + "#notify", false));
		addSimpleMember(new TAChannel(event + "#notify_imm", false));
		addSimpleMember(new TAChannel(event + "#wait", true));
		addSimpleMember(new TAInteger(event + "#notify_t"));
	}

	/**
	 * @return Whether name is an event of this module, or "x#ev" (or "x.ev") with ev an event of
	 *         the channel behind port x or of the member instance x.
	 */
	public boolean isEvent(String name, SCModel sc) {
		if (events.contains(name)) {
			return true;
		}
		// The dot is replaced only to find the split point; the substrings are taken from the
		// unchanged name. For "p.ev", index is 1, so target is "p" and rest is "ev". A nested rest
		// such as "b.ev" is split again in the recursive call, and index > 0 ignores a leading
		// separator.
		int index = name.replace('.', '#').indexOf('#');
		if (index > 0) {
			String target = name.substring(0, index);
			String rest = name.substring(index + 1);
			// Ports are tried before member instances, so a port and a member of the same name
			// resolve through the port. A port whose type is not a known module falls through to
			// the member check.
			if (ports.containsKey(target) && sc.getModule(ports.get(target)) != null) {
				return sc.getModule(ports.get(target)).isEvent(rest, sc);
			}
			if (getComplexMember(target) != null) {
				return getComplexMember(target).getModule().isEvent(rest, sc);
			}
		}
		return false;
	}

	/**
	 * @return Whether name is a peq member.
	 */
	public boolean isPeq(String name, SCModel sc) {
		// Only this module's own peqs count; sc is not consulted.
		return peqs.containsKey(name);
	}

	public Map<String, Peq> getPeqs() {
		return peqs;
	}

	/**
	 * @return The peq member with that name, or null.
	 */
	public Peq getPeq(String name) {
		return peqs.get(name);
	}

	public void addPeq(String name, Peq peq) {
		peqs.put(name, peq);
	}

	/**
	 * @return Port name to the type name of its channel or interface.
	 */
	public Map<String, String> getPorts() {
		return ports;
	}

	public void addPort(String name, String typeName) {
		ports.put(name, typeName);
	}

	/**
	 * @return Socket name to its type name.
	 */
	public Map<String, String> getSockets() {
		return sockets;
	}

	public void addSocket(String name, String typeName) {
		sockets.put(name, typeName);
	}

	/**
	 * @return The highest binding index of the socket, 0 if it is bound at most once.
	 */
	public int getMaxSocketConnection(String socket) {
		Integer max = maxSocketConnections.get(socket);
		return max == null ? 0 : max;
	}

	public void setMaxSocketConnection(String socket, int max) {
		maxSocketConnections.put(socket, max);
	}

	public boolean isPrimChannel() {
		return primChannel;
	}

	public void setPrimChannel(boolean primChannel) {
		this.primChannel = primChannel;
	}

	/**
	 * Creates a deep copy named getName() + nameSuffix. Members, methods and processes are new
	 * objects; the method templates are copied into ta under the new name. The copy is not added
	 * to sc.
	 */
	public Module createCopy(String nameSuffix, TAModel ta, SCModel sc) {
		// Only the type name changes, so a suffix such as "_1" turns "Fifo" into "Fifo_1".
		Module copy = new Module(getName() + nameSuffix, isSCModule);
		copy.testModule = testModule;
		copy.monitorModule = monitorModule;
		copy.primChannel = primChannel;
		copy.defaultEvent = defaultEvent;
		for (TAVariable member : simpleMembers) {
			// The empty prefix keeps every member name unchanged, which the constructor initers
			// rebuilt below depend on.
			copy.simpleMembers.add(member.createCopy(""));
		}
		for (ModuleInstance member : complexMembers) {
			// The member's module type is shared with the source, while the arguments list and
			// port connections are new objects.
			ModuleInstance instance = new ModuleInstance(member.getName(), member.getModule());
			if (member.getArguments() != null) {
				instance.setArguments(new LinkedList<String>(member.getArguments()));
			}
			for (Map.Entry<String, String> connection : member.getPortConnections().entrySet()) {
				instance.addPortConnection(connection.getKey(), connection.getValue());
			}
			copy.complexMembers.add(instance);
		}
		// Only the event names are copied here; their channels were already copied with the simple
		// members.
		copy.events.addAll(events);
		copy.ports.putAll(ports);
		copy.sockets.putAll(sockets);
		copy.maxSocketConnections.putAll(maxSocketConnections);

		for (Function method : methods) {
			Function methodCopy = method.createCopy();
			// Templates follow the new module name, so method "read" of "Fifo_1" uses template
			// "Fifo_1#read".
			methodCopy.setTemplateName(copy.getName() + "#" + method.getName());
			copy.methods.add(methodCopy);
			TATemplate template = ta.getTemplate(method.getTemplateName());
			TATemplate templateCopy;
			// A method without a template still gets an empty one under the new name, so later
			// lookups by template name find something.
			if (template == null) {
				templateCopy = new TATemplate(methodCopy.getTemplateName());
			} else {
				templateCopy = copyTemplate(template, methodCopy.getTemplateName(), method, methodCopy);
			}
			ta.addTemplate(templateCopy);
		}
		// Methods are copied before the peqs, so the copied callback can be looked up by name
		// among the copy's own methods.
		for (Map.Entry<String, Peq> entry : peqs.entrySet()) {
			Peq peq = new Peq(entry.getValue());
			if (peq.getCallbackFunction() != null) {
				peq.setCallbackFunction(copy.getMethodByName(peq.getCallbackFunction().getName()));
			}
			copy.peqs.put(entry.getKey(), peq);
		}
		for (Thread thread : threads) {
			Thread threadCopy = new Thread(thread.getType());
			threadCopy.setFunction(thread.getFunction());
			threadCopy.setInitialize(thread.initializes());
			for (String entry : thread.getSensitivityList()) {
				threadCopy.addSensitivityEntry(entry);
			}
			// Processes keep their order, so index i still matches the "thread<i>" names.
			copy.threads.add(threadCopy);
		}
		if (constructor != null) {
			Constructor ctorCopy = new Constructor(copy.getName());
			for (TAVariable param : constructor.getParams()) {
				TAVariable paramCopy = param.createCopy("");
				paramCopy.setRef(param.isRef());
				ctorCopy.addParam(paramCopy);
				TAVariable member = constructor.getMemberForParam(param);
				// The copy's members are new objects, so each initer is looked up again by member
				// name. A member missing from the copy leaves that parameter without an initer.
				if (member != null && copy.getMember(member.getName()) != null) {
					ctorCopy.addIniter(param.getName(), copy.getMember(member.getName()));
				}
			}
			copy.constructor = ctorCopy;
		}
		return copy;
	}

	/**
	 * Copies a method template. Locations get fresh ids; the transitions are rebuilt between the
	 * copied locations and share their expressions with the original. Locals that are parameters
	 * of the original method are replaced by the parameters of the copied method.
	 */
	private TATemplate copyTemplate(TATemplate template, String newName, Function method, Function methodCopy) {
		TATemplate copy = new TATemplate(newName);
		copy.setTestTemplate(template.isTestTemplate());
		copy.setMonitorTemplate(template.isMonitorTemplate());
		for (TAVariable param : template.getParameters()) {
			copy.addParameter(param.createCopy(""));
		}
		for (TAVariable local : template.getLocalVars()) {
			TAVariable localCopy = null;
			for (int i = 0; i < method.getParams().size(); i++) {
				// The comparison is by identity. A local that is the very parameter object of the
				// source method is replaced by the parameter at the same index of methodCopy. This
				// keeps template locals and the copied Function sharing objects, as they did in
				// the source.
				if (method.getParams().get(i) == local) {
					localCopy = methodCopy.getParams().get(i);
				}
			}
			copy.addLocalVar(localCopy != null ? localCopy : local.createCopy(""));
		}
		// Keyed by object identity, so each source location maps to its own copy whatever
		// TALocation's equals does.
		Map<TALocation, TALocation> locations = new IdentityHashMap<TALocation, TALocation>();
		for (TALocation location : template.getLocations()) {
			TALocation locationCopy = new TALocation(location.getName());
			locationCopy.setUrgent(location.isUrgent());
			locationCopy.setCommitted(location.isCommitted());
			locationCopy.setInvariant(location.getInvariant());
			locationCopy.setPosition(location.getPositionX(), location.getPositionY());
			locations.put(location, locationCopy);
			copy.addLocation(locationCopy);
		}
		for (TATransition transition : template.getTransitions()) {
			// Both ends are looked up in the map; the sync, guard, update and select expressions
			// are the same objects as in the source transition.
			TATransition transitionCopy = new TATransition(locations.get(transition.getStart()),
					locations.get(transition.getEnd()), transition.getSync());
			if (transition.getGuard() != null) {
				transitionCopy.setGuard(transition.getGuard());
			}
			for (Expression update : transition.getUpdates()) {
				transitionCopy.addUpdateExpression(update);
			}
			for (Expression select : transition.getSelects()) {
				transitionCopy.addSelectExpression(select);
			}
			copy.addTransition(transitionCopy);
		}
		if (template.getInitLocation() != null) {
			// A source template without an initial location leaves the copy without one;
			// completeDefinition creates it later.
			copy.setInitLocation(locations.get(template.getInitLocation()));
		}
		return copy;
	}

	/**
	 * Completes the module after the whole input is transformed: (a) creates the sensitivity
	 * template "module#thread<i>#sensitiveTemp" of every process, (b) gives every method template
	 * its formal parameters, i.e. every non-local name its transitions may use, bound by name by
	 * ModuleInstance, and (c) marks the templates of test and monitor modules.
	 */
	public void completeDefinition(TAModel ta, SCModel sc) {
		for (int i = 0; i < threads.size(); i++) {
			// Module "Top" with two processes gets "Top#thread0#sensitiveTemp" and
			// "Top#thread1#sensitiveTemp".
			ta.addTemplate(createSensitivityTemplate(getName() + "#thread" + i + "#sensitiveTemp", threads.get(i).getSensitivityList()));
		}
		for (Function function : methods) {
			TATemplate template = ta.getTemplate(function.getTemplateName());
			if (template == null) {
				continue;
			}
			if (template.getTransitions().isEmpty()) {
				// a method declared and never defined, e.g. of an interface, has no template
				ta.getTemplates().remove(function.getTemplateName());
				// Only the template is dropped; the Function stays in methods, and a later
				// completeDefinition skips it because getTemplate then finds nothing.
				continue;
			}
			if (template.getInitLocation() == null) {
				// A template that has transitions but no initial location gets a new location as
				// its start.
				template.setInitLocation(template.createLocation());
			}
			template.setTestTemplate(testModule);
			template.setMonitorTemplate(monitorModule);

			// own members, the own interface variables and those of the called functions
			for (TAVariable member : simpleMembers) {
				// The order matters: addParameter skips names already present, so a member wins
				// over an interface variable or callee variable of the same name, and template
				// locals win over all of them.
				addParameter(template, member.createCopy(""));
			}
			addParameters(template, function.getAsTAVariables(), "", 0);
			for (String call : function.getFunctionCalls()) {
				// The last '#' splits a call into target and name: "port#write" gives target
				// "port#" and name "write", "a#b#f" gives "a#b#" and "f". A plain "f" gives split
				// -1 and so an empty target.
				int split = call.lastIndexOf('#');
				String target = call.substring(0, split + 1);
				String name = call.substring(split + 1);
				if (target.isEmpty()) {
					Function callee = getMethodByName(name);
					if (callee != null) {
						addParameters(template, callee.getAsTAVariables(), "", 0);
					}
				} else {
					// substring(0, split) drops the trailing '#', so "port#" is passed as "port".
					addCalleeParameters(template, target.substring(0, split), name, sc);
				}
			}
			// Every method template gets the wait parameters, whether or not the method itself
			// waits.
			addWaitParameters(template);
		}
	}

	/**
	 * Adds the interface variables, named "target#g#...", of the function g called through a
	 * struct member, a port, a socket or a peq of this module.
	 */
	private void addCalleeParameters(TATemplate template, String target, String name, SCModel sc) {
		String prefix = target + "#";
		TAVariable member = getMember(target);
		// A target is checked as struct member, port, socket and peq independently, so a name
		// matching several kinds collects the variables of each.
		if (member instanceof TAStruct && ((TAStruct) member).getType().getMethod(name) != null) {
			addParameters(template, ((TAStruct) member).getType().getMethod(name).getAsTAVariables(), prefix, 0);
		}
		if (ports.containsKey(target)) {
			Module channel = sc.getModule(ports.get(target));
			CClass cclass = sc.getClass(ports.get(target));
			// The port's type is looked up first as a module, then as a class; a type found as
			// neither adds nothing.
			Function callee = channel != null ? channel.getMethodByName(name)
					: cclass != null ? cclass.getMethod(name) : null;
			if (callee != null) {
				addParameters(template, callee.getAsTAVariables(), prefix, 0);
			}
		}
		if (sockets.containsKey(target)) {
			// With max 2 every callee variable becomes an array of three elements, one per binding
			// index; with max 0 the variables stay scalar.
			int max = getMaxSocketConnection(target);
			Module socketType = sc.getModule(sockets.get(target));
			if (socketType == null) {
				// A socket type that is not a known module falls back to the module
				// "tlm_fw_bw_if", if one exists.
				socketType = sc.getModule("tlm_fw_bw_if");
			}
			List<Module> implementations = getBoundModules(target, sc);
			if (socketType != null) {
				// Putting the socket type first means its variables are added first; the same
				// names from bound modules are then skipped by addParameter.
				implementations.add(0, socketType);
			}
			for (Module implementation : implementations) {
				Function callee = implementation.getMethodByName(name);
				if (callee != null) {
					addParameters(template, callee.getAsTAVariables(), prefix, max);
				}
			}
		}
		// A peq adds parameters only for a call to "notify", and only when the peq has a notify
		// function.
		if (peqs.containsKey(target) && name.equals("notify") && peqs.get(target).getNotifyFunction() != null) {
			addParameters(template, peqs.get(target).getAllVisibleParameters(), prefix, 0);
		}
	}

	/**
	 * @return A template that sends "sensitive!" whenever one of the sensitivity entries of a
	 *         process ("p&ev" as parameter "p#ev") is received.
	 */
	public static TATemplate createSensitivityTemplate(String templateName, List<String> sensitivityList) {
		TATemplate template = new TATemplate(templateName);
		// Every sensitivity template has the channel "sensitive" as a parameter; ModuleInstance
		// binds it by name.
		template.addParameter(new TAChannel("sensitive", true));
		TALocation init = template.createLocation();
		template.setInitLocation(init);
		// A broadcast receive and a broadcast send cannot share a transition, so the send
		// follows from a committed location.
		TALocation notify = null;
		for (String entry : sensitivityList) {
			// Entry "p&ev" becomes parameter "p#ev"; repeated entries are skipped by the check
			// below.
			String parameterName = entry.replace("&", "#");
			if (template.hasParameter(parameterName)) {
				continue;
			}
			template.addParameter(new TAChannel(parameterName, true));
			// The committed location and its send transition are created once, on the first entry.
			// An empty list gives a template with only the initial location, which never sends.
			if (notify == null) {
				notify = template.createLocation();
				// Committed means the send must happen next, before time passes or any
				// non-committed location moves.
				notify.setCommitted(true);
				template.addTransition(new TATransition(notify, init, new SendReceiveExpression("sensitive", true)));
			}
			template.addTransition(new TATransition(init, notify, new SendReceiveExpression(parameterName, false)));
		}
		return template;
	}

	/**
	 * @return The modules of the top-level instances bound to the socket of an instance of this
	 *         module.
	 */
	private List<Module> getBoundModules(String socket, SCModel sc) {
		List<Module> bound = new LinkedList<Module>();
		for (ModuleInstance instance : sc.getInstances().values()) {
			// The comparison is by identity, so instances of a copy made by createCopy do not
			// count as instances of this module.
			if (instance.getModule() != this || instance.getSocketConnections().get(socket) == null) {
				continue;
			}
			for (String connected : instance.getSocketConnections().get(socket)) {
				ModuleInstance connectedInstance = sc.getInstance(connected);
				// Unknown instance names are skipped, and each bound module is listed once even
				// when several instances of it are bound.
				if (connectedInstance != null && !bound.contains(connectedInstance.getModule())) {
					bound.add(connectedInstance.getModule());
				}
			}
		}
		return bound;
	}

	/**
	 * Adds copies of vars named prefix + name as parameters, as arrays of arrayLen + 1 elements
	 * if arrayLen is greater than 0.
	 */
	private static void addParameters(TATemplate template, List<TAVariable> vars, String prefix, int arrayLen) {
		for (TAVariable var : vars) {
			TAVariable param = var.createCopy(prefix);
			// arrayLen 0 keeps the copy scalar.
			if (arrayLen > 0) {
				param = param.asArray(arrayLen + 1);
			}
			addParameter(template, param);
		}
	}

	/**
	 * Adds a parameter unless the template already has a parameter or a local variable of that
	 * name.
	 */
	static void addParameter(TATemplate template, TAVariable param) {
		// A name already used as a parameter or a local leaves the template unchanged; this
		// first-come rule decides which variable wins in completeDefinition.
		if (!template.hasParameter(param.getName()) && !template.containsLocalVar(param.getName())) {
			template.addParameter(param);
		}
	}

	/**
	 * Adds the parameters a wait() needs, bound to the calling thread: its sensitivity channel
	 * and its timeout event.
	 */
	static void addWaitParameters(TATemplate template) {
		// The names are fixed, so that ModuleInstance can bind them by name to the calling
		// process's sensitivity channel and timeout event.
		addParameter(template, new TAChannel("sensitive", true));
		addParameter(template, new TAChannel("timeoutevent#wait", true));
		addParameter(template, new TAChannel("timeoutevent#notify", false));
		addParameter(template, new TAChannel("timeoutevent#notify_imm", false));
		addParameter(template, new TAInteger("timeoutevent#notify_t"));
	}
}
