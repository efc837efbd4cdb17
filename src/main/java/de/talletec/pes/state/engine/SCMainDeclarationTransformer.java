/*
 * Marks the shared data as being inside sc_main, then transforms the body block of the
 * declaration.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * 
 * This represents the sc_main method.
 * 
 *
 */
public class SCMainDeclarationTransformer extends AbstractTransformer {
	@Override
	public void transformNode(Node node, Map<String, Object> data, TAModel model, SCModel instances) {
		// Set before the block is handled, so transformers reached from it see MAIN.
		data.put("CURRENT_LOCATION", LocationType.MAIN);
		
		Node blocknode = findChildNode(node, "block");
		
		handleNode(blocknode, data, model, instances);
	}
}
