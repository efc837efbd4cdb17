// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.analysis.data_race_analyzer;

import de.talletec.pes.syscir.sc_model.SCConnectionInterface;
import de.talletec.pes.syscir.sc_model.SCFunction;
import de.talletec.pes.syscir.sc_model.SCPortInstance;
import de.talletec.pes.syscir.sc_model.SCProcess;
import de.talletec.pes.syscir.sc_model.SCSystem;
import de.talletec.pes.syscir.sc_model.SCVariable;
import de.talletec.pes.syscir.sc_model.expressions.AccessExpression;
import de.talletec.pes.syscir.sc_model.expressions.Expression;
import de.talletec.pes.syscir.sc_model.expressions.FunctionCallExpression;
import de.talletec.pes.syscir.sc_model.expressions.SCVariableExpression;
import de.talletec.pes.syscir.sc_model.variables.SCClassInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the atomic blocks of a design, the units a partial-order reduction interleaves: for every
 * process of every instance (top-level instances and their member modules and channels) one block
 * for its start and one per wait call that the process reaches, through member calls, calls on
 * member instances and calls through ports.
 */
public class DataRaceAnalyzer {
	private final List<AtomicBlock> atomicBlocks = new ArrayList<AtomicBlock>();

	public DataRaceAnalyzer(SCSystem sc) {
		for (SCClassInstance instance : sc.getInstances()) {
			analyze(instance);
		}
	}

	/**
	 * @return The blocks, per process its start block first, then its wait blocks in call order.
	 */
	public List<AtomicBlock> getAtomicBlocks() {
		return atomicBlocks;
	}

	private void analyze(SCClassInstance instance) {
		for (SCProcess process : instance.getSCClass().getProcesses()) {
			atomicBlocks.add(new AtomicBlock(null, process, instance, null));
			addWaits(process, instance, process.getFunction(), instance, new HashSet<List<Object>>());
		}
		for (SCVariable member : instance.getSCClass().getMembers()) {
			if (member instanceof SCClassInstance && (member.isSCModule() || member.isChannel())) {
				analyze((SCClassInstance) member);
			}
		}
	}

	private void addWaits(SCProcess process, SCClassInstance owner, SCFunction function, SCClassInstance on,
			Set<List<Object>> visited) {
		if (!visited.add(Arrays.<Object>asList(on, function))) {
			return;
		}
		for (FunctionCallExpression call : function.getFunctionCalls()) {
			SCFunction callee = call.getFunction();
			if (callee.getSCClass() == null) {
				if (callee.getName().equals("wait")) {
					atomicBlocks.add(new AtomicBlock(call, process, owner, on));
				}
				continue;
			}
			SCClassInstance target = on;
			Expression parent = call.getParent();
			if (parent instanceof AccessExpression && ((AccessExpression) parent).getRight() == call) {
				target = callTarget(((AccessExpression) parent).getLeft(), on);
			}
			if (target != null) {
				addWaits(process, owner, callee, target, visited);
			}
		}
	}

	/**
	 * @return The instance a call "left.f()" or "left-&gt;f()" runs on: a member instance, or the
	 *         first instance bound to a port; null if unknown.
	 */
	private static SCClassInstance callTarget(Expression left, SCClassInstance on) {
		if (left instanceof SCVariableExpression && ((SCVariableExpression) left).getVar() instanceof SCClassInstance) {
			return (SCClassInstance) ((SCVariableExpression) left).getVar();
		}
		SCConnectionInterface port = on.getPortSocketInstanceByName(left.toStringNoSem());
		if (port instanceof SCPortInstance && !((SCPortInstance) port).getModuleInstances().isEmpty()) {
			return ((SCPortInstance) port).getModuleInstances().get(0);
		}
		return null;
	}
}
