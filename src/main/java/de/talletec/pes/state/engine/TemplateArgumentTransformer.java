/*
 * Records one template argument. Child nodes are handled first, and then the type found under
 * LAST_DECLARED_TYPE is appended to the shared LAST_DECLARED_TEMPLATE_ARGS list.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Handle template arguments, these will be used when a template type is declared.
 *
 */

public class TemplateArgumentTransformer extends AbstractTransformer {

	public TemplateArgumentTransformer() {};

	@SuppressWarnings("unchecked")
	public void transformNode(Node node, Map<String,Object> properties, TAModel uppaal, SCModel sc) {
		List<String> templateArgs = (List<String>) properties.get("LAST_DECLARED_TEMPLATE_ARGS");
		// The type is read only after the children have been handled.
		handleChildNodes(node, properties, uppaal, sc);
		templateArgs.add((String) properties.get("LAST_DECLARED_TYPE"));
	}

}
