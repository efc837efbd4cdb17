/*
 * Defines the sync enum as an int typedef plus three integer constants valued 0, 1 and 2,
 * registered in the SCModel simple types and in the TA model. The isKnownType check means a
 * repeated createType adds nothing, and instantiation only prints a message.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAInteger;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATypedef;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TLMSyncEnumType extends AbstractType {
	@Override
	public void createType(SCModel sc, TAModel model)
	{
		if(!sc.isKnownType("tlm_sync_enum"))
		{
			TATypedef enumDef = new TATypedef("tlm_sync_enum", "int");
			sc.addSimpleType("tlm_sync_enum", enumDef);
			model.addVariable(enumDef);			
			model.addVariable(new TAInteger("TLM_ACCEPTED", 0, true));
			model.addVariable(new TAInteger("TLM_UPDATED", 1, true));
			model.addVariable(new TAInteger("TLM_COMPLETED", 2, true));
		}
	}
	
	@Override
	public void createInstance(String name, LinkedList<String> args,
			List<String> templateArgs, Map<String, Object> context,
			TAModel taModel, SCModel scModel) 
	{
		System.out.println("It is not possible to instantiate a tlm_sync_enum type definition.");		
	}	
}
