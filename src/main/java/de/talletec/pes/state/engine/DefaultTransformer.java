/*
 * Fallback for nodes without specific handling: it adds nothing itself and just transforms each
 * child, so nested constructs are still processed.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.Map;

import org.w3c.dom.Node;

public class DefaultTransformer extends AbstractTransformer {

	@Override
	public void transformNode(Node node, Map<String, Object> globals,
			TAModel automaton, SCModel model) {
		handleChildNodes(node, globals, automaton, model);
	}

}
