package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.CClass;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

/**
 * ID Expression transformer. Extracts the name of an identifier
 * and pushes it onto the operand stack.
 * 
 *
 */
public class IDExpressionTransformer extends AbstractTransformer{

	/* (non-Javadoc)
	 * @see de.talletec.pes.state.engine.AbstractTransformer#transformNode(org.w3c.dom.Node, java.util.Map, de.talletec.pes.state.model.TAModel, de.talletec.pes.state.model.SCModel)
	 */
	@Override
	public void transformNode(Node current, Map<String, Object> environment, TAModel ta, SCModel scModel) {
		Stack<String> stack = (Stack<String>) environment.get("OPERAND_STACK");
		// Names that are members of the current class are pushed with a "this." prefix, so a
		// member count is pushed as "this.count". When there is no current class, names are pushed
		// unchanged.
		String name =  getAttributeValue(current, "name");
		// prefix membervariable names of the current class with "this"
		if (environment.get("CURRENT_CLASS")!=null)
			if (((CClass)environment.get("CURRENT_CLASS")).getMember(name) != null)
				name = "this." + name;
		stack.push(name);
	}

}
