// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.analysis.data_race_analyzer;

import de.talletec.pes.syscir.sc_model.SCProcess;
import de.talletec.pes.syscir.sc_model.expressions.Expression;
import de.talletec.pes.syscir.sc_model.variables.SCClassInstance;

/**
 * A part of a process that runs without interruption: from the start of the process, or from a
 * wait call, to the next wait.
 */
public class AtomicBlock {
	private final Expression expression;
	private final SCProcess process;
	private final SCClassInstance topLevelClassInstance;
	private final SCClassInstance waitLevelClassInstance;
	private boolean processNoInit = false;
	private int atomicBlockNumber = -1;

	/**
	 * @param expression The wait call the block starts after, null for the start of the process.
	 * @param topLevelClassInstance The instance the process belongs to.
	 * @param waitLevelClassInstance The instance whose function holds the wait call.
	 */
	public AtomicBlock(Expression expression, SCProcess process, SCClassInstance topLevelClassInstance,
			SCClassInstance waitLevelClassInstance) {
		this.expression = expression;
		this.process = process;
		this.topLevelClassInstance = topLevelClassInstance;
		this.waitLevelClassInstance = waitLevelClassInstance;
	}

	public Expression getExpression() {
		return expression;
	}

	public SCProcess getProcess() {
		return process;
	}

	public SCClassInstance getTopLevelClassInstance() {
		return topLevelClassInstance;
	}

	public SCClassInstance getWaitLevelClassInstance() {
		return waitLevelClassInstance;
	}

	/**
	 * Marks the start block of a process that does not run at initialization.
	 */
	public void setProcessNoInit(boolean processNoInit) {
		this.processNoInit = processNoInit;
	}

	public void setAtomicBlockNumber(int atomicBlockNumber) {
		this.atomicBlockNumber = atomicBlockNumber;
	}
}
