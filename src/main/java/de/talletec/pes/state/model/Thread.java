/*
 * Records what a module registers for one process: its kind, function name, start-up flag and
 * sensitivity entries. Only the kind is given at construction. The function stays null until
 * setFunction is called, initialize stays true until setInitialize changes it, and entries are
 * added one at a time.
 */
package de.talletec.pes.state.model;

import java.util.LinkedList;
import java.util.List;

/**
 * One process registration of a module (SC_THREAD, SC_METHOD or SC_CTHREAD): the process
 * function, its static sensitivity and whether it runs at start-up. Inside this package the
 * name shadows java.lang.Thread.
 */
public class Thread {

	/**
	 * The kind of process.
	 */
	public enum ThreadType {
		METHOD, THREAD, CTHREAD
	}

	private ThreadType type;
	private String function;
	/**
	 * False after dont_initialize().
	 */
	private boolean initialize = true;
	/**
	 * Ports, member instances, events or "port&event" entries in declaration order.
	 */
	private List<String> sensitivityList = new LinkedList<String>();

	public Thread(ThreadType type) {
		this.type = type;
	}

	public ThreadType getType() {
		return type;
	}

	/**
	 * @param function The name of the process function.
	 */
	public void setFunction(String function) {
		this.function = function;
	}

	public String getFunction() {
		return function;
	}

	/**
	 * @return Whether the process runs once at start-up (true unless dont_initialize() was called).
	 */
	public boolean initializes() {
		return initialize;
	}

	public void setInitialize(boolean initialize) {
		this.initialize = initialize;
	}

	public void addSensitivityEntry(String entry) {
		// Entries are appended as given, with no duplicate check, so the list keeps declaration
		// order and any repeats.
		sensitivityList.add(entry);
	}

	public List<String> getSensitivityList() {
		return sensitivityList;
	}
}
