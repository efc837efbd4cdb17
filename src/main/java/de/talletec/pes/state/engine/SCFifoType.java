/*
 * Creates sc_fifo instances, members and method instances for the int element type only, printing
 * a message and doing nothing else for other template arguments. For an instance, a slot count is
 * read from the constructor arguments. Any count other than 16 uses a copy of the sc_fifo module
 * whose buf, size and free members are set to that count. Each copy is registered once under the
 * type name plus "__<slots>" and shared by all fifos of that size.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.ModuleInstance;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAArray;
import de.talletec.pes.state.model.TAInteger;
import de.talletec.pes.state.model.TAModel;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 
 * Represents the systemC sc_fifo channel.
 * 
 *
 */
class SCFifoType extends AbstractType {

	// Fifos with a size other than the default of 16 get their own module copy.
	@Override
	public void createInstance(String name, LinkedList<String> arguments, List<String> templateArguments, Map<String, Object> data, TAModel model, SCModel instances) {
		if(templateArguments.size() == 1) {
			if(!"int".equals(templateArguments.get(0))) {
				System.out.println("sc_fifo instances can only be of type int or similar types.");
				return;
			}
			
			int slots = 16;
			
			// With one argument it is the slot count, and with two it is the second, e.g. (name,
			// 32) gives 32; other counts keep 16, and a non-numeric count throws
			// NumberFormatException out of this method.
			if(arguments.size() == 1)
				slots = Integer.parseInt(arguments.get(0));
			else if(arguments.size() == 2)
				slots = Integer.parseInt(arguments.get(1));
			
			Module fifo = instances.getModule(this.name);
			
			if(fifo == null) {
				System.out.println("Configuration error: type sc_fifo not available");
				return;
			} 

			// 16 uses the base module as is; 32, for example, looks up this type's name followed
			// by "__32".
			if(slots != 16) {
				String lookupName = "__" + slots;
				Module current = instances.getModule(this.name + lookupName);
				// Copied only the first time this size is seen; later fifos of the same size reuse
				// the registered copy.
				if(current == null) {
					current = fifo.createCopy(lookupName, model, instances);
					
					// The copy must have buf as an array and size and free as ints, or these casts
					// throw.
					TAArray buf = (TAArray)current.getMember("buf");
					buf.addSizeOfDimension(slots, 0);
					
					TAInteger size = (TAInteger)current.getMember("size");
					// Both size and free start at the slot count.
					size.setInitValue(Integer.toString(slots));
					
					TAInteger free = (TAInteger)current.getMember("free");
					free.setInitValue(Integer.toString(slots));
					
					instances.addModule(this.name + lookupName, current);
				}
				
				fifo = current;
			}
			
			instances.addInstance(name, new ModuleInstance(name, fifo));
		
		} else {
			System.out.println("Wrong number of template arguments to sc_fifo instance.");
		}
	}

//	 No documentation for this class is given here. Refer to AbstractType
	@Override
	public void createMember(String name, LinkedList<String> arguments, List<String> templateArguments, Map<String, Object> data, TAModel model, SCModel instances) {
		// A member always points at the base sc_fifo module; constructor arguments, and so any
		// slot count, are not read here.
		Module currentModule = (Module)data.get("CURRENT_MODULE");
		
		if(currentModule != null) {
			if(templateArguments.size() == 1) {
				if("int".equals(templateArguments.get(0)))
					currentModule.addComplexMember(name, instances.getModule(this.name));
				else
					System.out.println("sc_fifo instances can only be of type int or similar types.");
			} else {
				System.out.println("Wrong number of template arguments to sc_fifo instance.");
			}
			
		} else {
			System.out.println("Configuration error: type sc_fifo not available");
		}
	}
	
//	 No documentation for this class is given here. Refer to AbstractType
	@Override
	public void createMethodInstance(String name, LinkedList<String> arguments, List<String> templateArguments, Map<String, Object> data, TAModel model, SCModel instances) {
		// After the same element type checks, creation is left to AbstractType.
		Module currentModule = (Module)data.get("CURRENT_MODULE");
		
		if(currentModule != null) {
			if(templateArguments.size() == 1) {
				if("int".equals(templateArguments.get(0)))
					super.createMethodInstance(name, arguments, templateArguments, data, model, instances);				
				else
					System.out.println("sc_fifo instances can only be of type int or similar types.");
			} else {
				System.out.println("Wrong number of template arguments to sc_fifo instance.");
			}
		} else {
			System.out.println("Configuration error: type sc_fifo not available");
		}
	}

}
