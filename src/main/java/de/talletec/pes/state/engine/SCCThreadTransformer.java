package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.Map;

import org.w3c.dom.Node;

// Handles clock thread nodes, which are not supported
public class SCCThreadTransformer extends AbstractTransformer {

	//No documentation for this class is given here. Refer to AbstractTransformer
	@Override
	public void transformNode(Node node, Map<String, Object> data,
			TAModel model, SCModel instances) { 
		// The children of a clock thread node are not visited.
		reportError(node, "Clock threads are not supported."); // TODO What about clock method sensitivity?
	}
	
}
