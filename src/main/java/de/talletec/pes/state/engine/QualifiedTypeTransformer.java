/*
 * Records the type named by a qualified type node in the shared data map under LAST_DECLARED_TYPE.
 * When the type carries a template argument list, it puts a fresh list under
 * LAST_DECLARED_TEMPLATE_ARGS and then hands that list node on for handling.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.LinkedList;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * 
 * Handles qualified type nodes. Stores the declared type and, if present,
 * handles its template argument list.
 * 
 */
public class QualifiedTypeTransformer extends AbstractTransformer {
	@Override
	public void transformNode(final Node node, final Map<String, Object> data, final TAModel model, final SCModel instances) {
		
		Node innerNode = findChildNode(node, "qualified_id");
		
		String id = getAttributeValue(innerNode, "name");
		
		if(instances.isKnownType(id)) {
			data.put("LAST_DECLARED_TYPE", id);
		}
		else {
			reportError(node, "Unknown type '" + id + "'.");
			// An unknown type still overwrites the entry with null, so a type from an earlier
			// declaration is not reused.
			data.put("LAST_DECLARED_TYPE", null);
		}

		innerNode = findChildNode(innerNode, "template_argument_list");

		if(innerNode != null) {
			// The empty list is stored before the node is handled, so handlers reached from it
			// find it in data.
			data.put("LAST_DECLARED_TEMPLATE_ARGS", new LinkedList<String>());
			handleNode(innerNode, data, model, instances);
		}
		else {
			// Reset so arguments of an earlier declaration do not linger in the shared map.
			data.put("LAST_DECLARED_TEMPLATE_ARGS", null);
		}
	}
}
