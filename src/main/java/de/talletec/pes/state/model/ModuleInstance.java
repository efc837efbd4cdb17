/*
 * Builds the timed-automata form of one module instance inside a TAModel, naming every generated
 * global and template instance by a path of instance names joined with "#". create is the entry
 * point. It pushes this instance onto the parent stack and maps the module's local names to global
 * names with createParamMap. It then recurses into sub-instances and adds events, the update
 * starter and the PEQ automata. For each thread it adds a sensitivity automaton, a timeout event,
 * a starter and the inlined call tree of the thread function. instantiateAndBindMethod walks that
 * call tree, following calls through ports, sockets, PEQs and struct members into other instances,
 * and uses the model's system declaration as the record of which template instances already exist.
 * Port and socket bindings, binding indices and socket counters are read during name resolution,
 * so they must be set before create runs.
 */
package de.talletec.pes.state.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ModuleInstance  {
	/**
	 * Separator between path segments of generated names: starting from an empty prefix, member x
	 * of instance "sub" inside "top" is mapped to "top#sub#x".
	 */
	private static final String DIV = "#";

	private String name;
	private Module module;
	/**
	 * Stays null until setArguments is called, and while it is null assignParameters changes
	 * nothing; assignParameters may remove this list's first element.
	 */
	private LinkedList<String> arguments = null;
	/**
	 * Local port name to the name it is bound to: either a sub-instance of some ancestor's module
	 * or a port name of the parent that computeChannelName follows further up the stack; a second
	 * addPortConnection for the same port replaces the first.
	 */
	private HashMap<String, String> portConnections;
	/**
	 * Socket name to the names of the bound instances, in binding order; the list is created on
	 * the first binding, so it is never empty, and the same name can be added twice.
	 */
	private HashMap<String, LinkedList<String>> socketConnections;
	/**
	 * Remote socket name to this instance's element index in an array socket binding, read through
	 * getBindingIndex by instantiateAndBindMethod.
	 */
	private HashMap<String, Integer> bindingIndex;
	/**
	 * Per-instance Peq objects copied from the module in the constructor, so setSize in
	 * createPeqFunctions acts on this instance's objects and not on the module's; setModule does
	 * not rebuild them.
	 */
	private Map<String, Peq> instancePeqs;
	/**
	 * Per socket, one less than the number of incSocketConnectionCounter calls; a value above zero
	 * marks an array connection in instantiateAndBindMethod.
	 */
	private Map<String, Integer> socketConnectionCounter = null;

	
	public ModuleInstance(String name, Module m) {
		module = m;
		this.name = name;
		portConnections = new HashMap<String, String>();
		socketConnections = new HashMap<String, LinkedList<String>>();
		socketConnectionCounter = new HashMap<String, Integer>();
		bindingIndex = new HashMap<String, Integer>();
		instancePeqs = new HashMap<String, Peq>();
		for (String s : m.getPeqs().keySet()) {
			instancePeqs.put(s, new Peq(m.getPeqs().get(s)));
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Module getModule() {
		return module;
	}

	public void setModule(Module module) {
		this.module = module;
	}

	public void addPortConnection(String localResource, String remoteResource) {
		portConnections.put(localResource, remoteResource);
	}
		
	public HashMap<String, String> getPortConnections() {
		return portConnections;
	}

	public void addSocketConnection(String localResource, String remoteResource) {
		if (socketConnections.containsKey(localResource)) {
			socketConnections.get(localResource).add(remoteResource);
		} else {
			LinkedList<String> sl = new LinkedList<String>();
			sl.add(remoteResource);
			socketConnections.put(localResource, sl);
		}
	}
	
	public HashMap<String, LinkedList<String>> getSocketConnections() {
		return socketConnections;
	}
	
	/**
	 * Unboxes the stored Integer, so a socket never given to setBindingIndex throws
	 * NullPointerException here.
	 */
	public int getBindingIndex(String p) {
		return bindingIndex.get(p);
	}
	
	public void setBindingIndex(String p, int idx) {
		bindingIndex.put(p, idx);
	}
	
	/**
	 * The first call stores 0 and each later call adds one, so three calls leave 2; any value
	 * above 0 therefore needs at least two calls.
	 */
	public void incSocketConnectionCounter(String port) {
		int count = 0;
		if (socketConnectionCounter.containsKey(port)) {
			count = socketConnectionCounter.get(port);
			count++;
		}
		socketConnectionCounter.put(port, count);
	}
	
	/**
	 * Same unboxing as getBindingIndex: a port never incremented throws NullPointerException.
	 */
	public int getSocketConnectionCounter(String port) {
		return socketConnectionCounter.get(port); 
	}
	
	/**
	 * Stores the given map itself, so later increments write into that map.
	 */
	public void setSocketConnectionCounter(Map<String, Integer> m) {
		socketConnectionCounter = m;
	}
	
	public LinkedList<String> getArguments() {
		return arguments;
	}

	public void setArguments(LinkedList<String> arguments) {
		this.arguments = arguments;
	}

	/**
	 * Worked prefixes: prefix "" and name "top" give "top#", a sub-instance "sub" gets "top#sub#",
	 * and the second thread of sub gets "top#sub#thread1#". The returned map collects the
	 * sub-instances' results with keys prefixed by this instance's name.
	 */
	public HashMap<String, String> create(String prefix, LinkedList<ModuleInstance> parentStack,
			TAModel targetTAModel, SCModel scModel) {

		String instancePrefix = prefix + getName() + DIV;
		// Index 0 is now this instance and index 1 its parent; computeChannelName and
		// computeChannelType start their walk at index 1 for that reason.
		parentStack.addFirst(this);
		List<Thread> threads = module.getThreads();
		HashMap<String, String> returnMap = new HashMap<String, String>();
		
		// Applies constructor arguments as initial values before any member of this instance is
		// copied into the model below.
		assignParameters();

		// The call-structure prefix is empty at instance level, so time-consuming method locals
		// map to bare names here; threads and calls get their own maps later.
		HashMap<String, String> paramMap = createParamMap(instancePrefix, "", parentStack, targetTAModel, scModel);
		for (TAVariable var : module.getSimpleMembers()) {
			// Add simple members to the target model
			targetTAModel.addVariable(var.createCopy(instancePrefix));
		}
		// Sub-instances use this instance's prefix and the same stack; their results are merged
		// into paramMap unchanged and into returnMap under "name#".
		for (ModuleInstance ins : module.getComplexMembers()) {
			HashMap<String, String> subret = ins.create(instancePrefix, parentStack, targetTAModel, scModel);
			concatHashMaps(paramMap, subret);
			concatHashMapsPref(returnMap, subret, getName() + DIV);
		}

		// Each module event becomes one SCEventTemplate instance named by its path, e.g. event
		// "done" in "top#" binds its wait parameter to "top#done#wait", the same name
		// createSensitivity uses for an own event.
		for (String eventName : module.getEvents()) {
			String eventPrefix = instancePrefix + eventName;
			TATemplate tmpl = targetTAModel.getTemplates().get("SCEventTemplate");
			TATemplateInstance instance = tmpl.getInstance(eventPrefix);
			
			instance.connectParameter("notify", eventPrefix + DIV + "notify");
			instance.connectParameter("notify_imm", eventPrefix + DIV + "notify_imm");
			instance.connectParameter("wait", eventPrefix + DIV + "wait");
			instance.connectParameter("notify_t", eventPrefix + DIV + "notify_t");
			targetTAModel.addTemplateInstance(instance);
		}

		// Only primitive channels get an update starter; see handleRequestUpdate.
		handleRequestUpdate(instancePrefix, targetTAModel, scModel, paramMap, parentStack);

		// PEQ q of "top#" gets prefix "top#q#"; createPeqFunctions strips the trailing separator
		// to find its size.
		for (String p : module.getPeqs().keySet()) {
			createPeqFunctions(instancePeqs.get(p), parentStack, scModel, targetTAModel, paramMap, instancePrefix+p+DIV);
		}
		
		
		if (threads.size() != 0) {
		
			for(int i = 0; i < threads.size(); i++) {
				// A clone per thread keeps the thread's "sensitive" and timeout entries out of
				// paramMap and out of the other threads' maps.
				HashMap<String, String> threadParamMap = (HashMap<String, String>) paramMap.clone();
				String threadName = "thread" + i;
				String threadprefix =  instancePrefix + threadName + DIV;
				Thread t = threads.get(i);
	
				createSensitivity(instancePrefix, t, i, targetTAModel, scModel, parentStack);
				// Same name as the channel createSensitivity has just declared, so the thread
				// function's templates wait on this thread's sensitivity automaton.
				threadParamMap.put("sensitive", threadprefix + "sensitivechan");
				createTimeoutEvent(threadprefix, threadParamMap, targetTAModel);
				createThreadStarter(t, targetTAModel, threadprefix);
				
				// Start recursive instantiation of all methods called in the thread function
				Function initialFunction = getModule().getMethodByName(t.getFunction());
							
				// Empty call and array prefixes, no variable map or parent struct, not entered
				// through a socket and portNbr -1 (no array binding): a non-time-consuming thread
				// function is therefore named from "name#", the same rule createThreadStarter uses
				// for its ctrl channel.
				instantiateAndBindMethod(initialFunction, threadprefix, "","", threadParamMap, null, 
										parentStack, scModel, targetTAModel, null, false, -1);
			}
		}
		// Must pair with addFirst above so the caller's stack is unchanged for the next sibling.
		parentStack.removeFirst();
		
		return returnMap;
	}

	/**
	 * Keys are names as this module's templates use them, values are global names; prefix is the
	 * instance path, prefixWithCallStruct is used only for locals of time-consuming methods. Later
	 * steps overwrite earlier entries with the same key.
	 */
	public HashMap<String, String> createParamMap(String prefix, String prefixWithCallStruct, LinkedList<ModuleInstance> parentStack, TAModel targetTAModel, SCModel scModel) {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		for (TAVariable var : module.getSimpleMembers()) {
			paramMap.put(var.getName(), prefix + var.getName());
		}

		// The sub-instance gets this prefix unchanged, and its entries are merged without a
		// prefix, so a key it shares with a simple member above replaces that member's entry.
		for (ModuleInstance ins : module.getComplexMembers()) {
			// Need lacking prefix for building up the call stack
			HashMap<String, String> subret = ins.createParamMap(prefix, ins.getName() + DIV,
					parentStack, targetTAModel, scModel);
			concatHashMaps(paramMap, subret);
		}

		for (String p : module.getPeqs().keySet()) {
			for (TAVariable var : module.getPeq(p).getAllVisibleParameters()) {
				// Peq parameters are keyed "peq#var" and resolve to the globals of createPeqFunctions.
				paramMap.put(p +DIV +var.getName(), prefix + p + DIV +var.getName());
			}
		}

		// Add method local members to the parameter map
		for (Function function : getModule().getMethods()) {
			// Locals of non-time-consuming methods exist once per instance under "name#"; those of
			// time-consuming methods go under the call-structure prefix, so each calling context
			// has its own copy.
			String arrPrefix;
			if (!function.getConsumesTime()) {
				arrPrefix = getName() + DIV;
			} else {
				arrPrefix = prefixWithCallStruct;
			}
			for (TAVariable var : function.getAsTAVariables()) {
				paramMap.put(var.getName(), arrPrefix + var.getName());
			}
		}
		
		// Each port's members resolve through the bound channel: port p bound up the stack to
		// "top#fifo" maps "p#count" to "top#fifo#count". The port type is looked up as a module
		// first, otherwise as a C class.
		for (String p : module.getPorts().keySet()) {
			Module cm = scModel.getModule(module.getPorts().get(p));
			if (cm != null) {
				String channelName = computeChannelName(p, portConnections.get(p), parentStack, scModel);
				for (TAVariable var : cm.getSimpleMembers()) {
					paramMap.put(p + DIV + var.getName(), channelName + DIV + var.getName());
				}
			} else {
				CClass cc = scModel.getClass(module.getPorts().get(p));
				String channelName = computeChannelName(p, portConnections.get(p), parentStack, scModel);
				for (TAVariable var : cc.getMembers()) {
					paramMap.put(p + DIV + var.getName(), channelName + DIV + var.getName());
				}
			}
			
		}
		// Per socket, only the first connected instance of each distinct module is mapped. The
		// interface methods come from the module named "tlm_fw_bw_if", and only those the
		// connected module implements are entered; keys use the variable's string form rather than
		// getName.
		for (String socketName : getSocketConnections().keySet()) {
			LinkedList<Module> processedModules = new LinkedList<Module>();
			
			for (String s : socketConnections.get(socketName)) {
				Module m = scModel.getInstance(s).getModule();
				if (!processedModules.contains(m)) {
					processedModules.add(m);
				} else {
					continue;
				}
				ModuleInstance mi = scModel.getInstance(s);

				String arrPrefix = prefix;
				Module tlmFWBWModule = scModel.getModules().get("tlm_fw_bw_if");
				for (Function function : tlmFWBWModule.getMethods()) {
					Function socketFunction = m.getMethodByName(function.getName());
					if (socketFunction != null) {
						if (!socketFunction.getConsumesTime()) {
							arrPrefix = mi.getName() + DIV;
						} else {
							arrPrefix = prefix;
						}

						for (TAVariable var : socketFunction.getAsTAVariables()) {
							paramMap.put(socketName + DIV + var, arrPrefix + var);
						}
					}
				}
			}
		}
		
		return paramMap;
	}

	/**
	 * Module "M", thread 0 and prefix "top#" give template "M#thread0#sensitiveTemp", instance
	 * "top#thread0#sensitive" and channel "top#thread0#sensitivechan".
	 */
	private void createSensitivity(String prefix, Thread thread, int tnum, TAModel targetTAModel, SCModel scModel, LinkedList<ModuleInstance> parentStack) {
		String templateName = module.getName() + DIV + "thread" + tnum + DIV
				+ "sensitive" + "Temp";
		String topLevelName = prefix + "thread" + tnum + DIV + "sensitive";
		String channelName = prefix + "thread" + tnum + DIV + "sensitivechan";
		TATemplate tmpl = targetTAModel.getTemplates().get(templateName);

		TATemplateInstance instance = new TATemplateInstance(tmpl, topLevelName);
		targetTAModel.addVariable(new TAChannel(channelName, true));

		instance.connectParameter("sensitive", channelName);

		// Each entry is bound to the wait channel of an event, tried in order as port,
		// sub-instance, own event and finally a "port&event" pair.
		for (String s : thread.getSensitivityList()) {
			String localPort = module.getPorts().get(s);
			ModuleInstance localIns = module.getComplexMember(s);

			// For a port, the event is the default event of the bound channel's module, found by
			// walking the parent stack like the channel name.
			if (localPort != null) {
				String remoteResource = portConnections.get(s);
				Module localMod = computeChannelType(localPort, remoteResource, parentStack, scModel);
				String defEvent = localMod.getDefaultEvent();
				
				String mappedName = computeChannelName(localPort, remoteResource, parentStack, scModel);
				instance.connectParameter(s, mappedName + DIV + defEvent + DIV + "wait");
			} else if (localIns != null) {
				String defEvent = localIns.getModule().getDefaultEvent();
				instance.connectParameter(s, prefix + s + DIV + defEvent + DIV + "wait");
			} else if (module.isEvent(s, scModel)) {
				instance.connectParameter(s, prefix + s + DIV + "wait");
			} else {
				// "p&ev" connects parameter "p#ev" to "<binding of p>#ev#wait"; here the binding
				// comes straight from portConnections, without the parent-stack walk.
				String[] ev = s.split("&");
				if (ev.length == 2) {
					String instName = getPortConnections().get(ev[0]);
					instance.connectParameter(s.replaceAll("&", DIV), instName + DIV + ev[1] + DIV + "wait");
				} else {
					System.out
							.println("unexpected behaviour: event list entry has more than one prefix "+ ev.length +" [" +  s + "]");
				}
			}
		}

		targetTAModel.addTemplateInstance(instance);

	}
	
	/**
	 * Thread prefix "top#thread0#" yields globals "top#thread0#timeoutevent#wait" and so on; the
	 * paramMap entries let the thread's function templates refer to them as "timeoutevent#wait".
	 */
	private void createTimeoutEvent(String prefix, HashMap<String, String> paramMap, TAModel targetTAModel) {
		String timeoutEventName = prefix + "timeoutevent";
		TATemplate tmpl = targetTAModel.getTemplates().get("SCEventTemplate");
		TATemplateInstance instance = new TATemplateInstance(tmpl, timeoutEventName);

		targetTAModel.addVariable(new TAChannel(timeoutEventName + DIV + "wait", true));
		targetTAModel.addVariable(new TAChannel(timeoutEventName + DIV + "notify", false));
		targetTAModel.addVariable(new TAChannel(timeoutEventName + DIV + "notify_imm", false));
		targetTAModel.addVariable(new TAInteger(timeoutEventName + DIV + "notify_t"));
		
		instance.connectParameter("wait", timeoutEventName + DIV + "wait");
		instance.connectParameter("notify", timeoutEventName + DIV + "notify");
		instance.connectParameter("notify_imm", timeoutEventName + DIV + "notify_imm");
		instance.connectParameter("notify_t", timeoutEventName + DIV + "notify_t");
		
		paramMap.put("timeoutevent" + DIV + "wait", timeoutEventName + DIV + "wait");
		paramMap.put("timeoutevent" + DIV + "notify", timeoutEventName + DIV + "notify");
		paramMap.put("timeoutevent" + DIV + "notify_imm", timeoutEventName + DIV + "notify_imm");
		paramMap.put("timeoutevent" + DIV + "notify_t", timeoutEventName + DIV + "notify_t");
		
		targetTAModel.addTemplateInstance(instance);
	}

	private void assignParameters() {
		Constructor cstr = module.getConstructor();
		if (cstr == null) {
			return;
		}
		List<TAVariable> cParams = cstr.getParams();
		// No arguments are set where their check rejected them and reported it (SCClockType).
		if (cParams.size() == 0 || arguments == null){
			return;
		}
		
		// A module for which isSCModule holds may get one extra leading argument: two params and
		// three arguments drop the first. The removal changes the stored list, so a second call
		// (processConstructor, then create) finds equal sizes and drops nothing more.
		if (cParams.size() + 1 == arguments.size() && module.isSCModule()) {
			arguments.remove(0);
		} else if (cParams.size() != arguments.size()) {
			System.out.println("While creating instance " + name + " of module " + module.getName()
			+ ": Number of arguments to constructor does not match number of constrcutor params. Only one custructor is allowed.");
			
			return;
		}
		for (int i = 0; i < cParams.size(); i++) {
			// A member that is not a TAInteger throws ClassCastException on the cast, which the
			// catch reports as a non-constant integer.
			try {
				TAVariable param = cParams.get(i);
				String value = arguments.get(i);
				TAVariable mbr = cstr.getMemberForParam(param);
				if (mbr != null) {
					// True when the value contains any character other than digits, + - * /,
					// parentheses or space: "2*(3+4)" is accepted, "N+1" is rejected.
					if (value.matches(".*[^-+*/0-9() ].*")) {
						System.out.println("Illegal argument to constructor. Only constant member initializations allowed.");
					} else {
						((TAInteger) mbr).setInitValue(value);
					}
				}
			} catch (Exception e) {

				System.out.println("While creating instance " + name + " of module " + module.getName()
						+ ": Argument("
						+ cParams.get(i).getName()
						+ ") to constructor is not a constant integer. ");

			}
		}
	}

	private void createThreadStarter(Thread thread, TAModel targetModel, String templatePrefix) {
		String templateName = null;
		TATemplate tmpl = null;
		// Thread types other than METHOD and THREAD get no starter.
		switch (thread.getType()) {
			case METHOD:
				if (thread.initializes()) {
					templateName = "MethodStarterTemplate";
				} else {
					templateName = "MethodStarterNoInitTemplate";
				}
				break;
			case THREAD:
				if (thread.initializes()) {
					templateName = "ThreadStarterTemplate";
				} else {
					templateName = "ThreadStarterNoInitTemplate";
				}
				
				break;
			default:
				return;
		}
		tmpl = targetModel.getTemplates().get(templateName);
		String function = thread.getFunction();

		boolean calltime = false;
		// If several methods share the name, the last one decides.
		for(Function f : module.getMethods()) {
			if (function.equals(f.getName())) {
				calltime = f.getConsumesTime();
			}
		}
		
		String threadName = templatePrefix + "starter";
		TATemplateInstance instance = new TATemplateInstance(tmpl, threadName);
		instance.connectParameter("sensitive", templatePrefix + "sensitivechan");
		
		String ctrlPrefix = templatePrefix;
		// Mirrors instantiateAndBindMethod's instance naming: non-time-consuming f uses
		// "name#f#ctrl", a time-consuming one "<thread prefix>f#ctrl".
		if (!calltime) {
			ctrlPrefix = getName()+DIV;
		}
		instance.connectParameter("ctrl", ctrlPrefix + function + DIV + "ctrl");
		
		targetModel.addTemplateInstance(instance);
	}

	public void createPeqFunctions(Peq peq, LinkedList<ModuleInstance> parentStack, SCModel scModel, TAModel tamodel, HashMap<String, String> paramMap, String prefix) {

		// A clone keeps the PEQ-specific entries out of the caller's map.
		HashMap<String, String> peqParams = (HashMap<String, String>) paramMap.clone();
		
		// Prefix "top#q#" gives key "top#q"; without an entry the PEQ keeps the size it already
		// has.
		if (prefix.length() >= 2) {
			String peqName = prefix.substring(0, prefix.length() -1);
			if (tamodel.getPeqSizeMap().containsKey(peqName)) {
				peq.setSize(tamodel.getPeqSizeMap().get(peqName));
			}
		}
		
		// Add entries to peqParams that are the peq_callback functions visible parameters.
		Function peqCallback = peq.getCallbackFunction();
		for (TAVariable var : peqCallback.getAsTAVariables()) {
			if (!peqCallback.getConsumesTime()) {
				peqParams.put(var.getName(), getName() + DIV + var.getName());
			} else {
				System.out.println("Warning: time-consuming callback functions are not supported!");
			}
		}
		// Routes the generic callback ctrl and the two callback parameters to this instance's
		// callback; index 0 is taken as the transaction and 1 as the phase, so a callback with
		// fewer than two parameters throws IndexOutOfBoundsException.
		peqParams.put(
				Constants.createDelimitedString("peq_cb", "ctrl"), 
				Constants.createDelimitedString(getName(), peqCallback.getName(), "ctrl"));
		// the callback's parameters (transaction, phase), whatever their names
		peqParams.put(Constants.createDelimitedString("peq_cb", "param", "phase"), 
				Constants.createDelimitedString(getName(), peqCallback.getName(), "param", peqCallback.getParams().get(1).getName()));
		peqParams.put(
				Constants.createDelimitedString("peq_cb", "param", "tran"), 
				Constants.createDelimitedString(getName(), peqCallback.getName(), "param", peqCallback.getParams().get(0).getName()));

		// Add fetch functions parameters
		for (TAVariable tav : peq.getFetchFunction().getParams()) {
			// Fetch parameters become globals under the PEQ prefix, e.g. "top#q#" plus the
			// parameter name.
			tamodel.addVariable(tav.createCopy(prefix));
			peqParams.put(tav.getName(), prefix + tav.getName());
		}
		TATemplateInstance fetchTemp = peq.getFetchTemplate().getInstance(prefix + "peq_fetch");
		fetchTemp.setParamConnections(peqParams);
		tamodel.addTemplateInstance(fetchTemp);
		
		// Add notify function parameters
		for (TAVariable tav : peq.getNotifyFunction().getParams()) {
			tamodel.addVariable(tav.createCopy(prefix));
			peqParams.put(tav.getName(), prefix + tav.getName());
		}
		
		// One notify automaton per PEQ slot: size 3 gives "…peq_notify0" to "…peq_notify2", all
		// bound through the same map.
		for (int i = 0; i < peq.getSize(); i++) {
			TATemplateInstance notifyTemp = peq.getNotifyTemplate().getInstance(prefix + "peq_notify" + i);
			notifyTemp.setParamConnections(peqParams);
			tamodel.addTemplateInstance(notifyTemp);
		}
	}
	
	/**
	 * Worked walk with stack [this, P, G]: if the port is bound to "c" and c is a sub-instance of
	 * P's module, x=1 yields "P#c" and x=2, already finished, prepends "G#" to give "G#P#c". If P
	 * has no member c but its port maps "c" to "d", the walk continues with "d". With no match, a
	 * top-level instance of that name is accepted; otherwise null is returned.
	 */
	private String computeChannelName(String localPort, String remoteResource, LinkedList<ModuleInstance> parentStack, SCModel scModel) {
		String mappedName = remoteResource;
		boolean finished = false;

		if (parentStack != null) {
			for(int x = 1; x < parentStack.size(); x++) {
				ModuleInstance parentInstance = parentStack.get(x);
				if (finished == false && parentInstance.getModule().getComplexMember(remoteResource) == null) {
					if (parentInstance.getPortConnections().containsKey(remoteResource)) {
						remoteResource = parentInstance.getPortConnections().get(remoteResource);
						mappedName = remoteResource;
					} else {
						System.out.println(name + "[" + module.getName() + "]: " + "Local port " + localPort + " is not connected");
					}
				} else {
					// We found a match
					mappedName = parentInstance.getName() + DIV + mappedName;
					finished = true;
				}
			}
		}
		if (finished == false && scModel.getInstance(remoteResource) == null) {
			System.out.println(name + "[" + module.getName() + "]: " + "Port " + localPort + " is not connected");
			return null;
		}
		return mappedName;
	}


	/**
	 * Same upward walk as computeChannelName but returns the module of the first matching
	 * sub-instance; the stack must not be null here.
	 */
	private Module computeChannelType(String localPort, String remoteResource, LinkedList<ModuleInstance> parentStack, SCModel scModel) {
		ModuleInstance result = null;
		for(int x = 1; x < parentStack.size(); x++) {
			ModuleInstance parentInstance = parentStack.get(x);
			ModuleInstance inst = parentInstance.getModule().getComplexMember(remoteResource);
			if (inst != null) {
				// We found a match
				return inst.getModule();
			} else {
				if (parentInstance.getPortConnections().containsKey(remoteResource)) {
					remoteResource = parentInstance.getPortConnections().get(remoteResource);
				} else {
					System.out.println(name + "[" + module.getName() + "]: " + "Local port " + localPort + " is not connected");
				}
			} 
		}
		result = scModel.getInstance(remoteResource);
		if (result == null) {
			System.out.println(name + "[" + module.getName() + "]: " + "Port " + localPort + " is not connected");
			return null;
		}
		return result.getModule();
	}

	private void handleRequestUpdate(String prefix, TAModel tamodel, SCModel scModel, HashMap<String, String> paramMap, LinkedList<ModuleInstance> parentStack) {
		if (module.isPrimChannel()) {
			Function updateFun = module.findMethod("update", "");
			
			// Without an update method one is created, and its template gets a single fresh
			// location as its initial location.
			if (updateFun == null) {
				// we have found requestupdate, but no update function: create them
				updateFun = module.createMethod(tamodel, "update");
				TATemplate updateTemp = tamodel.getTemplates().get(module.getName()+DIV+"update");
				updateTemp.setInitLocation(updateTemp.createLocation());
			}
			// Same per-instance versus per-prefix rule as instantiateAndBindMethod uses for
			// instance names, so the starter's update ctrl reaches the update instance.
			String ctrlPrefix;
			if (!updateFun.getConsumesTime()) {
				ctrlPrefix = getName()+DIV;
			} else {
				ctrlPrefix = prefix;
			}
			TATemplateInstance instance = tamodel.getTemplates().get("UpdateStarterTemplate").getInstance(prefix + "UpdateStarterTemplate");
			tamodel.addTemplateInstance(instance);
			instance.connectParameter("requestupdate", prefix+ "requestupdate");
			instance.connectParameter("update" +DIV +"ctrl", ctrlPrefix + "update" + DIV + "ctrl");
			
			// update is run by the starter, not by a thread, so the thread-only parameters are
			// bound to placeholder names.
			@SuppressWarnings("unchecked")
			HashMap<String, String> clonedHM = (HashMap<String, String>) paramMap.clone();
			// Add the following parameters as a channel that is never used.
			clonedHM.put("sensitive", "dummybchannel");
			clonedHM.put("timeoutevent" + DIV + "wait", "dummybchannel");
			clonedHM.put("timeoutevent" + DIV + "notify","dummychannel");
			clonedHM.put("timeoutevent" + DIV + "notify_imm","dummychannel");
			clonedHM.put("timeoutevent" + DIV + "notify_t", "dummyinteger");
			
			instantiateAndBindMethod(updateFun, ctrlPrefix, "", "", clonedHM, null, parentStack, scModel, tamodel, null, false, -1);
			
		}
	}

	// Slice definition: 
	//		call prefix hierarchical call name, effectivly shows uniquely where we come from.
	//		arrPrefix: allows for distinction between socket related variables (using socket bindings) and local ones
	
	public void instantiateAndBindMethod(Function function, String templatePrefix, String callPrefix, String arrPrefix, HashMap<String, String> paramMap, Map<String, String> variableMap, 
			LinkedList<ModuleInstance> parentStack, SCModel scModel, TAModel targetTAModel, TAStruct parentStruct, boolean entrySocket, int portNbr) {
		// Creates the template instance for function once and, through its call list, for every
		// callee. The paramMap given is extended with the function's parameter globals, so a
		// caller can read its callee's names from the same map afterwards.
		String functionTemplateName = function.getTemplateName();

		String instanceName;
		// A non-time-consuming function not entered through a socket is shared per instance, e.g.
		// "sub#" plus callPrefix; otherwise it is per caller, e.g. "top#thread0#" plus callPrefix.
		if (!function.getConsumesTime() && !entrySocket) {
			instanceName = getName() + DIV + callPrefix;
		} else {
			instanceName = templatePrefix + callPrefix;
		}
		// The instance name adds arrPrefix and, for array bindings, this instance's name:
		// "top#thread0#", arrPrefix "", portNbr -1 and template "T" give "top#thread0#T".
		TATemplate functionTemplate = targetTAModel.getTemplates().get(functionTemplateName);
		// Only if a port is referenced, we create a array based function instance
		String taiName = instanceName + arrPrefix + (portNbr >= 0 ? getName() + DIV : "") + functionTemplate.getName();
		
		// We have not yet processed this method
		if (!targetTAModel.getSystemDeclaration().containsKey(taiName)) {

			// Create function parameters and add them as global variables. Also, add the
			// parameters to the parameter connection HashMap for later function template instantiation.
			for (TAVariable var : function.getAsTAVariables()) {
				// Array case: parameters are bound to element portNbr, e.g. "<array>[2]"; the
				// array is not added here, the socket branch of the calling instance declares it.
				if (portNbr >= 0) {
					// If portNbr >= 0, the callee is involved in a port binding. Therefore, the caller has
					// to be aware of what is returned.
					String paramPrefix;
					if (function.consumesTime) {
						// The parameter prefix correctly resolves the local and socket connected member variables
						paramPrefix = instanceName + arrPrefix;
					} else {
						// We are in a non-time consuming function --> global resolution
						paramPrefix = arrPrefix;
					}
					TAVariable tav = var.createCopy(paramPrefix).asArray(portNbr) ;
					paramMap.put(var.getName(), tav.getName() + "[" + portNbr + "]");
				} else {
					targetTAModel.addVariable(var.createCopy(instanceName + arrPrefix));
					paramMap.put(var.getName(), instanceName + arrPrefix + var.getName());
				}
			}

			TATemplateInstance tai = functionTemplate.getInstance(taiName);
			tai.setParamConnections(paramMap);

			if (parentStruct != null) {
				tai.connectParameter("this", name  + DIV +  parentStruct.getName());
			}
			
			targetTAModel.addTemplateInstance(tai);
			
			// An entry without "#" is a call to one of this module's methods; otherwise it names a
			// PEQ, struct member, port or socket and a function.
			for (String s : function.getFunctionCalls()) {
				boolean functionCallFound = false;
				if (!s.contains(DIV)) {
					// So, we have a normal method call
					for (Function method : getModule().getMethods()) {
						if (method.getName().equals(s)) {
							functionCallFound = true;
							instantiateAndBindMethod(method, instanceName, callPrefix, "", paramMap, variableMap, 
													parentStack, scModel, targetTAModel, parentStruct, entrySocket, -1);
						}
					}
				} else {
					// "p#write" gives target "p" and function "write"; "a#b#f" gives target "a#b".
					int lastPoint = s.lastIndexOf(DIV);
					String functionName = s.substring(lastPoint + 1);
					String peqOrMemberOrPort = s.substring(0, lastPoint);
					// This may be a call to Peq.notify
					if (getModule().getPeqs().containsKey(peqOrMemberOrPort)) {
						Peq peq = getModule().getPeq(peqOrMemberOrPort);
						// Only notify inlines the callback; other PEQ calls count as found only if
						// a later branch matches.
						if (functionName.equals("notify")) {
							// We have detected that Peq.notify is called
							scModel.addPeqNotification(tai.getName(), getName() + DIV + peq.getName());
							Function peqCallback = peq.getCallbackFunction();
							functionCallFound = true;
							instantiateAndBindMethod(peqCallback, instanceName, callPrefix, "", paramMap, variableMap, 
													parentStack, scModel, targetTAModel, parentStruct, entrySocket, -1);
							
						}
					}
					
					
					// A struct call gets a cloned map where the struct's fields map to
					// "name#s.field" and "this" to "name#s"; the method's variables are entered
					// under "s#" in both maps so the caller can pass arguments.
					for (TAVariable var : getModule().getSimpleMembers()) {
						if (var instanceof TAStruct && var.getName().equals(peqOrMemberOrPort)) {
							TAStruct struct = (TAStruct) var;
							String subCallPrefix = callPrefix + struct.getName() + DIV;
							Function mtdToCall = struct.getType().getMethod(functionName);
							
							String structArrPrefix;
							if (!mtdToCall.getConsumesTime()) {
								structArrPrefix = getName() + DIV +subCallPrefix;
							} else {
								structArrPrefix = instanceName + subCallPrefix; 
							}
							
							HashMap<String, String> calleeParamMap = (HashMap<String, String>) paramMap.clone();
							for (TAVariable member : struct.getType().getMembers()) {
								calleeParamMap.put(member.getName(), getName() + DIV + struct.getName() + "." +member.getName());
							}
							calleeParamMap.put("this", getName() + DIV + struct.getName());
							for (TAVariable tav : mtdToCall.getAsTAVariables()) {
								paramMap.put( subCallPrefix + tav.getName(), structArrPrefix +tav.getName());
								calleeParamMap.put( subCallPrefix + tav.getName(), structArrPrefix +tav.getName());
							}
							
							functionCallFound = true;
							instantiateAndBindMethod(mtdToCall, instanceName, subCallPrefix, "", calleeParamMap, variableMap, 
													parentStack, scModel, targetTAModel, parentStruct, entrySocket, -1);
						}
					}
					
					// Call through a port: the method of the connected channel has to be inlined as well.
					if (getModule().getPorts().containsKey(peqOrMemberOrPort)) {
						String localPort = peqOrMemberOrPort; // String temporary
						String calleePrefix = peqOrMemberOrPort + DIV;
						
						String remoteResource = portConnections.get(localPort);
						String mappedName = computeChannelName(localPort, remoteResource, parentStack, scModel);
						ModuleInstance channelInstance = scModel.getInstance(mappedName);
						// The continue also skips the not-found warning for this call.
						if (channelInstance == null) {
							// the port is not connected (reported by computeChannelName): the call stays unbound
							continue;
						}
						
						// The channel's own name is the prefix and the caller instance plus port
						// the call-structure prefix, so time-consuming channel methods get
						// per-caller locals.
						HashMap<String, String> calleeParamMap = channelInstance.createParamMap(channelInstance.getName() + DIV, instanceName + calleePrefix, 
																		parentStack, targetTAModel, scModel);
						
						// The channel method then waits on the calling thread's sensitivity and
						// timeout event.
						copyTimeoutAndSensitivity(calleeParamMap, paramMap);
						
						for (Function mtdToCall : channelInstance.getModule().getMethods()) {
							if (mtdToCall.getName().equals(functionName)){
								functionCallFound = true;
								channelInstance.instantiateAndBindMethod(mtdToCall, instanceName + calleePrefix, 
										callPrefix, "", calleeParamMap, variableMap, parentStack, scModel, targetTAModel, parentStruct, entrySocket, -1);
							}
						}
						// Merging under "p#" exposes the channel's names as "p#…", which
						// bindParamsByPosition then matches to the interface's parameter names.
						concatHashMapsPref(paramMap, calleeParamMap, localPort + DIV);
						Module portType = scModel.getModule(getModule().getPorts().get(localPort));
						bindParamsByPosition(paramMap, localPort + DIV, portType != null ? portType.getMethodByName(functionName)
								: scModel.getClass(getModule().getPorts().get(localPort)).getMethod(functionName),
								channelInstance.getModule().getMethodByName(functionName));
					}
					
					if (getModule().getSockets().containsKey(peqOrMemberOrPort)) {
						Function mtdToCall = null;
						
						// Detect array connection: a hierarchical port can have number of bound tlm ports, thus we have to adjust the parameters.
						String localPort = peqOrMemberOrPort; // String temporary
						
						String addPrefix = null;
						boolean arrayConnection = false;
						
						LinkedList<String> connectedNames = getSocketConnections().get(peqOrMemberOrPort);
						for (String connectedName : connectedNames) {
							String remoteResource = peqOrMemberOrPort;
							ModuleInstance connectedInstance = scModel.getInstance(connectedName);
							Module m = connectedInstance.getModule();
							String calleePrefix = connectedInstance.getName() +DIV;
							String remotePortName = "";
							// The last remote socket whose list holds this instance's name wins;
							// it stays "" when none does.
							for (String remoteSocket : connectedInstance.getSocketConnections().keySet()) {
								if (connectedInstance.getSocketConnections().get(remoteSocket).contains(getName())) {
									remotePortName = remoteSocket;
								}
							}
							// Keyed by this instance's socket, so any socket with two or more
							// counted bindings uses array parameters.
							arrayConnection = socketConnectionCounter.containsKey(remoteResource) 
								&& socketConnectionCounter.get(remoteResource) > 0;
							
							HashMap<String, String> calleeParamMap = connectedInstance.createParamMap(connectedInstance.getName()+DIV, instanceName + calleePrefix, parentStack, targetTAModel, scModel);
							
							copyTimeoutAndSensitivity(calleeParamMap, paramMap);

							for (Function method : m.getMethods()) {
								if (method.getName().equals(functionName)) {
									functionCallFound = true;
									int index = -1;
									if (arrayConnection) {
										// In this case, however, we have to take information about the port connection counters into account
										for (TAVariable var : method.getAsTAVariables()) {
											// Throws NullPointerException when the remote socket
											// was never given a binding index.
											index = connectedInstance.getBindingIndex(remotePortName);
											calleePrefix = getName() + DIV + remoteResource + DIV;
											if (method.getConsumesTime()) {
												addPrefix = instanceName + calleePrefix;
											} else {
												addPrefix = calleePrefix;
											}
											
											// Arrays have getMaxSocketConnection plus one
											// elements; the callee gets index to bind its own
											// element.
											TAVariable arrayVar = var.createCopy(addPrefix).asArray(getModule().getMaxSocketConnection(remoteResource) +1 );
											targetTAModel.addVariable(arrayVar);
											paramMap.put(remoteResource + DIV + var, arrayVar.getName());
										}
									        
									}
									mtdToCall = method;
									// With a null stack the callee's computeChannelName skips the
									// ancestor walk.
									connectedInstance.instantiateAndBindMethod(mtdToCall, instanceName, callPrefix, calleePrefix, calleeParamMap, null, null, scModel, targetTAModel, parentStruct, entrySocket, index);
								}
							}
							concatHashMapsPref(paramMap, calleeParamMap, remoteResource + DIV);
							// Re-entered after the merge so the whole-array names win over any
							// same keys it brought in.
							if (arrayConnection && mtdToCall != null && addPrefix != null) {
								for (TAVariable var : mtdToCall.getAsTAVariables()) {
									TAVariable arrayVar = var.createCopy(addPrefix).asArray(getModule().getMaxSocketConnection(remoteResource) +1 );
									paramMap.put(remoteResource + DIV + var, arrayVar.getName());
								}
							}
							// The socket's type must be a known module; its method's parameter
							// names are bound to the implementation's.
							bindParamsByPosition(paramMap, remoteResource + DIV,
									scModel.getModule(getModule().getSockets().get(localPort)).getMethodByName(functionName), mtdToCall);
						}
					}
				}
				if (!functionCallFound) {
					System.out.println("WARNING: function call " + s + " for method " + function.getName() + " in module instance " + getName() + " not found.");
				}
			}			
			
		} else {
			// Already instantiated: only the parameter names are re-entered, using the non-array
			// naming.
			for (TAVariable var : function.getAsTAVariables()) {
				paramMap.put(var.getName(), instanceName + arrPrefix + var.getName());
			}
		}
	}
	
	/**
	 * The caller names the parameter variables of a call through a port or socket after the
	 * parameters of the interface's method; they are bound to the implementation's, paired by
	 * position. Example: "p#fill#param#n" gets the actual of "p#fill#param#amount".
	 */
	private void bindParamsByPosition(HashMap<String, String> paramMap, String prefix, Function declared, Function implemented) {
		if (declared == null || implemented == null) {
			return;
		}
		// The snapshot keeps reads independent of writes: if declared and implemented names are
		// swapped ("a","b" against "b","a"), reading the live map would see the first put's value.
		HashMap<String, String> bound = (HashMap<String, String>) paramMap.clone();
		String param = prefix + implemented.getName() + DIV + "param" + DIV;
		// Pairs only as many parameters as the shorter list holds.
		for (int i = 0; i < declared.getParams().size() && i < implemented.getParams().size(); i++) {
			paramMap.put(param + declared.getParams().get(i).getName(), bound.get(param + implemented.getParams().get(i).getName()));
		}
	}

	public void copyTimeoutAndSensitivity(HashMap<String, String> targetHM, HashMap <String, String> sourceHM) { 
		// Missing source entries are copied as null values.
		targetHM.put("sensitive", sourceHM.get("sensitive"));
		targetHM.put("timeoutevent" +DIV + "wait", sourceHM.get("timeoutevent" + DIV +"wait"));
		targetHM.put("timeoutevent" + DIV + "notify", sourceHM.get("timeoutevent" + DIV + "notify"));
		targetHM.put("timeoutevent" + DIV + "notify_imm", sourceHM.get("timeoutevent" + DIV + "notify_imm"));
		targetHM.put("timeoutevent" + DIV + "notify_t", sourceHM.get("timeoutevent" + DIV + "notify_t"));
		
		
	}
	
	/**
	 * Returns the initialized integer members of this instance and all sub-instances; each level
	 * copies the results again with its own "name#" prefix.
	 */
	public LinkedList<TAVariable> processConstructor() {
		assignParameters();
		LinkedList<TAVariable> res = new LinkedList<TAVariable>();

		for (TAVariable var : module.getSimpleMembers()) {
			if (var instanceof TAInteger) {
				if (((TAInteger) var).isInited()) {
					res.add(var.createCopy(getName() + DIV));
				}
			}
		}
		for (ModuleInstance mi : module.getComplexMembers()) {
			LinkedList<TAVariable> nres	= mi.processConstructor();
			for (TAVariable var : nres) {
				res.add(var.createCopy(getName() + DIV));
			}
		}
		return res;
	}

	private void concatHashMaps(HashMap<String, String> hm1,
			HashMap<String, String> hm2) {
		// Entries of hm2 replace those of hm1 with the same key.
		for (String key : hm2.keySet()) {
			hm1.put(key, hm2.get(key));
		}

	}

	private void concatHashMapsPref(HashMap<String, String> hm1,
			HashMap<String, String> hm2, String prefix) {
		// Prefix "p#" turns key "x" into "p#x" before it is put into hm1.
		for (String key : hm2.keySet()) {
			hm1.put(prefix + key, hm2.get(key));
		}

	}

	public String toString() {
		// Module name and instance name, e.g. "Fifo f1".
		return getModule().getName() + " " + name;
	}
	
}
