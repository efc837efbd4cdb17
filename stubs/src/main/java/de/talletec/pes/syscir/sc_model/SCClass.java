// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model;

import de.talletec.pes.syscir.sc_model.variables.SCEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A class of the design: an sc_module, a channel or a plain class, with its members, ports,
 * events, member functions (the constructor among them) and processes.
 */
public class SCClass {
	private final String name;
	private final boolean module;
	private final boolean primitiveChannel;
	private final List<SCVariable> members = new ArrayList<SCVariable>();
	private final List<SCPort> ports = new ArrayList<SCPort>();
	private final List<SCEvent> events = new ArrayList<SCEvent>();
	private final List<SCFunction> memberFunctions = new ArrayList<SCFunction>();
	private final List<SCProcess> processes = new ArrayList<SCProcess>();
	private final List<SCClass> inheritFrom = new ArrayList<SCClass>();
	private SCFunction constructor = null;

	/**
	 * @param module true for an sc_module.
	 * @param primitiveChannel true for a primitive channel (derived from sc_prim_channel).
	 */
	public SCClass(String name, boolean module, boolean primitiveChannel) {
		this.name = name;
		this.module = module;
		this.primitiveChannel = primitiveChannel;
	}

	public String getName() {
		return name;
	}

	public boolean isSCModule() {
		return module;
	}

	public boolean isChannel() {
		return primitiveChannel;
	}

	public boolean isPrimitiveChannel() {
		return primitiveChannel;
	}

	/**
	 * @return The data members and the member instances; ports and events are kept apart.
	 */
	public List<SCVariable> getMembers() {
		return members;
	}

	public void addMember(SCVariable member) {
		members.add(member);
	}

	public List<SCPort> getPorts() {
		return ports;
	}

	/**
	 * Adds a port or socket; add them before the instances of the class are created.
	 */
	public void addPort(SCPort port) {
		ports.add(port);
	}

	public List<SCEvent> getEvents() {
		return events;
	}

	public void addEvent(SCEvent event) {
		events.add(event);
	}

	public SCEvent getEventByName(String eventName) {
		for (SCEvent e : events) {
			if (e.getName().equals(eventName)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * @return The member functions, the constructor among them.
	 */
	public List<SCFunction> getMemberFunctions() {
		return memberFunctions;
	}

	/**
	 * Adds a member function and makes this class its class.
	 */
	public void addMemberFunction(SCFunction function) {
		memberFunctions.add(function);
		function.setSCClass(this);
	}

	public SCFunction getMemberFunctionByName(String functionName) {
		for (SCFunction f : memberFunctions) {
			if (f.getName().equals(functionName)) {
				return f;
			}
		}
		return null;
	}

	public SCFunction getConstructor() {
		return constructor;
	}

	/**
	 * Sets the constructor and adds it to the member functions.
	 */
	public void setConstructor(SCFunction constructor) {
		this.constructor = constructor;
		addMemberFunction(constructor);
	}

	/**
	 * @return The processes in registration order.
	 */
	public List<SCProcess> getProcesses() {
		return processes;
	}

	public void addProcess(SCProcess process) {
		processes.add(process);
	}

	/**
	 * @return The base classes of the design; the list may be edited.
	 */
	public List<SCClass> getInheritFrom() {
		return inheritFrom;
	}
}
