package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.CClass;
import de.talletec.pes.state.model.Function;
import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAInteger;
import de.talletec.pes.state.model.TALocation;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATransition;
import de.talletec.pes.state.model.TAVariable;
import de.talletec.pes.state.model.expression.BinaryExpression;
import de.talletec.pes.state.model.expression.SendReceiveExpression;
import de.talletec.pes.state.model.expression.VariableExpression;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * This function definition transformer creates a new method inside the
 * corresponding module or class and then handles its parameters and body.
 * 
 * 
 */
public class FunctionDefinitionTransformer extends AbstractTransformer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.talletec.pes.state.engine.AbstractTransformer#transformNode(org.w3c.dom.Node,
	 *      java.util.Map, de.talletec.pes.state.model.TAModel,
	 *      de.talletec.pes.state.model.SCModel)
	 */
	@Override
	public void transformNode(Node current, Map<String, Object> environment,
			TAModel ta, SCModel scModel) {
		// Three contexts are handled. TOP is an out-of-class definition that needs a scope
		// override, CLASS is a definition inside the class body, and any other location is
		// ignored.
		LocationType type = (LocationType) environment.get("CURRENT_LOCATION");

		// check if we are actually handling a default_event() function because we
		// want to omit such functions
		String eventName = getEventNameIfDefaultEventFunction(current);
		// A default_event() function only records the event name on the current module. No method
		// or template is created for it.
		if (eventName != null && !eventName.isEmpty()) {
			if (type.equals(LocationType.CLASS))
				((Module)environment.get("CURRENT_MODULE")).setDefaultEvent(eventName);
			else
				reportError(current, "The defaultEvent() function can only be declared in the class header.");
			return;
		}
		
		// extract function name information
		Node child = findChildNode(current, "function_declarator");
		Node child2 = findChildNode(child, "qualified_id");
		String functionName = getAttributeValue(child2, "name");

		Function function = null;
		CClass cclass = null;
		Module module = null;
		TATemplate template = null;
		// At TOP the method is looked up rather than created, and its return type and parameters
		// are not processed here.
		if (type.equals(LocationType.TOP)) {
			// this is a global function.
			child = findChildNode(child2, "scope_override");
			if (child == null) {
				reportError(current, "Ignoring global method '" + functionName
						+ "'");
				return;
			} else {
				String name = getAttributeValue(child, "name");
				module = scModel.getModule(name);
				if (module != null) {
					// a sc_module
					environment.put("CURRENT_MODULE", module);
					function = module.findMethod(functionName, "");
					template = module.findMethodTemplate(ta, functionName);
				} else {
					// a regular class
					cclass = scModel.getClass(name);
					if (cclass == null) {
						reportError(current, "Ignoring method '" + functionName
								+ "' of unknown class '" + name + "'");
						return;
					}
					function = cclass.getMethod(functionName);
					template = cclass.getMethodTemplate(ta, functionName);
				}
			}
		} else if (type.equals(LocationType.CLASS)) {
			// trying to define a method inside a class
			
			if (environment.get("CURRENT_CLASS") == null){
				// Without a current class, the definition belongs to the current module.
				module = (Module) environment.get("CURRENT_MODULE");
				function = module.createMethod(ta, functionName);
				template = module.findMethodTemplate(ta, functionName);
			}else{
				cclass = (CClass) environment.get("CURRENT_CLASS");
				function = cclass.createMethod(ta, functionName);
				template = cclass.getMethodTemplate(ta, functionName);
			}

			// get the return type
			handleNode(findChildNode(current, "declaration_specifiers"),
					environment, ta, scModel);
			// The return type is set only for int, for a known class (a struct named "return") or
			// for a typedef of int. Any other named type is reported, and no return type is set.
			String returnType = (String) environment.get("LAST_DECLARED_TYPE");
			if (returnType != null) {
				if (returnType.equals("int")) {
					function.setReturnType(new TAInteger("return"));
				} else if (scModel.isKnownType(returnType)) {
					if (scModel.getClass(returnType) != null) {
						function.setReturnType(scModel.getClass(returnType)
								.createStruct("return"));
					} else if (scModel.getSimpleType(returnType) != null) {
						if (scModel.getSimpleType(returnType).getType().equals(
								"int")) {
							function.setReturnType(new TAInteger("return"));
						} else {
							reportError(current, "Type "
									+ returnType
									+ " is a known type, but we can only handle typedefs based on int.");
						}
					} else {
						reportError(current, "Type "
								+ returnType
								+ " is a known type, but neither simple nor a known class.");
					}
				} else {
					reportError(current, "Trying to use "
							+ returnType
							+ " as return type for method "
							+ functionName
							+ ", which is neither an int nor a previously declared type.");
				}
			}

			// handle parameters
			environment.put("CURRENT_LOCATION", LocationType.METHOD);
			environment.put("CURRENT_METHOD", function);
			// child still refers to function_declarator here, and that is where parameter_list is
			// looked up.
			child2 = findChildNode(child, "parameter_list");
			handleNode(child2, environment, ta, scModel);

		} else {
			// trying to define a method inside a method.
			return;
		}

		// traverse the body block.
		child = findChildNode(current, "block");

		if (child != null) {

			// The call is received on the control channel on a transition from the
			// init location to a new urgent location, copying the parameters in.
			// At the end of the body the control channel is sent back to the init
			// location and reference parameters are copied back.

			TALocation return_loc;
			// An existing init location is reused, so the call always starts from the template's
			// init location.
			if ((return_loc = template.getInitLocation()) == null){
				return_loc = template.createLocation();
				return_loc.setName("init_location");
				template.setInitLocation(return_loc);
			}
			TALocation method_startloc = template.createUrgentLocation();

			// For a function foo, the control channel is "foo#ctrl" and the parameter copies use
			// the prefix "foo#param#". In the written file, '#' later becomes '$'.
			String ctrl_channel = functionName + "#"
					+ "ctrl";
			String param_prefix = functionName + "#"
					+ "param" + "#";

			SendReceiveExpression ctrl_exp = new SendReceiveExpression(
					ctrl_channel, false);
			TATransition call_trans = new TATransition(return_loc, method_startloc,
					ctrl_exp);
			template.addTransition(call_trans);

			// copy the parameters
			for (TAVariable var : function.getParams()) {
				// Each parameter becomes a local variable of the template and is assigned from its
				// copy made with param_prefix on the call transition.
				template.addLocalVar(var);
				call_trans.addUpdateExpression(new BinaryExpression(
						new VariableExpression(var), new VariableExpression(var
                                .createCopy(param_prefix)), "="));
			}

			environment.put("CURRENT_LOCATION", LocationType.METHOD);
			environment.put("CURRENT_METHOD", function);
			environment.put("CURRENT_METHOD_TEMPLATE", template);
			environment.put("CURRENT_METHOD_LOCATION", method_startloc);
			handleNode(child, environment, ta, scModel);
			TALocation method_endloc = (TALocation) environment
					.get("CURRENT_METHOD_LOCATION");

			// copy all local variables which are references back to the input parameters
			if (method_endloc != template.getInitLocation()) {
				// No return transition is added when the body already ended at the init location.
				SendReceiveExpression ret_exp = new SendReceiveExpression(
						ctrl_channel, true);
				TATransition ret_trans = new TATransition(method_endloc, return_loc, ret_exp);

				// copy them back
				for (TAVariable var : function.getParams()) {
					// Only reference parameters are written back to their copies on return.
					if (var.isRef()){
						ret_trans.addUpdateExpression(new BinaryExpression(
								new VariableExpression(var
		                                .createCopy(param_prefix)), new VariableExpression(var), "="));
					}
				}

				template.addTransition(ret_trans);
			}

			// set all entities back
			environment.put("CURRENT_METHOD", null);
			environment.put("CURRENT_METHOD_TEMPLATE", null);
		} else {
			// A definition without a block only gives the template a new init location.
			template.setInitLocation(template.createLocation());	
		}
		// the next member of the class is again declared in the class
		environment.put("CURRENT_LOCATION", type);
	}
	
	/**
	 * Checks if this is a default_event() function and retrieves the event name
	 * if it is
	 * @param node Node to analyze
	 * @return Event name or null, if this was not a default_event() function
	 */
	private String getEventNameIfDefaultEventFunction(Node node){
		// Matches the shape "const sc_event& default_event() const { return name; }" and returns
		// that name. Any missing node raises a NullPointerException, which is caught below and
		// yields null.
		try {
			// check for "const"
			Node childConst = findChildNode(node, "declaration_specifiers");
			Node childConst2 = findChildNode(childConst, "type_modifiers");
			Node childConst3 = findChildNode(childConst2, "type_qualifier");
			
			// check for "sc_event"
			Node childSCEvent = findChildNode(childConst, "builtin_type_specifier");
			
			// check this is a reference "&"
			Node childRef = findChildNode(node, "function_declarator");
			Node childRef2 = findChildNode(childRef, "ptr_operator");
			
			// check for function name
			Node childName = findChildNode(childRef, "function_declarator");
			Node childName2 = findChildNode(childName, "qualified_id");
			
			// check for ending const declaration
			Node childConstAfter = findChildNode(childName, "type_qualifier");
			
			if (!(getAttributeValue(childConst3, "name").equals("const"))) return null;
			if (!(getAttributeValue(childSCEvent, "name").equals("sc_event"))) return null;
			if (!(getAttributeValue(childRef2, "name").equals("&"))) return null;
			if (!(getAttributeValue(childName2, "name").equals("default_event"))) return null;
			if (!(getAttributeValue(childConstAfter, "name").equals("const")))  return null;
			
			// now walk down the tree to receive the event name
			childConst = findChildNode(node, "block");
			// The event name must come from a return statement in the first block statement that
			// returns a plain identifier.
			childConst2 = findChildNode(childConst, "block_statement");
			childConst3 = findChildNode(childConst2, "return_statement");
			Node childExpr = findChildNode(childConst3, "primary_expression");
			Node childExprID = findChildNode(childExpr, "id_expression");
			return getAttributeValue(childExprID, "name");
		}catch(NullPointerException npe){
			// if the corresponding nodes were not found this was not a default_event() function
			return null;
		}
	}
}
