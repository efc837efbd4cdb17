/*
 * Type handler for the forward/backward transport interface. createType only defers to the base
 * class, and createInstance creates nothing, printing without a newline that the interface cannot
 * be instantiated.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TLMFwBwIF extends AbstractType {
	@Override
	public void createType(SCModel scModel, TAModel model) {
		super.createType(scModel, model);
	}

	@Override
	public void createInstance(String name, LinkedList<String> args,
			List<String> templateArgs, Map<String, Object> context,
			TAModel taModel, SCModel scModel) {
		System.out.print("tlm_fw_bw_if is only an interface and can not be instanciated.");
	}
}
