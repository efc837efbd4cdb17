/*
 * Translates continue into a jump from the current location to BEFORE_METHOD_LOCATION, where the
 * enclosing loop's condition is checked. That location becomes current, and the stop flag is
 * raised so the enclosing block ends there.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TALocation;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATransition;

import java.util.Map;

import org.w3c.dom.Node;

public class ContinueStatementTransformer extends AbstractTransformer {

	@Override
	public void transformNode(Node node, Map<String, Object> globals,
			TAModel automaton, SCModel model) {
		TATemplate template = (TATemplate)globals.get("CURRENT_METHOD_TEMPLATE");
		TALocation beforeLoc = (TALocation)globals.get("BEFORE_METHOD_LOCATION");
		TALocation curLoc = (TALocation)globals.get("CURRENT_METHOD_LOCATION");
		
		template.addTransition(new TATransition(curLoc, beforeLoc));
		globals.put("CURRENT_METHOD_LOCATION", beforeLoc);
		
		//stop evaluation
		globals.put("STOP_SIBLINGS_EVAL", new Boolean(true));

	}

}
