/*
 * Serves as the fallback transformer: transformNode does nothing and does not descend, so a node
 * mapped here adds nothing to the model.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Transformer of nodes that have no effect: unknown element names, text and comments.
 * Their children are not visited.
 */
public class NoEffectTransformer extends AbstractTransformer {

	@Override
	public void transformNode(Node node, Map<String, Object> properties,
			TAModel taModel, SCModel sc) {
	}

}
