package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.CClass;
import de.talletec.pes.state.model.Function;
import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TAStruct;
import de.talletec.pes.state.model.TAVariable;

import java.util.LinkedList;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Maps a port or socket specifier onto the channel type behind it, creates that type and records
 * the template argument. The mapped type is left in LAST_DECLARED_TYPE.
 */
public class SCPortSpecifierTransformer extends AbstractTransformer 
{
	@Override
	public
	void transformNode(Node curNode, Map<String, Object> context, TAModel model,
			SCModel scModel) {
		String portType = getAttributeValue(curNode, "name");
		
		String realPortType;
		
		// sc_port only sets the flag and handles its children. It returns before
		// LAST_DECLARED_TYPE or the template arguments are set.
		if(portType.equals("sc_port"))
		{	
			// here we have user defined port definitions
			context.put("IS_PORT_DECLARATION", new Boolean(true));
			handleChildNodes(curNode, context, model, scModel);
			return;
		}
		else if  (portType.equals("sc_in") || portType.equals("sc_out") || portType.equals("sc_inout"))
		{
			// here we have a signal-port
			realPortType = "sc_signal";
			context.put("IS_PORT_DECLARATION", new Boolean(true));
		}
		else if(portType.equals("sc_fifo_in") || portType.equals("sc_fifo_out"))
		{
			// here we have a fifo interface
			realPortType = "sc_fifo";
			context.put("IS_PORT_DECLARATION", new Boolean(true));
		}
		else if(portType.equals("tlm_initiator_socket") || portType.equals("tlm_target_socket"))
		{
			// here we have a transactional socket
			realPortType = "tlm_fw_bw_if";
			// Sockets set a different flag from the port kinds.
			context.put("IS_SOCKET_DECLARATION", new Boolean(true));			
		}
		else
		{
			// error
			reportError(curNode, portType + ":Unknown port type.");
			// Unknown specifiers leave the context untouched.
			return;
		}
		
		// create needed type
		KnownTypeTransformer typeTransformer = TransformerFactory.getTypeTransformer(realPortType);
		if(typeTransformer != null)
			typeTransformer.createType(scModel, model);
		else
			reportError(curNode, "Configuration error: Can not find implementation for type " + realPortType + ".");
		
		// get template-args
		Node typeDescription = findChildNode(curNode, "declaration_specifiers");
		LinkedList<String> realTemplateArgs = new LinkedList<String>();
		
		if(typeDescription != null)
		{
			// handle node to get the template arguments
			handleNode(typeDescription, context, model, scModel);
			// the last declared type is the real data type that was used
			String templateVariable = (String) context.get("LAST_DECLARED_TYPE");
			// Only one template argument is recorded: the last type declared while handling the
			// specifier.
			realTemplateArgs.add(templateVariable);
			
			context.put("LAST_DECLARED_TEMPLATE_ARGS", realTemplateArgs);
		}
		else
		{
			// Storing null keeps arguments of an earlier declaration from being reused.
			context.put("LAST_DECLARED_TEMPLATE_ARGS", null);
		}
		
		// if we have a tlm_interfaces, we need the same as for channels. So we create a copy with typeinfo
		if(realPortType.equals("tlm_fw_bw_if"))
		{
			String templateTypeName = "";
			
			if( realTemplateArgs.isEmpty() )
			{
				System.out.println("WARNING: No type given for tlm_fw_bw_if.");
			}
			else
			{
				templateTypeName = realTemplateArgs.get(0);
			}
			
			CClass templateClass = scModel.getClass(templateTypeName);
			
			if (templateClass == null)
				System.out.println("WARNING: Type " + templateTypeName + " of tlm_fw_bw_if is unknown.");
			else
			{
				// check for module
				if (scModel.getModule("tlm_fw_bw_if" + '#' + templateTypeName) == null)
				{
					// create a copy of the generic interface module for this data type
					Module module = scModel.getModule("tlm_fw_bw_if").createCopy("#" + templateTypeName, model, scModel);
					
					// now we change all incomming methods to be specific
					for (Function curMethodDecl : module.getMethods())
					{
						// Parameters of the struct type "data" are retyped to the template class,
						// so the copied methods take the concrete payload type.
						for(TAVariable curParamTransactionDefinition : curMethodDecl.getParams())
							if (curParamTransactionDefinition instanceof TAStruct && ((TAStruct)curParamTransactionDefinition).getType().getName().equals("data"))
								((TAStruct) curParamTransactionDefinition).setType(templateClass); 
					}
					scModel.addModule("tlm_fw_bw_if" + '#' + templateTypeName, module);
				}						
			}
		}
		// This is set last because handling declaration_specifiers overwrites LAST_DECLARED_TYPE
		// with the template argument.
		context.put("LAST_DECLARED_TYPE", realPortType);
	}
}
