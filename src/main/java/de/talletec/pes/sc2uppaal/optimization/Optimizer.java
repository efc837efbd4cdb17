/*
 * Interface for passes that rewrite a timed-automata model in place.
 */
package de.talletec.pes.sc2uppaal.optimization;

import de.talletec.pes.state.model.TAModel;

public interface Optimizer {
	void run(TAModel ta);
}
