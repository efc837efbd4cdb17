/*
 * Picks the functions of a timed-automata model that consume no time, have no event notifications
 * and call only other such functions. It adds them to the model as functions, with callees before
 * callers, then rewrites the templates so these calls no longer need a channel handshake. run
 * gathers each template's function, filters them with getOptimizableFunctions, converts and orders
 * them, and passes them to replaceCalls or replaceTemplates. Both rewrites find a function's
 * template under the name "class$function" and treat its control parameter as the call channel.
 */
package de.talletec.pes.sc2uppaal.optimization;

import de.talletec.pes.state.engine.Engine;
import de.talletec.pes.state.model.TAFunction;
import de.talletec.pes.state.model.TALocation;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATransition;
import de.talletec.pes.state.model.TAVariable;
import de.talletec.pes.sc2uppaal.tamodel.expressions.TAFunctionCallExpression;
import de.talletec.pes.sc2uppaal.tamodel.expressions.TARecvExpression;
import de.talletec.pes.sc2uppaal.tamodel.expressions.TASendExpression;
import de.talletec.pes.sc2uppaal.tamodel.expressions.TASendRecvExpression;
import de.talletec.pes.syscir.sc_model.SCFunction;
import de.talletec.pes.syscir.sc_model.SCParameter;
import de.talletec.pes.syscir.sc_model.expressions.BinaryExpression;
import de.talletec.pes.syscir.sc_model.expressions.Expression;
import de.talletec.pes.syscir.sc_model.expressions.FunctionCallExpression;
import de.talletec.pes.syscir.sc_model.expressions.SCVariableExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OmtOptimizer implements Optimizer {
	private static Logger logger = LogManager.getLogger(OmtOptimizer.class.getName());
	private static enum Modes {
		TEMPLATEREPLACE,
		CALLREPLACE
	}
	/**
	 * The mode is a constant, so the switch in run always takes the call-replacement branch.
	 */
	private static final Modes mode = Modes.CALLREPLACE;

	/**
	 * Reduces each function's template to a single cycle. Receiving on the control channel moves
	 * from the initial location to an urgent one. Sending back returns to the initial location and
	 * runs the whole function as the update.
	 */
	private void replaceTemplates(TAModel ta, List<SCFunction> optimizableFunctions) {
		for (SCFunction scf : optimizableFunctions) {
			TATemplate t = ta.getTemplate(scf.getSCClass().getName() + "$" + scf.getName());
			TALocation initLoc = t.getInitLocation();
			// Clearing the locations and then restoring the initial one keeps only that location;
			// its old transitions are not removed here.
			t.setLocations(new LinkedList<TALocation>());
			t.setInitLocation(initLoc);
			TALocation calcLoc = t.createUrgentLocation();
			TATransition callTrans = new TATransition(initLoc, calcLoc,
					new TARecvExpression(null, t.getCtrlParameter().getName()));
			TATransition returnTrans = new TATransition(calcLoc, initLoc,
					new TASendExpression(null, t.getCtrlParameter().getName()));
			LinkedList<Expression> paramExpressions = new LinkedList<>();
			for (SCParameter param : scf.getParameters()) {
				// The rename is made on the parameter's variable object itself, so parameter x of
				// function f becomes f$param$x wherever that variable is used.
				param.getVar().setName(scf.getName() + "$" + "param" + "$" + param.getVar().getName());
				paramExpressions.add(new SCVariableExpression(null, param.getVar()));
			}
			FunctionCallExpression fce = new FunctionCallExpression(null, scf, paramExpressions );
			if ("void".equals(scf.getReturnType())) {
				returnTrans.addUpdateExpression(fce);
			} else {
				// For a non-void function, the update assigns the call's result to an
				// argument-less call expression of the same function.
				TAFunctionCallExpression tafce = new TAFunctionCallExpression(null, scf, new LinkedList<>(), null);
				BinaryExpression be = new BinaryExpression(null, tafce, "=", fce);
				returnTrans.addUpdateExpression(be);
			}
			t.addTransitions(callTrans, returnTrans);
		}
	}

	/**
	 * In every template, a send on an optimizable function's channel whose target location has one
	 * outgoing step is merged with that step. The result is a single transition from the send's
	 * start to the step's end.
	 */
	private void replaceCalls(TAModel ta, List<SCFunction> optimizableFunctions) {
		LinkedList<TAVariable> ctrlParams = new LinkedList<>();
		for (SCFunction scf : optimizableFunctions) {
			TATemplate t = ta.getTemplate(scf.getSCClass().getName() + "$" + scf.getName());
			ctrlParams.add(t.getCtrlParameter());
		}
		for (TATemplate t : ta.getTemplates().values()) {
			// Replacements are collected first and applied after the scan, so the transition list
			// is not changed while it is being iterated.
			HashMap<TATransition, TATransition> callReplacements = new HashMap<>();
			List<TAVariable> calledCtrlChannels = t.getCalledCtrlChannelsFromParameters();
			for (TAVariable ctrlParam : ctrlParams) {
				if (calledCtrlChannels.contains(ctrlParam) ) {
					for (TATransition trans : t.getTransitions()) {
						TASendRecvExpression sre = trans.getSync();
						if (sre != null && sre.contains(ctrlParam) && sre.isSend()) {
							TALocation startLoc = trans.getStart();
							TALocation endLoc = trans.getEnd();
							List<TATransition> nextSteps = t.getOutgoingTransitions(endLoc);
							// True only when there is exactly one outgoing transition.
							if (!nextSteps.isEmpty() && nextSteps.size() <= 1) {
								TATransition nextStep = nextSteps.get(0);
								TATransition newTrans = new TATransition(startLoc, nextStep.getEnd());
								List<Expression> update = nextStep.getUpdate();
								if (update.isEmpty()) {
									logger.info("Found function calling transtition with no update: {}. Continuing.", trans);
									// The send is left as it is, and the transition built above is
									// discarded.
									continue;
								}
								// Only the last update is carried over. If it is neither a call
								// nor an assignment whose right side is a call, the merged
								// transition has no update.
								Expression lastUpdate = update.get(update.size()-1);
								if (lastUpdate instanceof FunctionCallExpression ||
										(lastUpdate instanceof BinaryExpression && ((BinaryExpression)lastUpdate).getRight() instanceof FunctionCallExpression)) {
									newTrans.addUpdateExpression(lastUpdate);
								}
								callReplacements.put(trans, newTrans);
							} else {
								logger.info("Found function calling transition with multiple results: {}. Continuing.",trans);
							}
						}
					}
				}
			}
			for (Map.Entry<TATransition, TATransition> replacement : callReplacements.entrySet()) {
				// Removes the intermediate location, the transitions leaving it and the send
				// itself, then adds the merged transition.
				t.getLocations().remove(replacement.getKey().getEnd());
				t.getTransitions().removeAll(t.getOutgoingTransitions(replacement.getKey().getEnd()));
				t.getTransitions().remove(replacement.getKey());
				t.addTransition(replacement.getValue());
			}
		}
	}

	/**
	 * Returns the functions in their order, except that a function is placed only after the
	 * functions of the list it calls; in a cycle of calls the first function of the rest comes next.
	 */
	private List<TAFunction> orderByDependency(List<TAFunction> tafs) {
		assert tafs != null;
		List<TAFunction> ordered = new ArrayList<TAFunction>();
		List<TAFunction> rest = new LinkedList<TAFunction>(tafs);
		// Example: with [a, b] where a calls b, the first pass picks b, because a calls something
		// still in rest; then a follows. The work is quadratic in the list length.
		while (!rest.isEmpty()) {
			TAFunction next = rest.get(0);
			for (TAFunction f : rest) {
				if (!callsAnyOf(f, rest)) {
					next = f;
					break;
				}
			}
			ordered.add(next);
			rest.remove(next);
		}
		return ordered;
	}

	private static boolean callsAnyOf(TAFunction f, List<TAFunction> tafs) {
		for (TAFunction g : tafs) {
			// Calls are matched by name, and self-calls are ignored, so a recursive function is
			// not held back by itself.
			if (g != f && f.getCalledNames().contains(g.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return The functions of the list that can be optimized.
	 */
	public static List<SCFunction> getOptimizableFunctions(List<SCFunction> functions) {
		ArrayList<SCFunction> scfs = new ArrayList<>();
		//Select SCFunctions that can be optimized
		//	- Functions that do not consume time
		//  - Functions that do not contain event notifications
		//  - functions themselves contain only calls to other such functions.
		for (SCFunction scf : functions) {
			if ( scf.getConsumesTime() == false && containsPEQorEventNotification(scf) == false ) {
				scfs.add(scf);
			}
		}
		// A function with no calls is kept; the others are narrowed until nothing changes, so that
		// a callee of a function of the list is in the list too.
		boolean changed = true;
		while (changed) {
			changed = false;
			// Iterating over a copy allows removal from scfs. A removal can disqualify a caller,
			// e.g. a calls b, b calls c, and c consumes time: b drops out, then a in the same or
			// the next pass.
			for (SCFunction scf : new ArrayList<SCFunction>(scfs)) {
				for (FunctionCallExpression fce : scf.getFunctionCalls()) {
					if (scfs.contains(fce.getFunction()) == false) {
						scfs.remove(scf);
						changed = true;
						break;
					}
				}
			}
		}
		return scfs;
	}

	@Override
	public void run(TAModel ta) {
		// With the flag off, the method only logs and returns, even for a null model.
		if (!Engine.ALWAYS_USE_MEM_MODEL) {
			logger.error("This optimizer can be used currently only of the memory model is always on [see help for the corresponding flag].");
			return;
		}
		if ( ta == null ) {
			throw new NullPointerException();
		}
		ArrayList<SCFunction> functions = new ArrayList<>();
		for (TATemplate t : ta.getTemplates().values()) {
			if (t.getFunction() != null) {
				functions.add(t.getFunction());
			}
		}
		List<SCFunction> optimizableFunctions = getOptimizableFunctions(functions);
		ArrayList<TAFunction> tafs = new ArrayList<TAFunction>();
		for (SCFunction scf : optimizableFunctions) {
			tafs.add(TAFunction.fromSCFunction(scf));
		}
		// The functions are added before any template is rewritten; the merged transitions
		// reference them in their updates.
		ta.addFunctions(orderByDependency(tafs));
		switch (mode) {
		case TEMPLATEREPLACE:
			logger.info("Using template replacement method.");
			this.replaceTemplates(ta, optimizableFunctions);
			break;
		case CALLREPLACE:
			logger.info("Using call replacement method.");
			this.replaceCalls(ta, optimizableFunctions);
			break;
		default:
			throw new AssertionError();
		}
		logger.info("Optimized {} functions.",optimizableFunctions.size());
	}

	private static boolean containsPEQorEventNotification(SCFunction f) {
		// Only event notifications are counted.
		if (f.getEventNotifications().size() > 0) {
			return true;
		}
		return false;
	}
	
	private boolean isSocketFunctionCall(FunctionCallExpression fce) {
		SCFunction f = fce.getFunction();
		return isSocketFunction(f);
	}
	
	/**
	 * Matches exactly these three names.
	 */
	private boolean isSocketFunction(SCFunction f) {
		String name = f.getName();
		if (name.equals("nb_transport_fw") || name.equals("nb_transport_bw") || name.equals("b_transport")) {
			return true;
		}
		return false;
	}
}
