/*
 * Translates an assignment into the timed automaton. Inside a method body it evaluates both
 * operands onto the operand stack and adds a transition from the current location to a fresh
 * location carrying the update, then makes the new location current. Inside a constructor it
 * instead records a constant initial value or a parameter initializer on the member being
 * assigned.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.CClass;
import de.talletec.pes.state.model.Constructor;
import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.ModuleInstance;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAArray;
import de.talletec.pes.state.model.TAInteger;
import de.talletec.pes.state.model.TALocation;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TAStruct;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATransition;
import de.talletec.pes.state.model.TAVariable;
import de.talletec.pes.state.model.expression.BinaryExpression;
import de.talletec.pes.state.model.expression.Expression;
import de.talletec.pes.state.model.expression.VariableExpression;

import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

public class AssignmentTransformer extends AbstractTransformer {

	@Override
	public void transformNode(Node node, Map<String, Object> globals,
			TAModel automaton, SCModel model) {
		
		LocationType loc = (LocationType)globals.get("CURRENT_LOCATION");
		Stack<String> opStack = (Stack<String>)globals.get("OPERAND_STACK");

		boolean assignsReturnVar = false;
		
		if (loc.equals(LocationType.METHOD)) {
			handleChildNodes(node, globals, automaton, model);
			Node opNode = findChildNode(node, "assignment_expression_operator");
			String op = "=";
			if (opNode != null) {
				op = getAttributeValue(opNode, "name");
			}
			if (opStack.size() < 2) {
				reportError(node, "invalid assignment");
				return;
			}
			String rVal = opStack.pop();
			// The target is peeked rather than popped, so it remains on the operand stack after
			// the assignment.
			String lVal = opStack.peek();
			// A value ending in "#return" holds the result of the call just made. That call's return
			// variable is reset (to 0, a struct to its empty value) on the same transition after it
			// is copied.
			Expression setRetNil = null;
			if (rVal.endsWith("#return")) {
				assignsReturnVar = true;
				TAVariable returnVar = (TAVariable)globals.get("LAST_RETURN_VARIABLE");
				setRetNil = returnVar instanceof TAStruct ? ((TAStruct)returnVar).getResetExpr()
						: ((TAInteger)returnVar).getResetExpr();
			}
			
			TATemplate template = null;
			template = (TATemplate)globals.get("CURRENT_METHOD_TEMPLATE");
			
			TAVariable var = null;
			ModuleInstance instance = null;
			TAVariable memberVar = null;
			// Outside a class the target is looked up in the current module both as a plain member
			// and as a member holding a module instance; inside a class only plain members are
			// checked.
			if (globals.get("CURRENT_CLASS") == null) {
 				Module module = (Module)globals.get("CURRENT_MODULE");
 				memberVar = module.getMember(lVal);
 				instance = module.getComplexMember(lVal);
			} else {
				CClass cls = (CClass)globals.get("CURRENT_CLASS");
				memberVar = cls.getMember(lVal);

			}
			TALocation curLoc = (TALocation)globals.get("CURRENT_METHOD_LOCATION");
			TALocation to = template.createStandardLocation();
			TATransition trans = new TATransition(curLoc, to);
			template.addTransition(trans);
			
			// Plain members and unresolved names (the final else) get the same single update,
			// written with the names exactly as popped.
			if (memberVar != null) {
				trans.addUpdateExpression(new BinaryExpression(lVal, rVal, op));
				if (assignsReturnVar) {
					trans.addUpdateExpression(setRetNil);
				}
			} else if (instance != null) {
				// Assigning a module instance copies each integer element of the instance's module
				// separately, using element copies created with the prefixes "target#" and
				// "source#". For target a and source b, the update pairs each a# copy with its b#
				// copy under the same operator.
				String targetPrefix = lVal + "#";
				String sourcePrefix = rVal + "#";
				for (TAVariable rVar : instance.getModule().getElements()) {
					if (rVar instanceof TAInteger) {
						BinaryExpression boe = new BinaryExpression(
								new VariableExpression(rVar.createCopy(targetPrefix))
								, new VariableExpression(rVar.createCopy(sourcePrefix)), op);
						trans.addUpdateExpression(boe);
					} else if (rVar instanceof TAArray) {
						reportError(node, "Sorry, array copy in complex assignments not implemented yet");
					}
				}
			} else {
				trans.addUpdateExpression(new BinaryExpression(lVal, rVal, op));
				if (assignsReturnVar) {
					trans.addUpdateExpression(setRetNil);
				}
			}
			// Later statements continue from the new location, so each assignment adds one step to
			// the method's chain of locations.
			globals.put("CURRENT_METHOD_LOCATION", to);
		} else if (loc.equals(LocationType.CTOR)) { 
			handleChildNodes(node, globals, automaton, model);
			// In a constructor the value is popped first, then the target, so both are removed
			// from the stack.
			String v = opStack.pop();
			String lv = opStack.pop();
			TAVariable memberVar = null;
			if (globals.get("CURRENT_CLASS") == null) {
				Module module = (Module)globals.get("CURRENT_MODULE");
				memberVar = module.getMember(lv);
			} else {
				CClass cls = (CClass)globals.get("CURRENT_CLASS");
				memberVar = cls.getMember(lv);

			}
			Constructor ctor = (Constructor)globals.get("CURRENT_METHOD");
			if (memberVar != null) {
				// When the value names a constructor parameter, the member is recorded as
				// initialized from that parameter.
				if (ctor.hasParam(v)) {
					ctor.addIniter(v, memberVar);
				}
				else {
					try {
					// Any character other than digits, spaces, parentheses and + - * / marks the
					// value as non-constant: "2*(3+1)" passes, while "x+1" is rejected. A cast
					// failure for a member that is not an integer is caught and reported the same
					// way.
					if (v.matches(".*[^-+*/0-9() ].*")) {
						reportError(node, "Illegal assignment in constructor. Only constant member initializations allowed.");
					} else {
						((TAInteger)memberVar).setInitValue(v);
					}
					} catch (Exception e) {
						System.out.println(v);
						reportError(node, "Illegal assignment in constructor. Only constant member initializations allowed.");
					}
				}
			} else if (!lv.contains(".")){ 
				reportError(node, "Assignments to variables other than class members are not supported in constructor.");
			}
		}
	}

}
