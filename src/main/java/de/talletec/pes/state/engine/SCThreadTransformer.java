/*
 * Handles a thread registration. It creates a THREAD-type Thread named after the node's name
 * attribute and adds it to CURRENT_MODULE. It also stores the thread as LAST_DECLARED_THREAD so a
 * following sensitivity list can attach entries to it.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.Thread;

import java.util.Map;

import org.w3c.dom.Node;

public class SCThreadTransformer extends AbstractTransformer
{
	@Override
	public
	void transformNode(Node curnode, Map<String, Object> context,
			TAModel model, SCModel scmodel)
	{
		Module curModule = (Module) context.get("CURRENT_MODULE");
		Thread thread = new Thread(Thread.ThreadType.THREAD);
		thread.setFunction(getAttributeValue(curnode,"name"));
		curModule.addThread(thread);
		context.put("LAST_DECLARED_THREAD",thread);
	}

}
