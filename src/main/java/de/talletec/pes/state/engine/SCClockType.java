package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.ModuleInstance;
import de.talletec.pes.state.model.SCConstants;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * The supported clock declaration is
 *    sc_clock c( sc_module_name,
 *                int,
 *                sc_time_unit);
 * </pre>
 * 
 * where the second parameter must be a constant int.
 * Any other combination of arguments prints an error message.
 * 
 */

public class SCClockType extends AbstractType {

	@Override
	public void createType(SCModel scmodel, TAModel model) {
		super.createType(scmodel, model);
		// Every clock module gets "edge" as its default event.
		scmodel.getModule(name).setDefaultEvent("edge");
	}

	/**
	 * Instantiation of the clock type. Note that multiple instantiation of
	 * the clock may be placed into the model. The one thing that is common 
	 * for all clocks is the default event which is edge.
	 */
	@Override
	public void createInstance(String name, LinkedList<String> arguments,
			List<String> templateArguments, Map<String, Object> data,
			TAModel model, SCModel instances) {
		Module m = instances.getModule(this.name);

		if (m != null) {
			ModuleInstance mi = new ModuleInstance(name, m);
			// The instance is registered before the arguments are checked, so it exists even when
			// they are rejected.
			instances.addInstance(name, mi);

			if (arguments.size() == 3) {
				try {
					String timeValue = arguments.get(1);
					String timeUnit = arguments.get(2);
					// The number and the time unit, arguments 1 and 2, are combined into one time
					// value.
					int timegap = SCConstants.getTimeUnits(timeValue, timeUnit);
					
					// The stored arguments become the module name followed by that time value; if
					// the conversion throws, no arguments are set and the error is printed.
					LinkedList<String> refined = new LinkedList<String>();
					refined.add(arguments.get(0));
					refined.addLast(new Integer (timegap).toString());
					mi.setArguments(refined);
				} catch (Exception e) {
					System.out.println("Illegal argument in sc_clock instantiation. " +
							"Only constructor sc_clock(sc_module_name, int, sc_time_unit) can be used " +
					"where the second parameter must be constant int.");
				}
			} else {
				System.out.println("Illegal argument in sc_clock instantiation. " +
						"Only constructor sc_clock(sc_module_name, int, sc_time_unit) can be used " +
				"where the second parameter must be constant int.");
			}

		} else {
			System.out.println("Configuration error: type sc_clock not available");
		}
	}
	
}
