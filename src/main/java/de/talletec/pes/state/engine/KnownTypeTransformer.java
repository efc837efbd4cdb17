package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Transformer of a type the engine knows by name (sc_fifo, sc_signal, ...).
 */
public interface KnownTypeTransformer {

	/**
	 * Makes the type known to the SystemC model; called every time the type is met.
	 */
	public void createType(SCModel sc, TAModel ta);

	/**
	 * A declaration of this type in sc_main.
	 */
	public void createInstance(String instanceName, LinkedList<String> arguments,
			List<String> templateArguments, Map<String, Object> env, TAModel ta, SCModel sc);

	/**
	 * A declaration of this type in a module body.
	 */
	public void createMember(String memberName, LinkedList<String> arguments,
			List<String> templateArguments, Map<String, Object> env, TAModel ta, SCModel sc);

	/**
	 * A declaration of this type in a method body.
	 */
	public void createMethodInstance(String name, LinkedList<String> arguments,
			List<String> templateArguments, Map<String, Object> env, TAModel ta, SCModel sc);
}
