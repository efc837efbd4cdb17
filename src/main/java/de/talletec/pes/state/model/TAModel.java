package de.talletec.pes.state.model;

import de.talletec.pes.sc2uppaal.tamodel.PartialOrderReduction;
import de.talletec.pes.sc2uppaal.tamodel.TAMemoryType;
import de.talletec.pes.sc2uppaal.tamodel.UpdateRequestDeterminism;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * <p>
 * A TAModel contains all the information of a UPPAAL-model that is managed by the testautomaten-generator.
 * </p>
 * <p>
 * Accordingly the model contains templates, a system declaration and global variables.
 * </p>
 * 
 */
public class TAModel {
	
	/**
	 * All used templates, mapped by their names.
	 */
	private Map<String, TATemplate> templates = new HashMap<String, TATemplate>();
	
	/**
	 * The classes printed as structs; empty until setStructs is called.
	 */
	private LinkedList<CClass> classes = new LinkedList<CClass>(); 		
	
	/**
	 * The overall UPPAAL system declaration, mapping instance names to TATemplateInstances.
	 */
	private Map<String, TATemplateInstance> systemDeclaration = new HashMap<String, TATemplateInstance>();
	/**
	 * Declarations of global variables.
	 */
	private LinkedList<TAVariable> declaration = new LinkedList<TAVariable>();
	
	/**
	 * This stays null until setPeqSizeMap is called.
	 */
	private HashMap<String, Integer> peqSizeMap;

	/**
	 * UPPAAL functions for the global declaration, in order.
	 */
	private List<TAFunction> functions = new LinkedList<TAFunction>();

	/**
	 * The types of the memory model.
	 */
	private List<TAMemoryType> memoryTypes = new LinkedList<TAMemoryType>();

	/**
	 * State of the partial-order reduction; null when it is off.
	 */
	private PartialOrderReduction por = null;

	/**
	 * The update request numbers; null when update-request determinism is off.
	 */
	private UpdateRequestDeterminism urd = null;

	/**
	 * The fixed UPPAAL file header, always written as the first line of the head of a UPPAAL file.
	 */
	private static final String XMLHEADER = "<?xml version='1.0' encoding='utf-8'?>" + Module.END_LINE +
			"<!DOCTYPE nta PUBLIC '-//Uppaal Team//DTD Flat System 1.1//EN' 'http://www.it.uu.se/research/group/darts/uppaal/flat-1_1.dtd'>" + Module.END_LINE;


	public Map<String, TATemplate> getTemplates() {
		return templates;
	}
	
	public TATemplate getTemplate(String name) {
		return templates.get(name);
	}

	
	public void setTemplates(Map<String, TATemplate> templates) {
		this.templates = templates;
	}


	
	public Map<String, TATemplateInstance> getSystemDeclaration() {
		return systemDeclaration;
	}

	
	public void setSystemDeclaration(
			Map<String, TATemplateInstance> instances) {
		this.systemDeclaration = instances;
	}


	/**
	 * Lookup of a variable through the global declaration list.
	 * 
	 * @param varName The name of the variable; an array signature is cut off.
	 * @return Return of a successfully found variable, null otherwise.
	 */
	public TAVariable getGlobalVariable(String varName) {
		// name with [] not in var list 
		if (varName.contains("[")) {
			// An array access like "buf[3]" is looked up as "buf".
			varName = varName.substring(0, varName.indexOf("["));
		}
		
		// This is a linear search; the first variable with that name is returned.
		for (TAVariable var: declaration) {
			if (var.getName().equals(varName)) {
				return var;
			}
		}
		return null;
	}
	
	
	/**
	 * @return The declarations of the global variables.
	 */
	public List<TAVariable> getDeclaration() {
		return declaration;
	}
	
	
	/**
	 * Declarations of the variables are set by straight overhand.
	 * 
	 * @param declaration The new declarations as a LinkedList.
	 */
	public void setDeclaration(LinkedList<TAVariable> declaration) {
		this.declaration = declaration;
	}


