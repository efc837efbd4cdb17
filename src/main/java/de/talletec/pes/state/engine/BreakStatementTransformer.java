/*
 * Translates break into a jump from the current location to AFTER_METHOD_LOCATION, which an
 * enclosing loop sets to its exit. That location becomes current, and the stop flag is raised so
 * the enclosing block skips its remaining statements.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TALocation;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATransition;

import java.util.Map;

import org.w3c.dom.Node;

public class BreakStatementTransformer extends AbstractTransformer {

	@Override
	public void transformNode(Node node, Map<String, Object> globals,
			TAModel automaton, SCModel model) {
		TATemplate template = (TATemplate)globals.get("CURRENT_METHOD_TEMPLATE");
		TALocation curLoc = (TALocation)globals.get("CURRENT_METHOD_LOCATION");
		TALocation afterLoc = (TALocation)globals.get("AFTER_METHOD_LOCATION");
		
		template.addTransition(new TATransition(curLoc, afterLoc));
		globals.put("CURRENT_METHOD_LOCATION", afterLoc);
		
		//stop evaluation
		globals.put("STOP_SIBLINGS_EVAL", new Boolean(true));
	}

}
