/*
 * Base of the syntax-tree transformers, which walk a DOM tree of XML elements. Each node is
 * dispatched to the transformer TransformerFactory picks for it. All transformers share state
 * through the env map and write into the TAModel and SCModel. The lookup helpers give direct
 * children by name or by element type. Errors go to stdout, so a transformation goes on after one.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class of all transformers. It offers the helpers to walk the syntax tree
 * and to report errors.
 */
public abstract class AbstractTransformer implements Transformer {

	/**
	 * Transforms every child of a node, text nodes included, in document order.
	 */
	protected void handleChildNodes(Node node, Map<String, Object> env,
			TAModel ta, SCModel sc) {
		NodeList children = node.getChildNodes();
		// Text and comment nodes are handed on too, so TransformerFactory is asked for a
		// transformer of every node type.
		for (int i = 0; i < children.getLength(); i++) {
			handleNode(children.item(i), env, ta, sc);
		}
	}

	/**
	 * Transforms a node with its registered transformer; a missing node is ignored.
	 */
	protected void handleNode(Node node, Map<String, Object> env,
			TAModel ta, SCModel sc) {
		if (node != null) {
			// Transformers usually call handleChildNodes again, so the tree is walked depth first,
			// with each node's children finished before its siblings.
			TransformerFactory.getTransformer(node).transformNode(node, env, ta, sc);
		}
	}

	/**
	 * @return the first direct child with that name, or null.
	 */
	protected Node findChildNode(Node parent, String name) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Only direct children are searched. Text nodes carry the DOM name "#text", so they
			// never match an element name.
			if (children.item(i).getNodeName().equals(name)) {
				return children.item(i);
			}
		}
		return null;
	}

	/**
	 * @return all direct children with that name, in document order.
	 */
	protected List<Node> findChildNodes(Node parent, String name) {
		List<Node> result = new ArrayList<Node>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeName().equals(name)) {
				result.add(children.item(i));
			}
		}
		return result;
	}

	/**
	 * @return all element children, in a modifiable list.
	 */
	protected List<Node> findRealChildNodes(Node parent) {
		List<Node> result = new ArrayList<Node>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Only elements count, so whitespace text between tags is skipped.
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				result.add(children.item(i));
			}
		}
		return result;
	}

	/**
	 * @return the first element child, or null.
	 */
	protected Node findFirstRealChild(Node parent) {
		// With null as the name, equals never matches a node name, so the first element child is
		// returned.
		return findFirstChildNot(parent, null);
	}

	/**
	 * @return the first element child whose name is not the given one, or null.
	 */
	protected Node findFirstChildNot(Node parent, String name) {
		for (Node child : findRealChildNodes(parent)) {
			if (!child.getNodeName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * @return the value of the attribute, or null if the node has no such attribute.
	 */
	protected String getAttributeValue(Node node, String attribute) {
		// getAttributes is null for non-element nodes, so callers must pass an element.
		Node attr = node.getAttributes().getNamedItem(attribute);
		return attr == null ? null : attr.getNodeValue();
	}

	/**
	 * Prints a diagnostic naming the node; the transformation goes on.
	 */
	protected void reportError(Node node, String message) {
		// Only elements have attributes, so the name is read only for them and other nodes print
		// without it.
		String name = node.getAttributes() == null ? null : getAttributeValue(node, "name");
		System.out.println("Error at <" + node.getNodeName()
				+ (name == null ? "" : " name=\"" + name + "\"") + ">: " + message);
	}
}
