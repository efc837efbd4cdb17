/*
 * Holds the parsed model: modules, classes, simple types, module instances, one event queue per
 * payload type and the testbench settings. After everything is registered, completeModules
 * finishes the class and module definitions. create then adds filler members, marks every class
 * and module method for whether it consumes time, and asks each instance to build its part of the
 * timed-automaton model. addModule, addClass and addSimpleType also record the name so isKnownType
 * can report it.
 */
package de.talletec.pes.state.model;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SCModel
{
	private HashMap<String, Module> _modules;
	private LinkedList<CClass> _classes;
	private LinkedList<TATypedef> simpleTypes;
	private HashSet<String> knownTypes = new HashSet<String>();
	private HashMap<String, ModuleInstance> _instances;
	/**
	 * Keyed by the payload type name, not by the queue name.
	 */
	private HashMap<String, Peq> peqs;
	/**
	 * Source-to-destination map; a second notification from the same source replaces the first.
	 */
	private HashMap<String, String> peqNotifications;
	private String testModule;
	private List<String> monitorModules;
	
	public SCModel()
	{
		_modules = new HashMap<String, Module>();
		_classes = new LinkedList<CClass>();
		simpleTypes = new LinkedList<TATypedef>();
		_instances = new HashMap<String, ModuleInstance>();
		monitorModules = new ArrayList<String>();
		peqs = new HashMap<String, Peq>();
		peqNotifications = new HashMap<String, String>();
	}
	
	public Module getModule(String moduleName)
	{
		return (_modules.get(moduleName));
	}
	
	public HashMap<String, Module> getModules()
	{
		return (_modules);
	}
	
	public void addModule(String moduleName, Module module)
	{
		knownTypes.add(moduleName);
		_modules.put(moduleName, module);
	}
	
	/**
	 * Linear search by name; returns null when no class matches.
	 */
	public CClass getClass (String className)
	{
		for (CClass cClass : _classes)
		{
			if (cClass.getName().equals(className))
			{
				return (cClass);
			}
		}
		return (null);
	}
	
	public LinkedList<CClass> getClasses()
	{
		return (this._classes);
	}
	
	public void addClass (String className, CClass cClass)
	{
		knownTypes.add(className);
		_classes.add(cClass);
	}
	
	public void addSimpleType(String typeName, TATypedef typedef)
	{
		knownTypes.add(typeName);
		simpleTypes.add(typedef);
	}
	
	public String getTestModule()
	{
		return (testModule);
	}
	
	public List<String> getMonitorModules()
	{
		return (monitorModules);
	}
	
	public ModuleInstance getInstance(String instanceName)
	{
		return (_instances.get(instanceName));
	}
	
	public HashMap<String, ModuleInstance> getInstances()
	{
		return (_instances);
	}
	
	public void addInstance(String instanceName, ModuleInstance instance)
	{
		_instances.put(instanceName, instance);
	}
	
	public Peq getPeq(String peqName)
	{
		return (peqs.get(peqName));
	}
	
	/**
	 * Builds at most one queue per data type; a later call with the same type keeps the first
	 * queue and ignores the new name. getPeq finds a queue only by this type name.
	 */
	public void addPeq(String peqName, TAStruct dataType, TAModel taModel)
	{
		if (!peqs.containsKey(dataType.getType().getName()))
		{
			Peq peq = new Peq(peqName, dataType, Constants.GLOBAL_PEQ_SIZE, this, taModel);
			peq.create(taModel);
			peqs.put(dataType.getType().getName(), peq);
		}
	}
	
	public void addPeqNotification(String source, String dest)
	{
		peqNotifications.put(source, dest);
	}
	
	public HashMap<String, String> getPeqNotifications()
	{
		return (peqNotifications);
	}
	
	public void completeModules (TAModel taModel)
	{
		for (CClass cClass : _classes)
		{
			cClass.completeDefinition(this);
		}
		for (String key : _modules.keySet())
		{
			_modules.get(key).completeDefinition(taModel, this);
		}
	}
	
	public void create(TAModel taModel)
	{
		for (CClass cClass : _classes)
		{
			// Classes without members get an integer member named dummy before taModel receives
			// them as structs.
			if (cClass.getMembers().isEmpty())
			{
				cClass.addMember(new TAInteger("dummy"));
			}
		}
		taModel.setStructs(_classes);
		// Class methods are analyzed with no instance, so their plain calls resolve within their
		// own class.
		for (CClass cClass : _classes)
		{
			for (Function function : cClass.getMethods())
			{
				function.setConsumesTime(determineTimeConsumption(function, null));
			}
		}
		// Instances of one module share its Function objects, so once the first instance has
		// analyzed a method, later instances get the cached result.
		for (String key : _instances.keySet())
		{
			ModuleInstance instance = _instances.get(key);
			for (Function function : instance.getModule().getMethods())
			{
				function.setConsumesTime(determineTimeConsumption(function, instance));
			}
		}
		// Runs after every method's timing flag is fixed, so each instance builds from final
		// results.
		for (String key : _instances.keySet())
		{
			_instances.get(key).create("", new LinkedList<>(), taModel, this);
		}
	}
	
	/**
	 * Decides recursively whether a function can consume time. It does if it is already marked so,
	 * if any call it makes reaches such a function, or if any call target cannot be found.
	 */
	public boolean determineTimeConsumption (Function function, ModuleInstance instance)
	{
		if (function.getTimingAnalyzed())
		{
			return (function.getConsumesTime());
		}
		else
		{
			// Set before calls are followed so that recursion through a call cycle stops. A
			// function reached again while still being analyzed returns its current value, which
			// is false unless already marked.
			function.setTimingAnalyzed(true);
		}
		if (function.getConsumesTime())
		{
			return (true);
		}
		boolean consumesTime = false;
		for (String functionCall : function.getFunctionCalls())
		{
			boolean targetFound = false;
			// A call counts as resolved if any of the member, port, socket or queue checks below
			// finds it; all four are tried.
			if (functionCall.contains("#"))
			{
				// this is a member function call
				if (instance == null)
				{
					System.out.println("Warning: function " + function.getName() + " uses dereferenced function call " + functionCall + ". This is not supported for class methods.");
				}
				else
				{
					// Splits at the last '#'. Example: "a#b#send" gives target "a#b" and method
					// "send".
					int index = functionCall.lastIndexOf("#");
					String methodName = functionCall.substring(index + 1);
					String target = functionCall.substring(0, index);
					// A struct member matches by its exact name, and the method comes from that
					// member's type.
					for (TAVariable member : instance.getModule().getSimpleMembers())
					{
						if (member instanceof TAStruct)
						{
							if (member.getName().equals(target))
							{
								Function method = ((TAStruct) member).getType().getMethod(methodName);
								if (method != null)
								{
									targetFound = true;
									// Once consumesTime is true, the || skips the recursive call,
									// so later targets count as found but are not analyzed.
									consumesTime = consumesTime || determineTimeConsumption(method, instance);
								}
							}
						}
					}
					if (instance.getModule().getPorts().containsKey(target))
					{
						Module module = getModule(instance.getModule().getPorts().get(target));
						if (module == null)
						{
							// A port typed by an interface class reaches the module of the instance bound to it.
							module = getInstance(instance.getPortConnections().get(target)).getModule();
						}
						for (Function method : module.getMethods())
						{
							if (method.getName().equals(methodName))
							{
								targetFound = true;
								// Port targets are analyzed with the calling instance, not the
								// connected one.
								consumesTime = consumesTime || determineTimeConsumption(method, instance);
							}
						}
					}
					// A socket may be bound to several instances; each one's methods are checked
					// and analyzed with that connected instance.
					if (instance.getModule().getSockets().containsKey(target))
					{
						LinkedList<String> connections = instance.getSocketConnections().get(target);
						for (String connection : connections)
						{
							ModuleInstance connectedInstance = getInstance(connection);
							for (Function method : connectedInstance.getModule().getMethods())
							{
								if (method.getName().equals(methodName))
								{
									targetFound = true;
									consumesTime = consumesTime || determineTimeConsumption(method, connectedInstance);
								}
							}
						}
					}
					// On a queue, only notify resolves, and it stands for the queue's callback
					// function.
					if (instance.getModule().getPeqs().containsKey(target))
					{
						Peq peq = instance.getModule().getPeq(target);
						if (methodName.equals("notify"))
						{
							Function method = peq.getCallbackFunction();
							targetFound = true;
							consumesTime = consumesTime || determineTimeConsumption(method, instance);
						}
					}
				}
			}
			else
			{
				// no "#", so it is a normal function call: of the module, or for a class method
				// (analyzed without instance) of its class
				List<Function> methods = new LinkedList<Function>();
				if (instance != null)
				{
					methods = instance.getModule().getMethods();
				}
				else
				{
					// If the function belongs to no class, the list stays empty and the call is
					// reported as unresolved.
					for (CClass cClass : _classes)
					{
						if (cClass.getMethods().contains(function))
						{
							methods = cClass.getMethods();
						}
					}
				}
				for (Function method : methods)
				{
					if (method.getName().equals(functionCall))
					{
						targetFound = true;
						consumesTime = consumesTime || determineTimeConsumption(method, instance);
					}
				}
			}
			// One unresolved call marks the function as consuming time and ends the loop at once,
			// leaving later calls unexamined.
			if (!targetFound)
			{
				System.out.println("I couldn't find the target of function call " + functionCall + " in function " + function + (instance == null ? "" : " of module instance " + instance.getName()));
				function.setConsumesTime(true);
				return (true);
			}
		}
		function.setConsumesTime(consumesTime);
		return (consumesTime);
	}
	
	/**
	 * Sums per instance, so a module instantiated twice adds its thread count twice.
	 */
	public int countThreads()
	{
		int numberOfThreads = 0;
		Iterator<Map.Entry<String, ModuleInstance>> instances = _instances.entrySet().iterator();
		while (instances.hasNext())
		{
			Map.Entry<String, ModuleInstance> instance = instances.next();
			numberOfThreads += instance.getValue().getModule().countThreads();
		}
		
		return (numberOfThreads);
	}
	
	/**
	 * The line after a "# input" header becomes the test module, and every line after "# output"
	 * becomes a monitor module. Example: "# input", "tb", "# output", "m1", "m2" gives test module
	 * tb and monitors m1, m2. A null name does nothing.
	 */
	public void readTB (String testbenchFile)
	{
		if (testbenchFile != null)
		{
			try (BufferedReader br = new BufferedReader(new FileReader(testbenchFile)))
			{
				boolean nextLineInputSection = false;
				boolean nextLineOutputSection = false;
				while (br.ready())
				{
					String input = br.readLine();
					if (nextLineInputSection)
					{
						testModule = input;
						nextLineInputSection = false;
					}
					else if (nextLineOutputSection)
					{
						// The output section never ends once started, so every later line, header
						// lines included, is added.
						monitorModules.add(input);
						System.out.println("Monitor: " + input);
					}
					if (input.startsWith("# input"))
					{
						nextLineInputSection = true;
						continue;
					}
					else if (input.startsWith("# output"))
					{
						nextLineInputSection = false;
						nextLineOutputSection = true;
					}
				}
			}
			catch (FileNotFoundException e)
			{
				System.out.println("Can not find testbench configuration file " + testbenchFile + ". Skipping.");
			}
			catch (IOException e)
			{
				System.out.println("Can not find testbench configuration file " + testbenchFile + ". Skipping.");
			}
		}
	}
	
	public boolean isKnownType(String typeName)
	{
		return (knownTypes.contains(typeName));
	}
	
	/**
	 * Linear search by name; returns null when no typedef matches.
	 */
	public TATypedef getSimpleType(String typeName)
	{
		for (TATypedef type : simpleTypes)
		{
			if (type.getName().equals(typeName))
			{
				return (type);
			}
		}
		return (null);
	}
}
