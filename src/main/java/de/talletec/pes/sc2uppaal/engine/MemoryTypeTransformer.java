/*
 * Sets up the memory model in two phases. Before any template is built, createMemoryTypes switches
 * VariableConverter on or off and registers one memory type per used type. It works through a
 * depth-first walk in which a memo map marks types as done, left out, or in progress. After the
 * template instances exist, createLocalAddressPointers turns each template's local address
 * pointers into per-instance globals, so that defragmenting the memory can rewrite them.
 */
package de.talletec.pes.sc2uppaal.engine;

import de.talletec.pes.sc2uppaal.tamodel.TAMemoryType;
import de.talletec.pes.sc2uppaal.tamodel.VariableConverter;
import de.talletec.pes.state.engine.Engine;
import de.talletec.pes.state.model.Constants;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplateInstance;
import de.talletec.pes.state.model.TAVariable;
import de.talletec.pes.syscir.sc_model.SCClass;
import de.talletec.pes.syscir.sc_model.SCEnumType;
import de.talletec.pes.syscir.sc_model.SCFunction;
import de.talletec.pes.syscir.sc_model.SCParameter;
import de.talletec.pes.syscir.sc_model.SCSystem;
import de.talletec.pes.syscir.sc_model.SCVariable;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The memory model of the SystemC-model path: one TAMemoryType per type that the variables and
 * pointers of the design use, and the globals of the local address pointers of every template
 * instance.
 */
public class MemoryTypeTransformer {
	private static Logger logger = LogManager.getLogger(MemoryTypeTransformer.class.getName());

	/**
	 * With Engine.ALWAYS_USE_MEM_MODEL, switches VariableConverter to the memory model and
	 * registers in ta one TAMemoryType per type of the members, parameters and locals of the
	 * classes and per type pointed to, each after the types its struct members need; without it,
	 * switches the memory model off. Run before the templates are made.
	 */
	public static void createMemoryTypes(SCSystem sc, TAModel ta) {
		if (!Engine.ALWAYS_USE_MEM_MODEL) {
			// Null arguments switch the memory model off, so VariableConverter makes plain
			// variables for everything.
			VariableConverter.setMemoryModel(null, null);
			return;
		}
		VariableConverter.setMemoryModel(sc, ta);
		// type name to true once registered, false if it is left out or while its members are
		// added
		Map<String, Boolean> placed = new HashMap<String, Boolean>();
		for (SCClass scclass : sc.getClasses()) {
			for (SCVariable member : scclass.getMembers()) {
				addType(member, sc, ta, placed);
			}
			for (SCFunction function : scclass.getMemberFunctions()) {
				for (SCParameter param : function.getParameters()) {
					addType(param.getVar(), sc, ta, placed);
				}
				for (SCVariable local : function.getLocalVariables()) {
					addType(local, sc, ta, placed);
				}
			}
		}
	}

	/**
	 * Registers the memory type of the variable's type (for a pointer the type pointed to), after
	 * those of the struct's members. Left out are the forbidden types, modules and channels, types
	 * without a default value, and structs with a member whose type is left out or that refers to
	 * the struct itself.
	 * 
	 * @return true if the type has a memory type.
	 */
	private static boolean addType(SCVariable var, SCSystem sc, TAModel ta, Map<String, Boolean> placed) {
		String type = var.getTypeWithoutSize();
		// A known type returns its earlier answer. Because the entry is set to false before the
		// members are visited, a struct that reaches itself through its members sees false and is
		// left out.
		if (placed.containsKey(type)) {
			return placed.get(type);
		}
		placed.put(type, false);
		if (TAMemoryType.isForbiddenType(type)) {
			return false;
		}
		SCClass scclass = sc.getClassByName(type);
		if (scclass != null) {
			if (scclass.isSCModule() || scclass.isChannel()) {
				return false;
			}
			for (SCVariable member : scclass.getMembers()) {
				// Members are registered first, so each struct's memory type comes after those it
				// depends on. One failing member leaves out the whole struct, and it stays marked
				// false.
				if (!addType(member, sc, ta, placed)) {
					logger.warn("{} is not in the memory model: member {} has no memory type", type, member.getName());
					return false;
				}
			}
		}
		String defaultValue = TAMemoryType.getDefaultValueString(var, sc);
		// A type without a default value is left out and stays false in the map.
		if (defaultValue == null) {
			return false;
		}
		// Engine.MEM_SIZES overrides the memory size per type; any other type gets the default
		// size.
		int memSize = Engine.MEM_SIZES.containsKey(type) ? Engine.MEM_SIZES.get(type) : Engine.DEFAULT_MEM_SIZE;
		String typedef = scclass != null ? TAMemoryType.getTypedef(var, sc) : "";
		// An enum type gets "typedef int <name>", which replaces any typedef taken from a class of
		// the same name.
		for (SCEnumType enumType : sc.getEnumTypes()) {
			if (enumType.getName().equals(type)) {
				typedef = "typedef int " + type;
			}
		}
		ta.getMemoryTypes().add(new TAMemoryType(type, typedef, memSize, defaultValue, sc, ta));
		placed.put(type, true);
		return true;
	}

	/**
	 * Gives every template instance the global "&lt;instance&gt;$&lt;local&gt;" for each local
	 * address pointer of its template (getLocalVarsAsParameters) and binds the parameter of that
	 * name to it, so that the reorganize_ functions of TAMemoryType rewrite it when the memory is
	 * defragmented. Run after the instances are made and before unbound parameters get dummies.
	 */
	public static void createLocalAddressPointers(TAModel ta) {
		for (TATemplateInstance instance : ta.getSystemDeclaration().values()) {
			for (TAVariable local : instance.getTemplate().getLocalVarsAsParameters()) {
				// The copy is renamed per instance, so two instances of one template get separate
				// globals.
				TAVariable global = local.createCopy("");
				global.setName(Constants.createDelimitedString(instance.getName(), local.getName()));
				ta.addVariable(global);
				// The parameter is bound to the new global, so the template reads and writes that
				// global.
				instance.connectOwnParameter(local.getName(), global.getName());
			}
		}
	}
}
