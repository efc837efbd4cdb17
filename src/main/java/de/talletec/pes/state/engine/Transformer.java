package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Interface of a transformer processing a node. 
 *
 */

public interface Transformer {

	/**
	 * Transform a node into an UPPAAL TGV PSG specification. 
	 * @param node The current node to process
	 * @param properties Map of properties to handle context information
	 * @param taModel Model for UPPAAL products
	 * @param sc Inheritance information of SystemC
	 */
	public void transformNode(Node node, Map<String,Object> properties, TAModel taModel, SCModel sc);

}
