package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAChannel;
import de.talletec.pes.state.model.TALocation;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATransition;
import de.talletec.pes.state.model.expression.SendReceiveExpression;

import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 
 * Represents the systemC request_update function.
 * 
 *
 */
public class RequestUpdateFunction extends AbstractFunction {

	/**
	 * Signature of this function:
	 * <code>request_update()</code>
	 * Note, that this method does not need any parameters.
	 */
	@Override
	public void createFunctionCall(String functionName, Stack<String> subExprResults,
			List<String> strings, Map<String, Object> data, TAModel model, SCModel instances) {
		
		// Mark the module as prim channel and add the requestupdate channel once.
		Module currentModule = (Module)data.get("CURRENT_MODULE");
		
		// The isPrimChannel flag ensures the requestupdate channel member is added only on the
		// first request_update call in a module.
		if(!currentModule.isPrimChannel()) {
			currentModule.setPrimChannel(true);
			currentModule.addSimpleMember(new TAChannel("requestupdate", true));
		}

		// Requests an update for this prim channel
		TATemplate currentTemplate = (TATemplate)data.get("CURRENT_METHOD_TEMPLATE");
		TALocation startLocation = (TALocation)data.get("CURRENT_METHOD_LOCATION");
	
		// Create locations and transitions
		TALocation endLocation = currentTemplate.createUrgentLocation();
		
		// The call becomes a single send on requestupdate into a new urgent location, which then
		// becomes the current location.
		TATransition transition = new TATransition(startLocation, endLocation,
				new SendReceiveExpression("requestupdate", true));
		
		currentTemplate.addTransition(transition);
		
		data.put("CURRENT_METHOD_LOCATION", endLocation);
		return;
		
	}


}
