/*
 * Drives the whole conversion in a fixed order: it prepares the predefined templates, builds
 * memory types, function templates and sensitivity templates, and builds the transformer tree of
 * all instances. It then creates the instances' globals and instances, then the payload event
 * queues, and finally the address-pointer globals. Each step relies on the output of the steps
 * before it.
 */
package de.talletec.pes.sc2uppaal.engine;

import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.TAInteger;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TAVariable;
import de.talletec.pes.syscir.sc_model.SCClass;
import de.talletec.pes.syscir.sc_model.SCSystem;
import de.talletec.pes.syscir.sc_model.variables.SCClassInstance;
import de.talletec.pes.syscir.sc_model.variables.SCEvent;
import de.talletec.pes.syscir.sc_model.variables.SCKnownType;

import java.util.LinkedList;
import java.util.List;

/**
 * The main transformer of the SystemC-model path: it keeps every ClassInstanceTransformer, hands
 * out the known-type transformer and turns a whole SCSystem into templates, globals and
 * instances.
 */
public class Transformer {
	private final List<ClassInstanceTransformer> classInstTrans = new LinkedList<ClassInstanceTransformer>();
	private final SCKnownTypeTransformer knownTypeTransformer = new SCKnownTypeTransformer();
	/**
	 * The parent of the transformers of the top-level instances.
	 */
	private final HierarchicalTransformer root = new HierarchicalTransformer(null, "") {
	};

	public void addClassInstTrans(ClassInstanceTransformer transformer) {
		classInstTrans.add(transformer);
	}

	public SCKnownTypeTransformer getKnownTypeTransformer() {
		return knownTypeTransformer;
	}

	/**
	 * Adds to a model that holds the predefined parts: the function templates, the sensitivity
	 * template "Class$thread&lt;i&gt;$sensitiveTemp" of every process, and, through the tree of
	 * ClassInstanceTransformers, the globals and instances of every instance, then those of the
	 * payload event queues. With partial-order reduction the starters get the parameter "cln",
	 * with update-request determinism the update starter "requestupdatenumber". With the memory
	 * model (Engine.ALWAYS_USE_MEM_MODEL) the memory types come first and the globals of the
	 * templates' local address pointers last.
	 * 
	 * @return The number of processes of all instances.
	 */
	public int transform(SCSystem sc, TAModel ta) {
		// this path builds names with '$' where the predefined templates use '#' ("update#ctrl"),
		// which the written file turns into '$'
		for (TATemplate predefined : ta.getTemplates().values()) {
			// For example, a predefined parameter "update#ctrl" becomes "update$ctrl", so it
			// matches the names this path binds.
			for (TAVariable param : predefined.getParameters()) {
				param.setName(param.getName().replace('#', '$'));
			}
		}
		// With partial-order reduction, each starter template takes the block number of its
		// process as the constant cln.
		if (ta.isPorActive()) {
			for (String starter : new String[] { "ThreadStarterTemplate", "ThreadStarterNoInitTemplate",
					"MethodStarterTemplate", "MethodStarterNoInitTemplate" }) {
				ta.getTemplate(starter).addParameter(constant("cln"));
			}
		}
		if (ta.isUpdateRequestDeterminism()) {
			ta.getTemplate("UpdateStarterTemplate").addParameter(constant("requestupdatenumber"));
		}
		// Must come before the function templates: its switch decides how VariableConverter turns
		// locals into variables or address pointers.
		MemoryTypeTransformer.createMemoryTypes(sc, ta);
		// Function templates must exist before instances are created, since instances bind the
		// parameters of these templates.
		FunctionTransformer.createTemplates(sc, ta);
		for (SCClass scclass : sc.getClasses()) {
			for (int i = 0; i < scclass.getProcesses().size(); i++) {
				List<String> sensitivity = new LinkedList<String>();
				for (SCEvent entry : scclass.getProcesses().get(i).getSensitivity()) {
					sensitivity.add(entry.getName());
				}
				// For example, process 0 of class Cpu gets the template
				// "Cpu$thread0$sensitiveTemp".
				ta.addTemplate(Module.createSensitivityTemplate(scclass.getName() + "$thread" + i + "$sensitiveTemp",
						sensitivity));
			}
		}

		for (SCClassInstance instance : sc.getInstances()) {
			if (instance instanceof SCKnownType) {
				// Top-level instances are hung below root with an empty prefix. Each builds its
				// own subtree of member and local instances.
				knownTypeTransformer.transformKnownType((SCKnownType) instance, "", this, root);
			} else {
				new ClassInstanceTransformer(instance, "", this, root).createChildClassInstanceTransformers();
			}
		}
		// The whole tree exists before any instance is created, so a top-level instance can find
		// the transformers of its members.
		for (HierarchicalTransformer top : root.getChildren()) {
			((ClassInstanceTransformer) top).createClassInstance(sc, ta);
		}
		// Runs after all instances, so every queue requested while they were created is included.
		PeqTransformer.createPeqs(ta);
		// Runs after the template instances exist and, per its rule, before unbound parameters get
		// dummies.
		MemoryTypeTransformer.createLocalAddressPointers(ta);

		int processes = 0;
		// Counts the processes of every transformer registered through addClassInstTrans.
		for (ClassInstanceTransformer t : classInstTrans) {
			processes += t.getClassInstance().getSCClass().getProcesses().size();
		}
		return processes;
	}

	private static TAInteger constant(String name) {
		TAInteger c = new TAInteger(name);
		c.setConstant(true);
		return c;
	}
}
