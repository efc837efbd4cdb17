/*
 * Handles one entry of a constructor's initializer list. It evaluates the arguments on a fresh
 * OPERAND_STACK and puts them back in source order. It then looks the name up in CURRENT_MODULE,
 * first as a simple member, then as a peq, then as a complex member, and stops at the first match;
 * an unmatched name is reported. Integer members get a constant init value or a constructor
 * initer, a peq gets its callback, and a complex member gets the argument list.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.Constructor;
import de.talletec.pes.state.model.Function;
import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.ModuleInstance;
import de.talletec.pes.state.model.Peq;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAInteger;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TAVariable;

import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Node;

public class SuperClassInitTransformer extends AbstractTransformer {
	@Override
	public void transformNode(Node curNode, Map<String, Object> context,
			TAModel model, SCModel scModel) 
	{
		// Without a qualified_id there is no member name, so the node is skipped silently.
		Node memberNameNode = findChildNode(curNode, "qualified_id");
		if(memberNameNode == null)
			return;
		
		String memberName = getAttributeValue(memberNameNode, "name");
		
		// parse the arguments
		context.put("OPERAND_STACK", new Stack<String>());
		Node argsNode = findChildNode(curNode, "arguments_list");		
		handleNode(argsNode, context, model, scModel);
		Stack<String> argsStack = (Stack<String>) context.get("OPERAND_STACK");
		LinkedList<String> args = new LinkedList<String>(); 
		// Popping yields the arguments last to first, and addFirst restores their order: pushes a,
		// b, c become [a, b, c].
		while(argsStack.size()>0)
			args.addFirst(argsStack.pop());
		
		// feed it into the module
		Module module = (Module)context.get("CURRENT_MODULE");
		TAVariable memberVar = module.getMember(memberName);
		if(memberVar != null)
		{
			// check for simple member to initialize here
			if(args.size() == 1)
			{
				if( memberVar instanceof TAInteger)
				{
					String initValue = args.get(0);
					// The boolean literals map to the integers 1 and 0.
					if( initValue.equals("true") )
						((TAInteger)memberVar).setInitValue(1);
					else if (initValue.equals("false"))
						((TAInteger)memberVar).setInitValue(0);
					else
					{												
						Constructor constructor = module.getConstructor();

						// If the value names a constructor parameter, the member is registered as
						// an initer of that parameter instead of getting a constant.
						if(constructor.hasParam(initValue))
							constructor.addIniter(initValue, memberVar);						
						else
						{
							try
							{							
								// regex ignoring any numbers and typical operators
								String regEx = ".*[^-+*/0-9() ].*";
								if(initValue.matches(regEx)) {
									// we can not handle non-constant initialization values here
									reportError(curNode, "Illegal assignment in constructor. Only constant member initializations allowed.");
								}							
								else
									((TAInteger)memberVar).setInitValue(initValue);
							} catch(Exception e)
							{
								reportError(curNode, "Cannot handle initializer format of " + memberName + ".");
							}
						}
					}
				}					
				else
					reportError(curNode, "Initialization of type of simple member " + memberName + " not implemented.");
			}
			else
				reportError(curNode, "Wrong number of arguments to initialize simple member " + memberName + ".");
			// Returns even after an error, so a name found as a simple member is never retried as
			// a peq or complex member.
			return;
		}
		
		// handle an Peq here
		Peq peq = module.getPeq(memberName);
		if (peq != null)
		{
			// that is the only place we find the callback for the peq
			if(args.size() == 3)
			{				
				// so find it
				Function callbackMethod = null;
				// The third argument names the callback. If no module method has that name, the
				// callback is set to null, and a peq given any other argument count is left
				// unchanged without an error.
				String callbackName = args.get(2);
				for(Function method: module.getMethods())
					if(method.getName().equals(callbackName))
					{
						callbackMethod = method;
						break;
					}
				
				peq.setCallbackFunction(callbackMethod);				
						
			}						
			return;
		}				
		

		// now check for a complex member
		ModuleInstance complexModuleInstance = module.getComplexMember(memberName);
		// A complex member receives the whole ordered argument list.
		if(complexModuleInstance != null)
		{
			// yes we got an complex data type
			complexModuleInstance.setArguments(args);
			return;
		}
		
		reportError(curNode, "Ignoring superclass initializer for " + memberName + ".");
	}
}