	public void addTemplate(TATemplate t) {
		templates.put(t.getName(), t);
	}

	
	/**
	 * Function to add a variable to the declaration list of the model. But it will only be added, if there
	 * is no other variable with the same name.
	 * 
	 * @param var The variable to add to the model's declaration.
	 * 
	 */
	public void addVariable(TAVariable var) {
		// Names stay unique in the declaration list: a later variable with an existing name is
		// silently ignored and the first one is kept.
		for (TAVariable t: declaration) {
			if (t.getName().equals(var.getName())) {				
				return;
			}
		}
		declaration.addLast(var);
	}
	
	
	public void addTemplateInstance(TATemplateInstance instance) {
		this.systemDeclaration.put(instance.getName(), instance);
	}

	/**
	 * Appends UPPAAL functions to the global declaration, in list order.
	 */
	public void addFunctions(List<TAFunction> functions) {
		this.functions.addAll(functions);
	}

	public List<TAMemoryType> getMemoryTypes() {
		return memoryTypes;
	}

	public boolean isPorActive() {
		return por != null;
	}

	public PartialOrderReduction getPor() {
		return por;
	}

	/**
	 * Switches the partial-order reduction on (or off with null).
	 */
	public void setPor(PartialOrderReduction por) {
		this.por = por;
	}

	public boolean isUpdateRequestDeterminism() {
		return urd != null;
	}

	public UpdateRequestDeterminism getUrD() {
		return urd;
	}

	/**
	 * Switches update-request determinism on (or off with null).
	 */
	public void setUrD(UpdateRequestDeterminism urd) {
		this.urd = urd;
	}
	
	public HashMap<String, Integer> getPeqSizeMap() {
		return peqSizeMap;
	}

	public void setPeqSizeMap(HashMap<String, Integer> peqSizeMap) {
		// The global queue size is moved into Constants.GLOBAL_PEQ_SIZE and its entry is removed
		// from the passed map itself, so the stored map holds only the remaining queues. The map
		// must not be null.
		if (peqSizeMap.containsKey(Constants.GLOBAL_PEQ)) {			
			Constants.GLOBAL_PEQ_SIZE = peqSizeMap.get(Constants.GLOBAL_PEQ);
			peqSizeMap.remove(Constants.GLOBAL_PEQ);
		}
		this.peqSizeMap = peqSizeMap;
	}

	/**
	 * @param writer The Writer we are using to create the UPPAAL file.
	 * @throws IOException If writing fails.
	 */
	
	public void print(OutputStreamWriter writer) throws IOException {
		// Header
		writer.write(XMLHEADER);
		writer.write("<nta>" + Module.END_LINE);

		// Var-declaration
		writer.write("<declaration>" + Module.END_LINE);
		// The fixed phase and response constants and the global clock come before all class and
		// variable declarations in every model.
		writer.write("const int BEGIN_REQ := 1;" + Module.END_LINE);
		writer.write("const int END_REQ := 2;" + Module.END_LINE);
		writer.write("const int BEGIN_RESP := 3;" + Module.END_LINE);
		writer.write("const int END_RESP := 4;" + Module.END_LINE);
		writer.write("const int TLM_OK_RESPONSE := 1;" + Module.END_LINE);
		writer.write("const int TLM_BURST_ERROR_RESPONSE := 2;" + Module.END_LINE);
		writer.write("const int TLM_GENERIC_ERROR_RESPONSE := 3;" + Module.END_LINE);
		writer.write("clock global;" + Module.END_LINE);
		
		
		for (CClass c: classes) {
			c.print(writer);
		}		
		
		// the memory model: its constants and error flags once, then the declarations of every
		// type, which getMemoryTypes holds in dependency order
		if (!memoryTypes.isEmpty()) {
			writer.write(escape(TAMemoryType.getGlobalMemVariables()));
			for (TAMemoryType m : memoryTypes) {
				writer.write(escape(m.getVariableDefinitions()));
			}
		}

		for (TAVariable t: declaration) {			
			t.print(writer);
		}

		// the functions of the memory model, which use the globals; a type of size 0 has none
		for (TAMemoryType m : memoryTypes) {
			writer.write(escape(m.getHelperFunctionDefinitions()));
			if (m.getMemSize() > 0) {
				writer.write(escape(m.getFunctionDefinitions()));
			}
		}

		// the functions of the optimizer, in the order it adds them
		for (TAFunction f : functions) {
			writer.write(escape(f.toString()));
		}
		writer.write("</declaration>" + Module.END_LINE);

		// Template-declaration
		TreeMap<String, TATemplate> sortedTemplates = new TreeMap<String, TATemplate>(templates);

		for (String key: sortedTemplates.keySet()) {
			sortedTemplates.get(key).print(writer);
		}		

		
		// System-declaration
		writer.write("<system>" + Module.END_LINE);		
		Set<String> keys = systemDeclaration.keySet();
		// Instances are printed and listed in sorted name order; e.g. keys "a" and "b" give
		// "system a,<line end>b;".
		String[] keysArray = keys.toArray(new String[keys.size()]);
		//Sortieren
		Arrays.sort(keysArray);		
		
		String str = null;
		for(int i = 0; i < keysArray.length; i++) {
			String key = keysArray[i];			
			str = (str == null) ? key : str + "," + Module.END_LINE + key;
			
			systemDeclaration.get(key).print(writer);			
		}
		writer.write(Module.END_LINE + Module.END_LINE + "system " + str + ";");		
		writer.write("</system>" + Module.END_LINE);
		
		
		// Footer
		writer.write("</nta>" + Module.END_LINE);
	}
	
