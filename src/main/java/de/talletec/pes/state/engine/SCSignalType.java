/*
 * Type handler for signals. createType builds the module through the base class and sets its
 * default event to "change". Instances, members and method instances are created only when there
 * is exactly one template argument and it is the string "int". In every other case a message is
 * printed to standard output, nothing is created and no exception is thrown.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.ModuleInstance;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class SCSignalType extends AbstractType 
{
	@Override
	public void createType(SCModel scModel, TAModel model) {
		super.createType(scModel, model);		
		// Runs after the base creation so that getModule(name) finds the module that was just
		// built.
		scModel.getModule(name).setDefaultEvent("change");
	}

	@Override
	public void createInstance(String name, LinkedList<String> args,
			List<String> templateArgs, Map<String, Object> context,
			TAModel taModel, SCModel scModel) 
	{
		// this.name is the type handled here, while the parameter name is the new instance's name;
		// both are needed.
		Module scsignalModule = scModel.getModule(this.name);
		
		if(scsignalModule != null)
		{		
			// Exactly one argument is required, so sc_signal<int> is accepted, while
			// sc_signal<bool> or a missing argument only prints a message.
			if(templateArgs.size() == 1)
			{
				String templateArg = templateArgs.get(0);
				if("int".equals(templateArg))
				{
					scModel.addInstance(name, new ModuleInstance(name, scsignalModule));
				}
				else
				{
					// report an error
					System.out.println("sc_signal instances can only be of type int or similar types.");
				}
			}
			else
			{
				// report an error
				System.out.println("Wrong number of template arguments to sc_signal instance.");
			}
		}
		else
		{
			// report an error
			System.out.println("Configuration error: type sc_signal not available");
		}				        
	}
	
	@Override
	public void createMember(String name, LinkedList<String> args,
			List<String> templateArgs, Map<String, Object> context,
			TAModel taModel, SCModel scModel) 
	{
		// The member is attached to the module in CURRENT_MODULE; without one, nothing is added.
		Module currentModule = (Module) context.get("CURRENT_MODULE");
		
		if(currentModule != null)
		{		
			if(templateArgs.size() == 1)
			{
				String templateArg = templateArgs.get(0);
				if("int".equals(templateArg))
				{
					// The member's type is the signal module, looked up by this handler's type
					// name.
					currentModule.addComplexMember(name, scModel.getModule(this.name));
				}
				else
				{
					// report an error
					System.out.println("sc_signal instances can only be of type int or similar types.");
				}
			}
			else
			{
				// report an error
				System.out.println("Wrong number of template arguments to sc_signal instance.");
			}
		}
		else
		{
			// report an error
			System.out.println("Configuration error: type sc_signal not available");
		}				        
	}
	
	@Override
	public void createMethodInstance(String functionName,
			LinkedList<String> args, List<String> templateArgs,
			Map<String, Object> context, TAModel taModel, SCModel scModel) 
	{
		Module currentModule = (Module)context.get("CURRENT_MODULE");
		if(currentModule != null)
		{					
			if(templateArgs.size() == 1)
			{
				String templateArg = templateArgs.get(0);
				if("int".equals(templateArg))
				{
					// After the same checks as above, the work is left entirely to the base
					// implementation.
					super.createMethodInstance(functionName, args, templateArgs, context, taModel, scModel);					
				}
				else
				{
					// report an error
					System.out.println("sc_signal instances can only be of type int or similar types.");
				}
			}
			else
			{
				// report an error
				System.out.println("Wrong number of template arguments to sc_signal instance.");
			}
		}
		else
		{
			// report an error
			System.out.println("Configuration error: type sc_signal not available");
		}			
	}
	
}
