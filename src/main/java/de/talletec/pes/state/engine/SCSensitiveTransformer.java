/*
 * Records a sensitivity list: each direct child named qualified_id adds its name to the thread in
 * LAST_DECLARED_THREAD. A thread must therefore have been declared first; other children and
 * nested nodes are skipped.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.Thread;

import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SCSensitiveTransformer extends AbstractTransformer {
	@Override
	public void transformNode(Node curnode, Map<String, Object> context,
			TAModel model, SCModel scModel) {
		
		
		Thread lastthread = (Thread) context.get("LAST_DECLARED_THREAD");
		NodeList childlist = curnode.getChildNodes();
		
		for(int i=0; i<childlist.getLength(); i++)
		{
			Node child = childlist.item(i);
			if(child.getNodeName().equals("qualified_id")) // collect all qualified ids
			{
				
				String name = getAttributeValue(child, "name");
				lastthread.addSensitivityEntry(name);
			}
			
		}
		
	}
}
