/*
 * The constructor runs the data race analysis on the design and, in one pass over every member
 * function of every class, numbers the wait calls per function. The block counter and the wait
 * list are then read and advanced by the code that builds the model.
 */
package de.talletec.pes.sc2uppaal.tamodel;

import de.talletec.pes.syscir.analysis.data_race_analyzer.DataRaceAnalyzer;
import de.talletec.pes.syscir.engine.util.Pair;
import de.talletec.pes.syscir.sc_model.SCClass;
import de.talletec.pes.syscir.sc_model.SCFunction;
import de.talletec.pes.syscir.sc_model.SCSystem;
import de.talletec.pes.syscir.sc_model.expressions.Expression;
import de.talletec.pes.syscir.sc_model.expressions.FunctionCallExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the partial-order reduction while the model is built: the atomic blocks of the design,
 * the counter that numbers them, and for every wait call its offset among the wait calls of its
 * function.
 */
public class PartialOrderReduction {
	/**
	 * The atomic blocks of the design.
	 */
	public final DataRaceAnalyzer dra;
	/**
	 * Starts at 0; nothing here increments it, so callers store the next number through
	 * setAtomicBlockCounter.
	 */
	private int atomicBlockCounter = 0;
	private final List<Pair<Integer, Expression>> waitOffsetList = new ArrayList<Pair<Integer, Expression>>();

	public PartialOrderReduction(SCSystem sc) {
		dra = new DataRaceAnalyzer(sc);
		for (SCClass scclass : sc.getClasses()) {
			for (SCFunction function : scclass.getMemberFunctions()) {
				// The offset restarts at 0 for each function: two functions with one wait each
				// both get offset 0.
				int offset = 0;
				for (FunctionCallExpression call : function.getFunctionCalls()) {
					// A member function called wait has a class, so its calls are skipped and take
					// no offset.
					if (call.getFunction().getName().equals("wait") && call.getFunction().getSCClass() == null) {
						waitOffsetList.add(new Pair<Integer, Expression>(offset++, call));
					}
				}
			}
		}
	}

	/**
	 * @return The next free block number.
	 */
	public int getAtomicBlockCounter() {
		return atomicBlockCounter;
	}

	public void setAtomicBlockCounter(int atomicBlockCounter) {
		this.atomicBlockCounter = atomicBlockCounter;
	}

	/**
	 * @return (offset, wait call) for every wait call: the first wait of a function has offset 0.
	 */
	public List<Pair<Integer, Expression>> getWaitOffsetList() {
		return waitOffsetList;
	}
}
