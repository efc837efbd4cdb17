/*
 * Wraps a channel instance in a ClassInstanceTransformer and builds its subtree, exactly as for an
 * ordinary class instance.
 */
package de.talletec.pes.sc2uppaal.engine;

import de.talletec.pes.syscir.sc_model.variables.SCKnownType;

/**
 * Transforms the instances of channel types (sc_signal, sc_fifo, sc_clock, primitive channel
 * classes): the model gives each its class, so each becomes a ClassInstanceTransformer below its
 * owner.
 */
public class SCKnownTypeTransformer {

	/**
	 * Creates the transformer of the instance, and those of its members, as a child of owner.
	 * 
	 * @param prefix The hierarchy prefix of the instance.
	 */
	public void transformKnownType(SCKnownType knownType, String prefix, Transformer main, HierarchicalTransformer owner) {
		new ClassInstanceTransformer(knownType, prefix, main, owner).createChildClassInstanceTransformers();
	}
}
