/*
 * Registers a method-type thread on the current module for the function named by the node's name
 * attribute, and keeps it under LAST_DECLARED_THREAD.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.Thread;
import de.talletec.pes.state.model.Thread.ThreadType;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Handles the transformation of Method threads.
 * 
 */
public class SCMethodTransformer extends AbstractTransformer {

	@Override
	public void transformNode(Node node, Map<String, Object> data, TAModel model, SCModel instances) {
		// CURRENT_MODULE must already be set in data, since addThread is called on it.
		Module currentModule = (Module)data.get("CURRENT_MODULE");	
		Thread newThread = new Thread(ThreadType.METHOD);
		newThread.setFunction(getAttributeValue(node, "name"));
		currentModule.addThread(newThread);
		// Kept in the shared map so later handlers can reach the thread just declared.
		data.put("LAST_DECLARED_THREAD", newThread);
	}

}
