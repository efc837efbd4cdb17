/*
 * Builds the dotted text of a member access: it translates the object expression first and then
 * appends the member's name to the operand that expression pushed. For p.p1.data2, the inner
 * access pushes "p.p1" and the outer access replaces it with "p.p1.data2".
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

/**
 * Handles a member_access: the object expression, then the id_expression of the member,
 * e.g. p.p1.data2 as nested member_access elements. Pushes "object.member".
 */
public class MemberAccessTransformer extends AbstractTransformer {

	@SuppressWarnings("unchecked")
	@Override
	public void transformNode(Node node, Map<String, Object> env, TAModel ta, SCModel sc) {
		List<Node> children = findRealChildNodes(node);
		handleNode(children.get(0), env, ta, sc);
		Stack<String> operands = (Stack<String>) env.get("OPERAND_STACK");
		String member = getAttributeValue(children.get(children.size() - 1), "name");
		operands.push(operands.pop() + "." + member);
	}
}
