package de.talletec.pes.state.optimization;

import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplateInstance;
import de.talletec.pes.state.model.TAVariable;

import java.util.Map;

/**
 * Final pass over a complete TAModel before it is printed.
 */
public class OptimizationEngine {

	/**
	 * Binds every formal parameter that an instance of the system declaration leaves unbound to
	 * the dummy of its type. This adds the dummy globals to the model, so it must run before the
	 * model is printed.
	 * 
	 * @param ta The model.
	 */
	public static void run(TAModel ta) {
		for (TATemplateInstance instance : ta.getSystemDeclaration().values()) {
			Map<String, String> connections = instance.getParamConnections();
			for (TAVariable formal : instance.getTemplate().getParameters()) {
				if (instance.getActual(formal.getName()) == null) {
					connections.put(formal.getName(), formal.getDummyName(ta));
				}
			}
		}
	}
}
