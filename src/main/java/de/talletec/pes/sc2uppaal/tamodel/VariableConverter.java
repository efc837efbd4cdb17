/*
 * Chooses the UPPAAL variable kind for a SystemC variable from two static fields that
 * setMemoryModel sets; while they are null, every variable becomes a TAInteger. The checks read
 * the memory types of the model, so setMemoryModel must run before conversion, and the setting
 * holds for every caller in the JVM until set again.
 */
package de.talletec.pes.sc2uppaal.tamodel;

import de.talletec.pes.state.model.TAInteger;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TAVariable;
import de.talletec.pes.syscir.sc_model.SCSystem;
import de.talletec.pes.syscir.sc_model.SCVariable;
import de.talletec.pes.syscir.sc_model.variables.SCPointer;

/**
 * Maps variables of the SystemC model to UPPAAL variables.
 */
public class VariableConverter {

	/**
	 * The design whose pointers and struct variables are converted for the memory model; null
	 * while the memory model is off.
	 */
	private static SCSystem memoryModel = null;
	/**
	 * The model whose memory types (getMemoryTypes) the converted variables use.
	 */
	private static TAModel memoryModelTA = null;

	/**
	 * Switches the memory model on for the design and the model that holds its memory types, or
	 * off with null.
	 */
	public static void setMemoryModel(SCSystem sc, TAModel ta) {
		memoryModel = sc;
		memoryModelTA = ta;
	}

	/**
	 * @return An unprefixed UPPAAL variable of the same name. With the memory model, a pointer
	 *         becomes an address pointer into the memory of the type pointed to, and a variable of
	 *         a struct class a struct holding the type's default value, if the type has a memory
	 *         type. Any other variable becomes an int, a const variable a constant.
	 */
	public static TAVariable convertVariable(SCVariable var) {
		// The pointer test comes first, so an SCPointer never reaches isStruct; a pointer whose
		// target has no memory type falls through to a plain int.
		if (var instanceof SCPointer && hasMemoryType(var.getTypeWithoutSize())) {
			return new TAAddressPointer(var.getName(), var.getTypeWithoutSize());
		}
		// e.g. "item last" with item a memory type gives a TAStructVariable of type item whose
		// initializer, such as {0, NULL}, comes from TAMemoryType.
		if (isStruct(var)) {
			return new TAStructVariable(var.getName(), var.getTypeWithoutSize(),
					TAMemoryType.getDefaultValueString(var, memoryModel));
		}
		TAInteger converted = new TAInteger(var.getName());
		// A const variable such as producer's step becomes a constant int.
		converted.setConstant(var.isConst());
		return converted;
	}

	/**
	 * @return The UPPAAL variable of a local of a function: with the memory model, a local of a
	 *         struct class lives in the memory of its class and becomes an address pointer to it,
	 *         like a local pointer; any other local as convertVariable gives it, not constant.
	 */
	public static TAVariable convertLocalVariable(SCVariable var) {
		// A struct local is held by address: tmp of type item becomes an item_addr_t, as
		// "item_addr_t h$thread0$holder$run$tmp" in the memory test shows.
		if (isStruct(var)) {
			return new TAAddressPointer(var.getName(), var.getTypeWithoutSize());
		}
		// Non-pointer locals are rebuilt from name and type only, which drops the const flag;
		// pointers pass unchanged so they can still become address pointers.
		return convertVariable(var instanceof SCPointer ? var : new SCVariable(var.getName(), var.getType()));
	}

	/**
	 * @return true if the variable, not a pointer, has a class of the design as its type that has
	 *         a memory type (so it is neither a module nor a channel).
	 */
	public static boolean isStruct(SCVariable var) {
		// When memoryModelTA is set, memoryModel must be set too, or the class lookup throws a
		// NullPointerException. The lookup excludes memory types that are not classes, such as
		// int.
		return !(var instanceof SCPointer) && hasMemoryType(var.getTypeWithoutSize())
				&& memoryModel.getClassByName(var.getTypeWithoutSize()) != null;
	}

	/**
	 * @return true if the memory model is on and the type has a memory type.
	 */
	private static boolean hasMemoryType(String type) {
		if (memoryModelTA != null) {
			// A linear search by type name; with memoryModelTA null, no type has a memory type.
			for (TAMemoryType memoryType : memoryModelTA.getMemoryTypes()) {
				if (memoryType.getType().equals(type)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return The name of the bounded int type of addresses into the memory of the type, e.g.
	 *         "int_addr_t".
	 */
	public static String getAddrPtrType(String type) {
		// Pure text: "item" gives "item_addr_t" whether or not item has a memory type.
		return type + "_addr_t";
	}
}
