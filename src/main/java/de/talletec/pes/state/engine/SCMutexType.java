/*
 * Gives sc_mutex a type whose instance, member and method-instance creation all pass their
 * arguments unchanged to AbstractType, so it behaves exactly as that base type does.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class SCMutexType extends AbstractType {

	/**
	 * Each override only calls super with the same arguments; a mutex-specific change goes into
	 * one of these three methods.
	 */
	@Override
	public void createInstance(String name, LinkedList<String> arguments, List<String> templateArguments, Map<String, Object> data, TAModel model, SCModel instances) {
		super.createInstance(name, arguments, templateArguments, data, model, instances);
	}
	
	@Override
	public void createMember(String name, LinkedList<String> arguments, List<String> templateArguments, Map<String, Object> data, TAModel model, SCModel instances) {
		super.createMember(name, arguments, templateArguments, data, model, instances);
	}
	
	@Override
	public void createMethodInstance(String name, LinkedList<String> arguments, List<String> templateArguments, Map<String, Object> data, TAModel model, SCModel instances) {
		super.createMethodInstance(name, arguments, templateArguments, data, model, instances);
	}
	
}
