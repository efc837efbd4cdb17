/*
 * Runs the optional model passes on a TAModel, then tidies the result so that every written
 * transition refers to written locations and every process line has an actual for each formal.
 */
package de.talletec.pes.state.optimization;

import de.talletec.pes.sc2uppaal.optimization.OmtOptimizer;
import de.talletec.pes.sc2uppaal.optimization.Optimizer;
import de.talletec.pes.sc2uppaal.tamodel.expressions.TACallUpdateExpression;
import de.talletec.pes.state.engine.Engine;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATemplateInstance;
import de.talletec.pes.state.model.TATransition;
import de.talletec.pes.state.model.TAVariable;
import de.talletec.pes.state.model.expression.Expression;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Final pass over a complete TAModel before it is printed.
 */
public class OptimizationEngine {

	/**
	 * Runs the Optimizer passes that are switched on (OmtOptimizer with
	 * Engine.USE_OMT_OPTIMIZER), then drops from every template the transitions from or to a
	 * location a pass removed and the calls kept for the passes (TACallUpdateExpression) that are
	 * still on a transition. Last, it binds every formal parameter that an instance of the system
	 * declaration leaves unbound to the dummy of its type. This adds the dummy globals to the
	 * model, so it must run before the model is printed.
	 * 
	 * @param ta The model.
	 */
	public static void run(TAModel ta) {
		// The passes run first because they may remove locations, and the clean-up below checks
		// against those locations.
		for (Optimizer pass : getPasses()) {
			pass.run(ta);
		}
		for (TATemplate template : ta.getTemplates().values()) {
			Iterator<TATransition> transitions = template.getTransitions().iterator();
			while (transitions.hasNext()) {
				TATransition t = transitions.next();
				// A transition whose start or end is no longer in the template's list would refer
				// to a location that is not written, so it is dropped.
				if (!template.getLocations().contains(t.getStart()) || !template.getLocations().contains(t.getEnd())) {
					// Removal goes through the iterator; removing from the list inside this loop
					// would throw ConcurrentModificationException.
					transitions.remove();
				} else {
					// Only kept transitions are scanned; their guard, sync and other updates stay.
					Iterator<Expression> updates = t.getUpdates().iterator();
					while (updates.hasNext()) {
						if (updates.next() instanceof TACallUpdateExpression) {
							updates.remove();
						}
					}
				}
			}
		}
		for (TATemplateInstance instance : ta.getSystemDeclaration().values()) {
			Map<String, String> connections = instance.getParamConnections();
			for (TAVariable formal : instance.getTemplate().getParameters()) {
				// getActual also checks own bindings, so a formal bound for one instance only is
				// left alone.
				if (instance.getActual(formal.getName()) == null) {
					// This writes into the possibly shared map, so every instance sharing it gets
					// the dummy; getDummyName may add that dummy global to ta.
					connections.put(formal.getName(), formal.getDummyName(ta));
				}
			}
		}
	}

	/**
	 * @return The passes that are switched on, in the order they run.
	 */
	private static List<Optimizer> getPasses() {
		List<Optimizer> passes = new LinkedList<Optimizer>();
		// With the flag off the list is empty, and run only does the clean-up and the binding.
		if (Engine.USE_OMT_OPTIMIZER) {
			passes.add(new OmtOptimizer());
		}
		return passes;
	}
}