	/**
	 * XML-escapes declaration text with named entities.
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public void labelLocations() {
		for (String templateName : templates.keySet()) {
			TATemplate template = templates.get(templateName);
			// Locations are first numbered in list order. The init location, and then every source
			// of a transition into it, are renamed afterwards, so a self-loop on the init location
			// ends up named "tc_end".
			if (template.isTestTemplate()) {
				int i = 0;
				for(TALocation l: template.getLocations()){
					l.setName("tc"+i);
					i++;
				}	
				TALocation initLocation = template.getInitLocation();
				initLocation.setName("tc_start");
				for(TATransition t: template.getIncomingTransitions(initLocation)) {
					t.getStart().setName("tc_end");
				}		
			}
			// A template that is both a test and a monitor template ends up with the monitor
			// names.
			if (template.isMonitorTemplate()) {
				int i = 0;
				for(TALocation l: template.getLocations()){
					l.setName("mon"+i);
					i++;
				}	
				TALocation initLocation = template.getInitLocation();
				initLocation.setName("mon_start");
				for(TATransition t: template.getIncomingTransitions(initLocation)) {
					t.getStart().setName("mon_end");
				}		
			}
			
		}
		
	}
	
	
	/**
	 * Prints out the model to standard out.
	 */
	public void printStdOut() {
		// The writer is only flushed: closing it would also close System.out.
		OutputStreamWriter out = new OutputStreamWriter(System.out);
		try {
			this.print(out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public void setStructs(LinkedList<CClass> cStructs) {
		this.classes = cStructs;
	}

	
	public void createGlobalStructs() {
		LinkedList<TAVariable> toDeclare = new LinkedList<TAVariable>();
		
		for (TAVariable currVar : declaration) {
			if (currVar instanceof TAStruct) {
				
			}					
		}

		
		declaration.addAll(toDeclare);
	}

	public void addVariables(LinkedList<TAVariable> globalVars) {
		for (TAVariable var : globalVars) {
			addVariable(var);
		}
	}

	public HashMap<TATemplate, List<TAVariable>> createMethodCallerMap() {
		HashMap<TATemplate, List<TAVariable>> ret = new HashMap<TATemplate, List<TAVariable>>();
		// The map is keyed by template object; each value is that template's called control
		// channels.
		for (String s: getTemplates().keySet()) {
			TATemplate t = getTemplates().get(s);
			ret.put(t, t.getCalledCtrlChannels());
		}
		return ret;
	}	
}
