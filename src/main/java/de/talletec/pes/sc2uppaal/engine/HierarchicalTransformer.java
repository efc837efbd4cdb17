/*
 * Links transformers into a tree: each constructor registers the new node in its parent's child
 * list, and each node carries the name prefix of everything below it. The tree is walked from the
 * root's children to create instances, and looked up by instance to find the transformer of a
 * member.
 */
package de.talletec.pes.sc2uppaal.engine;

import de.talletec.pes.syscir.sc_model.variables.SCClassInstance;

import java.util.LinkedList;
import java.util.List;

/**
 * A node of the transformer hierarchy: the root holds the transformers of the top-level
 * instances, and every ClassInstanceTransformer those of its member and local instances.
 */
public abstract class HierarchicalTransformer {
	private final HierarchicalTransformer outer;
	private final List<HierarchicalTransformer> children = new LinkedList<HierarchicalTransformer>();

	/**
	 * The prefix of every name created below this node: "" at top level, "top$" below the
	 * instance top.
	 */
	protected String hPrefix;

	/**
	 * Registers the new transformer as a child of outer.
	 * 
	 * @param outer The parent, null for the root.
	 * @param prefix The hierarchy prefix.
	 */
	public HierarchicalTransformer(HierarchicalTransformer outer, String prefix) {
		this.outer = outer;
		this.hPrefix = prefix;
		if (outer != null) {
			// Registering in the constructor makes the child list follow creation order. A root,
			// with null outer, is registered nowhere.
			outer.children.add(this);
		}
	}

	public HierarchicalTransformer getParentTransformer() {
		return outer;
	}

	public String getHierarchyPrefix() {
		return hPrefix;
	}

	/**
	 * @return The child transformers in creation order.
	 */
	public List<HierarchicalTransformer> getChildren() {
		return children;
	}

	/**
	 * @return The child transformer of the instance (compared by identity), or null.
	 */
	public ClassInstanceTransformer getChildClassInstanceTransformerByInstance(SCClassInstance instance) {
		for (HierarchicalTransformer child : children) {
			if (child instanceof ClassInstanceTransformer
					&& ((ClassInstanceTransformer) child).getClassInstance() == instance) {
				return (ClassInstanceTransformer) child;
			}
		}
		return null;
	}
}
