/*
 * Transforms a block's children in order and stops early once a child sets the STOP_SIBLINGS_EVAL
 * flag, as break and continue do.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BlockTransformer extends AbstractTransformer {

	@Override
	public void transformNode(Node node, Map<String, Object> globals,
			TAModel automaton, SCModel scmodel) {
		NodeList children = node.getChildNodes();
		// The flag is cleared first so that a value left over from elsewhere cannot cut off the
		// first statement.
		globals.put("STOP_SIBLINGS_EVAL", new Boolean(false));
		for (int i = 0; i < children.getLength(); i++) {
			Node c = children.item(i);
			AbstractTransformer transformer = TransformerFactory
					.getTransformer(c);
			transformer.transformNode(c, globals, automaton, scmodel);
			if (((Boolean)globals.get("STOP_SIBLINGS_EVAL")).equals(new Boolean(true))) {
				// The flag is reset before leaving, so the stop ends only this block's loop over
				// its children.
				globals.put("STOP_SIBLINGS_EVAL", new Boolean(false));
				break;
			}
		}
	}

}
