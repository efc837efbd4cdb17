/*
 * Handles base specifier nodes by doing nothing: neither the node nor its children are
 * transformed, so base-specifier subtrees add nothing to the model.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.Map;

import org.w3c.dom.Node;

public class BaseSpecifierTransformer extends AbstractTransformer {

	@Override
	public void transformNode(Node node, Map<String, Object> globals,
			TAModel automaton, SCModel model) {

	}

}
