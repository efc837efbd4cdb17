/*
 * Generates the declaration text that models memory for one value type in the timed-automata
 * model. The model is a fixed number of slots held in a value array and a parallel state array,
 * with functions to allocate and free single objects and arrays, to check addresses and, when
 * Engine.USE_DEFRAGMENTATION is set, to compact the slots and rewrite pointers. Stack (static)
 * objects are placed from slot 0 upward and heap (dynamic) objects from the top slot downward.
 * getGlobalMemVariables is emitted once, while getVariableDefinitions,
 * getHelperFunctionDefinitions and getFunctionDefinitions are emitted per type; the later
 * functions call the helpers and read the globals, so that text is expected earlier in the output.
 * The static name getters return the same names the templates define, so calls such as the one
 * built by getDeleteExpressionForLocVar match the definitions.
 */
package de.talletec.pes.sc2uppaal.tamodel;

import de.talletec.pes.state.engine.Engine;
import de.talletec.pes.state.model.Constants;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplateInstance;
import de.talletec.pes.state.model.TAVariable;
import de.talletec.pes.syscir.sc_model.SCClass;
import de.talletec.pes.syscir.sc_model.SCEnumType;
import de.talletec.pes.syscir.sc_model.SCSystem;
import de.talletec.pes.syscir.sc_model.SCVariable;
import de.talletec.pes.syscir.sc_model.expressions.Expression;
import de.talletec.pes.syscir.sc_model.variables.SCArray;
import de.talletec.pes.syscir.sc_model.variables.SCPointer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each instance holds one type's name, slot count, default value and optional struct typedef. It
 * also holds the system and model that it reads only when it writes the pointer rewrites for
 * defragmentation.
 */
public class TAMemoryType {
	/**
	 * The ordinals are written out as int constants by getGlobalMemVariables, and the state array
	 * range in getVariableDefinitions is derived from the number of values. Reordering or adding
	 * values changes the generated numbers.
	 */
	public enum MEM_STATES {
		/**
		 * FREE marks an unused slot, STATIC kinds are stack slots and DYN kinds are heap slots. An
		 * array takes one HEAD slot followed by TAIL slots at the next higher indices.
		 */
		MEM_FREE, MEM_STATIC_OBJ, MEM_STATIC_ARR_HEAD, MEM_STATIC_ARR_TAIL, MEM_DYN_OBJ, MEM_DYN_ARR_HEAD, MEM_DYN_ARR_TAIL
	};

	private static Logger logger = LogManager.getLogger(TAMemoryType.class.getName());

	private final static String BR = "\n";

	private final String type;
	/**
	 * Number of slots. With 0, no state or value array is declared and
	 * getHelperFunctionDefinitions emits nothing.
	 */
	private final int memSize;
	/**
	 * Substituted for $DEFAULT$. String.replace throws NullPointerException when it is given a
	 * null replacement, so a null value makes every generator method fail.
	 */
	private final String defaultValue;
	/**
	 * Stays empty unless the six-argument constructor is used. getVariableDefinitions writes it
	 * followed by ';' only when it is not empty.
	 */
	private String typedef;
	/**
	 * Used, together with sc, only to find pointers of this type for the reorganize function in
	 * getHelperFunctionDefinitions.
	 */
	private TAModel ta;
	private SCSystem sc;

	// type name patterns excluded from memory allocation
	private final static List<String> forbiddenTypes;

	// TODO check enum types
	static {
		// Each entry is a regular expression used as a prefix by isForbiddenType.
		forbiddenTypes = new ArrayList<>(7);
		forbiddenTypes.add("void");
		forbiddenTypes.add("sc_module_name");
		forbiddenTypes.add("sc_signal");
		forbiddenTypes.add("sc_fifo");
		forbiddenTypes.add("peq_with_cb_and_phase");
		forbiddenTypes.add(".*\\*+");
		forbiddenTypes.add("char");
	}

	public TAMemoryType(String type, int memSize, String defaultValue, SCSystem sc, TAModel ta) {
		this.type = type;
		this.memSize = memSize;
		this.defaultValue = defaultValue;
		this.typedef = "";

		this.sc = sc;
		this.ta = ta;
	}

	/**
	 * The typedef is expected without a trailing semicolon, like the text from getTypedef, because
	 * getVariableDefinitions appends one.
	 */
	public TAMemoryType(String type, String typedef, int memSize, String defaultValue, SCSystem sc, TAModel ta) {
		this(type, memSize, defaultValue, sc, ta);
		this.typedef = typedef;
	}

	public String getType() {
		return type;
	}

	public int getMemSize() {
		return memSize;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getTypedef() {
		return typedef;
	}

	/**
	 * Each pattern gets ".*" appended and must match the whole name, so it works as a prefix test.
	 * For example, "sc_fifo<int>" matches "sc_fifo.*", "int*" matches ".*\*+.*" because any name
	 * containing a star is caught, "charx" matches "char.*", and "int" matches nothing.
	 */
	public static boolean isForbiddenType(String type) {
		for (String ft : forbiddenTypes) {
			if (type.matches(ft + ".*")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * For a class type, builds a brace initializer with one entry per member in member order.
	 * Pointer members become NULL, and every other member gets this method's result for its own
	 * type, recursively. For class P {int x; Q* q;} the result is "{" plus the default for int
	 * plus ", NULL}". Enum types take the default registered for int, and any other type takes the
	 * default registered under its name.
	 */
	public static String getDefaultValueString(SCVariable scvar, SCSystem scs) {
		SCClass scc = scs.getClassByName(scvar.getTypeWithoutSize());
		if ((scc != null)) {
			// replace default value with class object (initialize all members)
			StringBuffer defaultValue = new StringBuffer();
			defaultValue.append("{");

			for (Iterator<SCVariable> iter = scc.getMembers().iterator(); iter.hasNext();) {
				SCVariable v = iter.next();
				if (v instanceof SCPointer) {
					defaultValue.append("NULL");
				} else {
					defaultValue.append(getDefaultValueString(v, scs));
				}

				// The separator is appended only while more members follow, so no trailing comma
				// is left.
				if (iter.hasNext()) {
					defaultValue.append(", ");
				}
			}

			defaultValue.append("}");
			return defaultValue.toString();
		}

		// check for enum types
		String type = scvar.getTypeWithoutSize();
		for (SCEnumType et : scs.getEnumTypes()) {
			if (et.getName().equals(type)) {
				return Constants.defaultValues.get("int");
			}
		}

		return Constants.defaultValues.get(type);
	}

	/**
	 * For a class type, writes one "type name; " entry per member, using the address-pointer type
	 * for pointer members. For P {int x; Q* q;} the result is "typedef struct {int x; " plus the
	 * pointer type for Q plus " q;} P". Non-class types give "", which getVariableDefinitions
	 * treats as no typedef.
	 */
	public static String getTypedef(SCVariable scvar, SCSystem scs) {
		SCClass scc = scs.getClassByName(scvar.getTypeWithoutSize());
		if ((scc != null)) {
			// write typedef for class
			StringBuffer typedef = new StringBuffer();
			typedef.append("typedef struct {");

			for (SCVariable v : scc.getMembers()) {
				String type = v.getTypeWithoutSize();
				if (v instanceof SCPointer) {
					type = VariableConverter.getAddrPtrType(type);
				}
				typedef.append(type).append(" ").append(v.getName()).append("; ");
			}
			// Drops the space that follows the last member's semicolon, so the text ends "...;}
			// P".
			typedef.setLength(typedef.length() - 1);
			typedef.append("} ").append(scc.getName());

			return typedef.toString();
		}

		return "";
	}

	/**
	 * Appends the type suffix that every generated function carries. For example,
	 * ("delete_static", "int") gives "delete_static_int".
	 */
	public static String getFuncName(String funcName, String type) {
		return funcName + "_" + type;
	}

	/**
	 * A null or empty value gives "allocate_static". Any other value gives
	 * "allocate_static_and_init", the variant that takes an initial value. getFunctionDefinitions
	 * passes "dummy" only to get that second name.
	 */
	public static String getAllocStaticFuncName(String value) {
		return "allocate_static" + ((value == null || value.equals("")) ? "" : "_and_init");
	}

	/**
	 * A null expression, or one whose text is empty, selects the variant without an initial value.
	 */
	public static String getAllocStaticFuncName(Expression value) {
		String v = "";
		if (value != null) {
			v = value.toString();
		}
		return getAllocStaticFuncName(v);
	}

	public static String getAllocStaticFuncName() {
		return getAllocStaticFuncName("");
	}

	public static String getAllocStaticArrFuncName() {
		return "allocate_static_arr";
	}

	public static String getAllocDynFuncName(String value) {
		return "allocate_dynamic" + ((value == null || value.equals("")) ? "" : "_and_init");
	}

	public static String getAllocDynFuncName() {
		return getAllocDynFuncName("");
	}

	public static String getAllocDynArrFuncName() {
		return "allocate_dynamic_arr";
	}

	/**
	 * The array marker comes before the kind, for example "delete_arr_static" versus
	 * "delete_static".
	 */
	public static String getDeleteStaticFuncName(boolean isArray) {
		return "delete" + (isArray ? "_arr" : "") + "_static";
	}

	public static String getDeleteStaticFuncName() {
		return getDeleteStaticFuncName(false);
	}

	public static String getDeleteStaticArrFuncName() {
		return getDeleteStaticFuncName(true);
	}

	public static String getDeleteDynFuncName(boolean isArray) {
		return "delete" + (isArray ? "_arr" : "") + "_dynamic";
	}

	public static String getDeleteDynFuncName() {
		return getDeleteDynFuncName(false);
	}

	public static String getDeleteDynArrFuncName() {
		return getDeleteDynFuncName(true);
	}

	/**
	 * Gives "empty_stack" or "empty_stack_arr". These names free slots without the delete error
	 * checks.
	 */
	public static String getRemoveFromStackFuncName(boolean isArray) {
		return "empty_stack" + (isArray ? "_arr" : "");
	}

	public static String getRemoveFromStackFuncName() {
		return getRemoveFromStackFuncName(false);
	}

	public static String getRemoveArrFromStackFuncName() {
		return getRemoveFromStackFuncName(true);
	}

	/**
	 * The getters from here to getAddrPtrIsInRangeFuncName supply the base names that
	 * getHelperFunctionDefinitions uses for its definitions. Changing one renames both the
	 * definition and every call built through the getter.
	 */
	public static String getAddrChkFuncName() {
		return "addr_is_valid";
	}

	public static String getInitArrayElemFuncName() {
		return "init_arr_elem";
	}

	public static String getIsArrElemFuncName() {
		return "is_arr_elem";
	}

	public static String getIsArrHeadElemFuncName() {
		return "is_arr_head_elem";
	}

	public static String getIsArrTailElemFuncName() {
		return "is_arr_tail_elem";
	}

	public static String getAddrPtrIsInRangeFuncName() {
		return "addr_is_in_range";
	}

	/**
	 * Builds the call that frees a local variable's stack slot. For example, an SCArray of int
	 * whose address pointer is named p gives a call to empty_stack_arr_int with p as its argument.
	 * A scalar gives the call to empty_stack_int. The suffix comes from the SC variable's type
	 * without its size, so that type needs generated memory functions.
	 */
	public static Expression getDeleteExpressionForLocVar(TAVariable addrPtr, SCVariable originalSCVar) {
		String name;
		if (originalSCVar instanceof SCArray) {
			name = TAMemoryType.getRemoveArrFromStackFuncName();
		} else {
			name = TAMemoryType.getRemoveFromStackFuncName();
		}

		String funcName = TAMemoryType.getFuncName(name, originalSCVar.getTypeWithoutSize());
		return ExpressionConverter.getFCE(funcName, addrPtr.getName());
	}

	/**
	 * With the empty type this yields just "Mem".
	 */
	public static String getMemArrName() {
		return getMemArrName("");
	}

	/**
	 * For example, "int" gives "INT_MEMSIZE". This is the name that getVariableDefinitions writes
	 * as $TYPE$_MEMSIZE, and reorganize loops over other struct types use it.
	 */
	public static String getMemSizeName(String type) {
		return type.toUpperCase() + "_MEMSIZE";
	}

	/**
	 * For example, "int" gives "intMem", the value array that getVariableDefinitions declares.
	 */
	public static String getMemArrName(String type) {
		return type + "Mem";
	}

	/**
	 * The markers are case-sensitive, so $type$ and $TYPE$ do not clash. For example, with type
	 * "int" and memSize 4, "const int $TYPE$_MEMSIZE = $SIZE$;" becomes "const int INT_MEMSIZE =
	 * 4;".
	 */
	private String replace(StringBuilder in) {
		String content = in.toString();
		String upper = type.toUpperCase();
		return content.replace("$type$", type).replace("$TYPE$", upper)
				.replace("$SIZE$", Integer.toString(memSize))
				.replace("$DEFAULT$", defaultValue);
	}

	/**
	 * Shared by all memory types, so it is emitted once. The state constants take the enum
	 * ordinals, from MEM_FREE = 0 to MEM_DYN_ARR_TAIL = 6. NULL = -1 is also the lower bound of
	 * every address-pointer range. The flags are set by the generated functions and are never
	 * reset by them.
	 */
	public static String getGlobalMemVariables() {
		StringBuffer stateConstants = new StringBuffer();
		for (MEM_STATES s : MEM_STATES.values()) {
			stateConstants.append("const int ").append(s.toString()).append(" = ").append(s.ordinal()).append(";" + BR);
		}

		StringBuilder ret = new StringBuilder();
		ret.append(BR);
		ret.append("///////////////////////////" + BR);
		ret.append("// MEMORY ALLOCATION STATES" + BR);
		ret.append("///////////////////////////" + BR);
		ret.append(BR);
		ret.append(stateConstants.toString());
		ret.append("const int NULL = -1;" + BR);

		ret.append(BR);
		ret.append("////////////////////////" + BR);
		ret.append("// MEMORY RELATED ERRORS" + BR);
		ret.append("////////////////////////" + BR);
		ret.append(BR);

		ret.append("bool MEM_ERR_ACCESS_FAIL = false;" + BR);
		ret.append("bool MEM_ERR_DOUBLE_FREE = false;" + BR);
		ret.append("bool MEM_ERR_INVALID_ARR_DELETE = false;" + BR);
		ret.append("bool MEM_ERR_INVALID_OBJ_DELETE = false;" + BR);
		ret.append("bool MEM_ERR_DELETE_ON_STATIC_VAR = false;" + BR);
		ret.append("bool MEM_ERR_NOT_ENOUGH_MEM = false;" + BR);
		ret.append("bool MEM_ERR_CORRUPTED_MEM = false;" + BR);
		// Without defragmentation, the array allocator reports a free total with no long enough
		// run as fragmentation. The defragmenting allocator compacts instead and reports
		// corruption, so it never uses this flag.
		if (!Engine.USE_DEFRAGMENTATION) {
			ret.append("bool MEM_ERR_FRAGMENTED_MEM = false;" + BR);
		}

		return ret.toString();
	}

	/**
	 * For type int with 4 slots this writes INT_MEMSIZE = 4, a free counter starting at 4, an
	 * address-pointer type ranging over [-1, 3], a state array and the value array intMem. With 0
	 * slots only the default constant, the size, the counter and a pointer type of range [-1, -1]
	 * are written, so the pointer can hold only NULL.
	 */
	public String getVariableDefinitions() {
		StringBuilder ret = new StringBuilder();

		ret.append(BR);
		ret.append("///////////////////" + BR);
		ret.append("// $TYPE$ - globals" + BR);
		ret.append("///////////////////" + BR);
		ret.append(BR);

		// The typedef has to come before the default constant, whose type may be the struct it
		// declares.
		ret.append((typedef.equals("")) ? "" : typedef + ";" + BR);

		ret.append("const $type$ " + Constants.getDefaultValueName(type) + " = $DEFAULT$;" + BR);
		ret.append("const int $TYPE$_MEMSIZE = $SIZE$;" + BR);
		// Starts at the full size. allocate_and_init adds one for each slot set to MEM_FREE and
		// subtracts one for every other state.
		ret.append("int $TYPE$_FREE_MEM = $TYPE$_MEMSIZE;" + BR);
		ret.append("typedef int[NULL, $TYPE$_MEMSIZE-1] " + VariableConverter.getAddrPtrType(type) + ";" + BR);

		if(memSize > 0) {
			// The upper bound is the number of states minus one, 6 for the seven values, so each
			// slot can hold exactly the state constants.
			ret.append("int[0, " + (MEM_STATES.values().length - 1) + "] $type$MemState[$TYPE$_MEMSIZE];" + BR);
			ret.append("$type$ " + getMemArrName(type) + "[$TYPE$_MEMSIZE];" + BR);

			if (!Engine.USE_DEFRAGMENTATION) {
				ret.append("bool MEM_ERR_FRAGMENTED_MEM_$TYPE$ = false;" + BR);
			}
			ret.append("bool MEM_ERR_NOT_ENOUGH_MEM_$TYPE$ = false;" + BR);
		}
		
		return replace(ret);
	}

	/**
	 * Returns empty text when memSize is 0. Otherwise it emits the slot predicates, the compaction
	 * functions when defragmentation is on, the delete checks and the address tests that
	 * getFunctionDefinitions and translated code call.
	 */
	public String getHelperFunctionDefinitions() {

		StringBuilder ret = new StringBuilder();
		if(memSize > 0) {
			ret.append(BR);
			ret.append("///////////////////" + BR);
			ret.append("// $TYPE$ - helper functions" + BR);
			ret.append("///////////////////" + BR);
			ret.append(BR);
			ret.append("bool is_free_elem_$type$(" + VariableConverter.getAddrPtrType(type) + " pos) {" + BR);
			ret.append("	return $type$MemState[pos] == MEM_FREE;" + BR);
			ret.append("}" + BR);
			ret.append(BR);
	
			ret.append("bool is_obj_elem_$type$(" + VariableConverter.getAddrPtrType(type) + " pos) {" + BR);
			ret.append("	return $type$MemState[pos] == MEM_STATIC_OBJ || $type$MemState[pos] == MEM_DYN_OBJ;" + BR);
			ret.append("}" + BR);
			ret.append(BR);
	
			// Static means any stack state and dynamic means any heap state. is_obj_elem covers
			// single objects of both kinds, and the head and tail tests below cover arrays of both
			// kinds.
			ret.append("bool is_static_elem_$type$(" + VariableConverter.getAddrPtrType(type) + " pos) {" + BR);
			ret.append(
					"	return $type$MemState[pos] == MEM_STATIC_OBJ || $type$MemState[pos] == MEM_STATIC_ARR_HEAD || $type$MemState[pos] == MEM_STATIC_ARR_TAIL;"
							+ BR);
			ret.append("}" + BR);
			ret.append(BR);
	
			ret.append("bool is_dynamic_elem_$type$(" + VariableConverter.getAddrPtrType(type) + " pos) {" + BR);
			ret.append(
					"	return $type$MemState[pos] == MEM_DYN_OBJ || $type$MemState[pos] == MEM_DYN_ARR_HEAD || $type$MemState[pos] == MEM_DYN_ARR_TAIL;"
							+ BR);
			ret.append("}" + BR);
			ret.append(BR);
	
			ret.append("bool " + getIsArrHeadElemFuncName() + "_$type$(" + VariableConverter.getAddrPtrType(type) + " pos) {" + BR);
			ret.append(
					"	return $type$MemState[pos] == MEM_STATIC_ARR_HEAD || $type$MemState[pos] == MEM_DYN_ARR_HEAD;"
							+ BR);
			ret.append("}" + BR);
			ret.append(BR);
	
			ret.append("bool " + getIsArrTailElemFuncName() + "_$type$(" + VariableConverter.getAddrPtrType(type) + " pos) {" + BR);
			ret.append(
					"	return $type$MemState[pos] == MEM_STATIC_ARR_TAIL || $type$MemState[pos] == MEM_DYN_ARR_TAIL;"
							+ BR);
			ret.append("}" + BR);
			ret.append(BR);

			if (Engine.USE_DEFRAGMENTATION) {
				// Stack slots grow upward from index 0 and heap slots grow downward from the top.
				// The first loop finds the lowest free slot below the heap region. The second loop
				// slides each later static element down into it and records the move in reorg.
				// Without such a slot (stop still false) nothing is moved.
				// Entries are indexed by old address plus one, so reorg[0] keeps mapping NULL (-1)
				// to NULL.
				ret.append("void defrag_$type$_stack_internal(" + VariableConverter.getAddrPtrType(type) + " &reorg[$TYPE$_MEMSIZE+1]) {" + BR);
				ret.append("    int free_pos = 0;" + BR);
				ret.append("    int it_pos = 0;" + BR);
				ret.append("    bool stop = false;" + BR);
				// Trace with six slots [S, F, S, F, S, D]. The first loop stops at free_pos 1. The
				// second loop moves slot 2 to 1 and sets reorg[3] = 1, skips the free slot 3,
				// moves slot 4 to 2 and sets reorg[5] = 2, then stops at the dynamic slot 5. The
				// result is [S, S, S, F, F, D].
				ret.append("    while (!stop && free_pos < $TYPE$_MEMSIZE && !is_dynamic_elem_$type$(free_pos)) {" + BR);
				ret.append("        if ($type$MemState[free_pos] == MEM_FREE) {" + BR);
				ret.append("            it_pos = free_pos;" + BR);
				ret.append("            stop = true;" + BR);
				ret.append("        } else {" + BR);
				ret.append("            free_pos++;" + BR);
				ret.append("        }" + BR);
				ret.append("    }" + BR);
				ret.append("    stop = !stop;" + BR);
				ret.append("    while (!stop) {" + BR);
				ret.append("        it_pos++;" + BR);
				ret.append("        if (it_pos >= $TYPE$_MEMSIZE || is_dynamic_elem_$type$(it_pos)) {" + BR);
				ret.append("            stop = true;" + BR);
				ret.append("        } else if (is_static_elem_$type$(it_pos)) {" + BR);
				ret.append("            $type$Mem[free_pos] = $type$Mem[it_pos];" + BR);
				ret.append("            $type$Mem[it_pos] = DEFAULT_$TYPE$_VALUE;" + BR);
				ret.append("            reorg[it_pos+1] = free_pos;" + BR);
				ret.append("            $type$MemState[free_pos] = $type$MemState[it_pos];" + BR);
				ret.append("            $type$MemState[it_pos] = MEM_FREE;" + BR);
				ret.append("            free_pos++;" + BR);
				ret.append("        }" + BR);
				ret.append("    }" + BR);
				ret.append("}" + BR);
				ret.append(BR);

				// This mirrors the stack compaction. It scans down from the top for the highest
				// free slot above the stack region, then moves dynamic elements upward into it. It
				// writes into the same reorg map, so defrag_$type$ can run both passes and then
				// rewrite pointers only once. Without such a slot nothing is moved.
				ret.append("void defrag_$type$_heap_internal(" + VariableConverter.getAddrPtrType(type) + " &reorg[$TYPE$_MEMSIZE+1]) {" + BR);
				ret.append("    int free_pos = $TYPE$_MEMSIZE - 1;" + BR);
				ret.append("    int it_pos = $TYPE$_MEMSIZE - 1;" + BR);
				ret.append("    bool stop = false;" + BR);
				ret.append("    while (!stop && free_pos >= 0 && !is_static_elem_$type$(free_pos)) {" + BR);
				ret.append("        if ($type$MemState[free_pos] == MEM_FREE) {" + BR);
				ret.append("            it_pos = free_pos;" + BR);
				ret.append("            stop = true;" + BR);
				ret.append("        } else {" + BR);
				ret.append("            free_pos--;" + BR);
				ret.append("        }" + BR);
				ret.append("    }" + BR);
				ret.append("    stop = !stop;" + BR);
				// Trace with four slots [S, D, F, D]. The first loop passes slot 3 and stops at
				// the free slot 2. The second loop moves slot 1 to 2 and sets reorg[2] = 2, then
				// stops at the static slot 0. The result is [S, F, D, D].
				ret.append("    while (!stop) {" + BR);
				ret.append("        it_pos--;" + BR);
				ret.append("        if (it_pos < 0 || is_static_elem_$type$(it_pos)) {" + BR);
				ret.append("            stop = true;" + BR);
				ret.append("        } else if (is_dynamic_elem_$type$(it_pos)) {" + BR);
				ret.append("            $type$Mem[free_pos] = $type$Mem[it_pos];" + BR);
				ret.append("            $type$Mem[it_pos] = DEFAULT_$TYPE$_VALUE;" + BR);
				ret.append("            reorg[it_pos+1] = free_pos;" + BR);
				ret.append("            $type$MemState[free_pos] = $type$MemState[it_pos];" + BR);
				ret.append("            $type$MemState[it_pos] = MEM_FREE;" + BR);
				ret.append("            free_pos--;" + BR);
				ret.append("        }" + BR);
				ret.append("    }" + BR);
				ret.append("}" + BR);
				ret.append(BR);

				// Rewrites every variable that can hold an address of this type through reorg,
				// where the old address a is looked up at a+1. For example, a pointer at 3 that
				// moved to 1 reads reorg[4] = 1, while a NULL pointer reads reorg[0] = -1 and
				// stays NULL.
				ret.append("void reorganize_" + VariableConverter.getAddrPtrType(type) + "(" + VariableConverter.getAddrPtrType(type) + " &reorg[$TYPE$_MEMSIZE+1]) {" + BR);

				//Figure out datastructure members that need reorganization and map them to the structs
                Map<String, List<SCPointer>> memberMap = new HashMap<>();
                // This maps each struct type that has at least one pointer member of this type to
                // those members. Every struct type gets a loop over its whole memory array, free
                // slots included. Free slots hold the default value, so those pointers are
                // expected to stay NULL through reorg[0]. A struct type of size 0 has no memory
                // array.
                for (TAMemoryType memType : ta.getMemoryTypes()){
                    // Only struct types that own a memory array are considered, because the loops
                    // below index that array.
                    SCClass cl = sc.getClassByName(memType.getType());
                    if (cl != null && memType.getMemSize() > 0){
                        for (SCVariable var : cl.getMembers()){
                            if (var instanceof SCPointer){
                                SCPointer ptr = (SCPointer) var;
                                // A pointer member counts only when its type string equals this
                                // memory type's name exactly.
                                if (ptr.getType().equals(type)){
                                    if (memberMap.get(memType.type) == null){
                                        memberMap.put(memType.type, new LinkedList<>());
                                    }
                                    memberMap.get(memType.type).add(ptr);
                                }
                            }
                        }
                    }
                }

                //Declare the loop counter if necessary
				if (memberMap.size() > 0) {
					// Declared once at the top of the function body, and only when at least one
					// struct loop below uses it.
					ret.append("    int i;" + BR);
				}
				// the globals of the instance locals are also in the declaration; each is
				// rewritten once
				Set<String> instanceLocals = new HashSet<>();
				// Template-local pointers are named through Constants.createDelimitedString of the
				// instance name and the variable name. Each name is recorded so that the pass over
				// the global declaration does not emit a second rewrite for it.
				for (TATemplateInstance ti : ta.getSystemDeclaration().values()) {
					for (TAVariable var : ti.getTemplate().getLocalVarsAsParameters()) {
						if (var instanceof TAAddressPointer) {
							TAAddressPointer tap = (TAAddressPointer) var;
							if (tap.getMemType().equals(type)) {
								String prefixedName = Constants.createDelimitedString(ti.getName(),
										var.getName());
								instanceLocals.add(prefixedName);
								// For a local pointer X this emits "X = reorg[X+1];". Rewriting X
								// twice would map the new address again, so each name must appear
								// once.
								ret.append("    " + prefixedName + " = reorg[" + prefixedName + "+1];" + BR);
							}
						}

					}
				}

				for (TAVariable var : ta.getDeclaration()) {
					if (var instanceof TAAddressPointer) {
						TAAddressPointer tap = (TAAddressPointer) var;
						if (tap.getMemType().equals(type) && !instanceLocals.contains(var.getName())) {
                            ret.append("    " + var.getName() + " = reorg[" + var.getName() + "+1];" + BR);
						}
					} else if (var instanceof TAStructVariable) {
						// the pointer members of a global struct, e.g. a module member
						SCClass cl = sc.getClassByName(((TAStructVariable) var).getType());
						// Each pointer member of this type inside a global struct variable is
						// rewritten in place. For example, variable m with member p gives "m.p =
						// reorg[m.p+1];".
						for (SCVariable member : cl.getMembers()) {
							if (member instanceof SCPointer && member.getType().equals(type)) {
								String field = var.getName() + "." + member.getName();
								ret.append("    " + field + " = reorg[" + field + "+1];" + BR);
							}
						}
					}
				}
                //Print array loops if needed
                for (String structType : memberMap.keySet()){
                    ret.append(BR);
                    ret.append("    //reorganize all address pointers inside datatype "+structType+ BR);
                    ret.append("    for (i = 0; i < "+getMemSizeName(structType)+"; i++) {"+BR);
                    for (SCPointer ptr : memberMap.get(structType)) {
                        ret.append("        "+getMemArrName(structType)+"[i]."+ptr.getName()+" = reorg["+getMemArrName((structType))+"[i]."+ptr.getName()+"+1];"+BR);
                    }
                    ret.append("    }"+BR);
                }
				ret.append("}" + BR);
				ret.append(BR);

				// reorg starts as the identity: index a+1 holds a for every a from -1 to
				// MEMSIZE-1, so all MEMSIZE+1 entries are filled and slots that are not moved keep
				// their addresses.
				ret.append("void defrag_$type$_stack() {" + BR);
				ret.append("	" + VariableConverter.getAddrPtrType(type) + " reorg[$TYPE$_MEMSIZE+1];" + BR);
				ret.append("    int i;" + BR);
				ret.append("    for (i = -1; i < $TYPE$_MEMSIZE; i++) {" + BR);
				ret.append("      reorg[i+1] = i;" + BR);
				ret.append("    }" + BR);
				ret.append("	defrag_$type$_stack_internal(reorg);" + BR);
				ret.append("    reorganize_" + VariableConverter.getAddrPtrType(type) + "(reorg);" + BR);
				ret.append("}" + BR);
				ret.append(BR);

				// find_free_pos calls this when a stack search hits the heap region. Moving heap
				// objects upward frees the low slots below them.
				ret.append("void defrag_$type$_heap() {" + BR);
				ret.append("	" + VariableConverter.getAddrPtrType(type) + " reorg[$TYPE$_MEMSIZE+1];" + BR);
				ret.append("    int i;" + BR);
				ret.append("    for (i = -1; i < $TYPE$_MEMSIZE; i++) {" + BR);
				ret.append("      reorg[i+1] = i;" + BR);
				ret.append("    }" + BR);
				ret.append("	defrag_$type$_heap_internal(reorg);" + BR);
				ret.append("    reorganize_" + VariableConverter.getAddrPtrType(type) + "(reorg);" + BR);
				ret.append("}" + BR);
				ret.append(BR);

				// Runs both compactions on one shared map and then rewrites pointers once. A
				// second separate rewrite would translate the already moved addresses again. The
				// defragmenting array allocator calls this before it retries.
				ret.append("void defrag_$type$() {" + BR);
				ret.append("	" + VariableConverter.getAddrPtrType(type) + " reorg[$TYPE$_MEMSIZE+1];" + BR);
				ret.append("    int i;" + BR);
				ret.append("    for (i = -1; i < $TYPE$_MEMSIZE; i++) {" + BR);
				ret.append("      reorg[i+1] = i;" + BR);
				ret.append("    }" + BR);
				ret.append("	defrag_$type$_stack_internal(reorg);" + BR);
				ret.append("	defrag_$type$_heap_internal(reorg);" + BR);
				ret.append("    reorganize_" + VariableConverter.getAddrPtrType(type) + "(reorg);" + BR);
				ret.append("}" + BR);
			}

			// The cases are tested in order: NULL and tail slots count as corruption and a free
			// slot counts as a double free. Otherwise a dynamic delete on a stack slot, and an
			// array or object delete on the wrong kind of slot, each set their own flag. The
			// function only sets flags; delete_$type$ and delete_arr_$type$ free the slot
			// afterwards in every case. For example, delete_dynamic on a stack object sets
			// MEM_ERR_DELETE_ON_STATIC_VAR and still frees it.
			ret.append("void check_mem_errors_for_delete_$type$(" + VariableConverter.getAddrPtrType(type) + " pos, bool isStatic, bool shouldBeAnArray) {"
					+ BR);
			ret.append("	if (pos == NULL) {" + BR);
			ret.append("		MEM_ERR_CORRUPTED_MEM = true;" + BR);
			ret.append("	} else if (is_free_elem_$type$(pos)) {" + BR);
			ret.append("		MEM_ERR_DOUBLE_FREE = true;" + BR);
			ret.append("	} else if (not is_obj_elem_$type$(pos) && not is_arr_head_elem_$type$(pos)) {" + BR);
			ret.append("		// something went completely wrong :(" + BR);
			ret.append("		// ex: delete somewhere in the middle of an array" + BR);
			ret.append("		MEM_ERR_CORRUPTED_MEM = true;" + BR);
			ret.append("	} else {" + BR);
			ret.append("		if (!isStatic && is_static_elem_$type$(pos)) {" + BR);
			ret.append("			MEM_ERR_DELETE_ON_STATIC_VAR = true;" + BR);
			ret.append("		}" + BR);
			ret.append("		if (shouldBeAnArray) {" + BR);
			ret.append("			if (not is_arr_head_elem_$type$(pos)) {" + BR);
			ret.append("				MEM_ERR_INVALID_ARR_DELETE = true; // shouldn't have called 'delete []' ?" + BR);
			ret.append("			}" + BR);
			ret.append("		} else { // delete normal obj" + BR);
			ret.append("			if (not is_obj_elem_$type$(pos)) {" + BR);
			ret.append("				MEM_ERR_INVALID_OBJ_DELETE = true;" + BR);
			ret.append("			}" + BR);
			ret.append("		}" + BR);
			ret.append("	}" + BR);
			ret.append("}" + BR);
			ret.append(BR);

			ret.append("bool " + getAddrPtrIsInRangeFuncName() + "_$type$(int pos) {" + BR);
			ret.append("	return pos >= 0 && pos < $TYPE$_MEMSIZE;" + BR);
			ret.append("}" + BR);
			ret.append(BR);

			// A tail slot counts as valid here, since only MEM_FREE is rejected after the range
			// test.
			ret.append("bool " + getAddrChkFuncName() + "_$type$(int pos) {" + BR);
			ret.append("	return " + getAddrPtrIsInRangeFuncName() + "_$type$(pos) && $type$MemState[pos] != MEM_FREE;" + BR);
			ret.append("}" + BR);
			ret.append(BR);

			// True only when head is an array head, index is at least 0, and every slot from
			// head+1 to head+index is a tail. For example, with a head at 2 and tails at 3 to 5,
			// index 3 checks slots 3, 4 and 5 and returns true, while index 0 checks nothing and
			// returns true. The range test runs first, so a head+index outside the slots returns
			// false before any state is read.
			ret.append("bool " + getIsArrElemFuncName() + "_$type$(int head, int index) {" + BR);
			ret.append("	int i;" + BR);
			ret.append("	if (head == NULL || !" + getAddrPtrIsInRangeFuncName() + "_$type$(head + index)) {" + BR);
			ret.append("		return false;" + BR);
			ret.append("	}" + BR);
			ret.append("	if (!" + getIsArrHeadElemFuncName() + "_$type$(head)) {" + BR);
			ret.append("		return false;" + BR);
			ret.append("	}" + BR);
			ret.append("	if (index < 0) { // assuming heap/stack arrays grow leftward" + BR);
			ret.append("		return false;" + BR);
			ret.append("	}" + BR);
			ret.append("	for (i = head + 1; i <= head + index; i++) {" + BR);
			ret.append("		if (!" + getIsArrTailElemFuncName() + "_$type$(i)) {" + BR);
			ret.append("			return false;" + BR);
			ret.append("		}" + BR);
			ret.append("	}" + BR);
			ret.append("	return true;" + BR);
			ret.append("}" + BR);
			
		}

		return replace(ret);
	}

	/**
	 * Emits the single-object functions, then the array functions, in private and public groups.
	 * All slot writes go through allocate_and_init_$type$. Public allocation goes through
	 * find_free_pos_and_allocate_and_init_$type$, and every delete goes through the helper checks
	 * before the slot is freed.
	 */
	public String getFunctionDefinitions() {
		StringBuilder ret = new StringBuilder();

		ret.append(BR);
		ret.append("///////////////////" + BR);
		ret.append("// $TYPE$ - private" + BR);
		ret.append("///////////////////" + BR);
		ret.append(BR);

		// Serves both to allocate and to free: passing MEM_FREE with the default value frees the
		// slot and raises the free counter. A NULL position only sets the corruption flag and
		// leaves the slot and counter untouched.
		ret.append("void allocate_and_init_$type$(int memState, " + VariableConverter.getAddrPtrType(type) + " pos, $type$ value) {" + BR);
		ret.append("	if (pos == NULL) {" + BR);
		ret.append("		MEM_ERR_CORRUPTED_MEM = true;" + BR);
		ret.append("	} else {" + BR);
		ret.append("		$type$MemState[pos] = memState;" + BR);
		ret.append("		$type$Mem[pos] = value;" + BR);
		ret.append("        if (memState == MEM_FREE) {" + BR);
		ret.append("            $TYPE$_FREE_MEM++;" + BR);
		ret.append("        } else {" + BR);
		ret.append("            $TYPE$_FREE_MEM--;" + BR);
		ret.append("        }" + BR);
		ret.append("	}" + BR);
		ret.append("}" + BR);
		ret.append(BR);

		ret.append("void allocate_$type$(int memState, " + VariableConverter.getAddrPtrType(type) + " pos) {" + BR);
		ret.append("	allocate_and_init_$type$(memState, pos, DEFAULT_$TYPE$_VALUE);" + BR);
		ret.append("}" + BR);
		ret.append(BR);

		// Returns a free slot for MEM_STATIC_OBJ by scanning up from 0, or for MEM_DYN_OBJ by
		// scanning down from the top. Any other state returns NULL.
		ret.append(VariableConverter.getAddrPtrType(type) + " find_free_pos_$type$(int memState) {" + BR);
		ret.append("	" + VariableConverter.getAddrPtrType(type) + " pos = NULL;" + BR);
		if (Engine.USE_DEFRAGMENTATION) {
			ret.append("	if (memState == MEM_STATIC_OBJ) { // stack" + BR);
			ret.append("		for (pos = 0; pos <= $TYPE$_MEMSIZE - 1; pos++) {" + BR);
			ret.append("			if ($type$MemState[pos] == MEM_FREE) {" + BR);
			ret.append("				return pos;" + BR);
			// Meeting a heap slot before a free one means the stack region is full. Trace with [S,
			// D, F, D]: slot 1 is dynamic, the heap compaction gives [S, F, D, D], and the rescan
			// returns 1. A failed rescan is flagged as corruption, because the caller has already
			// seen a free slot in the counter.
			ret.append("			} else if (is_dynamic_elem_$type$(pos)) {" + BR);
			ret.append("                defrag_$type$_heap();" + BR);
			ret.append("		        for (pos = 0; pos <= $TYPE$_MEMSIZE - 1; pos++) {" + BR);
			ret.append("                    if ($type$MemState[pos] == MEM_FREE) {" + BR);
			ret.append("				        return pos;" + BR);
			ret.append("			        }" + BR);
			ret.append("                }" + BR);
			ret.append("                MEM_ERR_CORRUPTED_MEM = true;" + BR);
			ret.append("				return NULL;" + BR);
			ret.append("            }" + BR);
			ret.append("		}" + BR);
			ret.append("	} else if (memState == MEM_DYN_OBJ) { // heap" + BR);
			ret.append("		for (pos = $TYPE$_MEMSIZE - 1; pos >= 0; pos--) {" + BR);
			ret.append("			if ($type$MemState[pos] == MEM_FREE) {" + BR);
			ret.append("				return pos;" + BR);
			ret.append("			} else if (is_static_elem_$type$(pos)) {" + BR);
			ret.append("                defrag_$type$_stack();" + BR);
			ret.append("		        for (pos = $TYPE$_MEMSIZE - 1; pos >= 0; pos--) {" + BR);
			ret.append("                    if ($type$MemState[pos] == MEM_FREE) {" + BR);
			ret.append("				        return pos;" + BR);
			ret.append("			        }" + BR);
			ret.append("                }" + BR);
			ret.append("                MEM_ERR_CORRUPTED_MEM = true;" + BR);
			ret.append("				return NULL;" + BR);
			ret.append("            }" + BR);
			ret.append("		}" + BR);
			ret.append("	}" + BR);
			ret.append("	return NULL;" + BR);
		} else{
			// This scan skips over occupied slots of either kind, so with [S, D, F, D] a stack
			// request returns slot 2, above a heap object.
			ret.append("	if (memState == MEM_STATIC_OBJ) { // stack" + BR);
			ret.append("		for(pos = 0; pos <= $TYPE$_MEMSIZE - 1; pos++) {" + BR);
			ret.append("			if ($type$MemState[pos] == MEM_FREE) {" + BR);
			ret.append("				return pos;" + BR);
			ret.append("			}" + BR);
			ret.append("		}" + BR);
			ret.append("	} else if (memState == MEM_DYN_OBJ) { // heap" + BR);
			ret.append("		for(pos = $TYPE$_MEMSIZE - 1; pos >= 0; pos--) {" + BR);
			ret.append("			if ($type$MemState[pos] == MEM_FREE) {" + BR);
			ret.append("				return pos;" + BR);
			ret.append("			}" + BR);
			ret.append("		}" + BR);
			ret.append("	}" + BR);
			ret.append("	return NULL;" + BR);
		}
		ret.append("}" + BR);
		ret.append(BR);

		// A counter of 0 sets both not-enough flags and returns NULL before any search. When the
		// counter is above 0 but the search finds nothing, the counter and the states disagree, so
		// this is flagged as corruption and NULL is returned unwritten.
		ret.append(VariableConverter.getAddrPtrType(type)
				+ " find_free_pos_and_allocate_and_init_$type$(int memState, $type$ value) {" + BR);
		ret.append("	" + VariableConverter.getAddrPtrType(type) + " pos;" + BR);
		ret.append("	if ($TYPE$_FREE_MEM == 0) {" + BR);
		ret.append("		MEM_ERR_NOT_ENOUGH_MEM = true;" + BR);
		ret.append("		MEM_ERR_NOT_ENOUGH_MEM_$TYPE$ = true;" + BR);
		ret.append("		return NULL;" + BR);
		ret.append("	}" + BR);
		ret.append("	pos = find_free_pos_$type$(memState);" + BR);
		ret.append("	if (pos == NULL) {" + BR);
		ret.append("		MEM_ERR_CORRUPTED_MEM = true;" + BR);
		ret.append("	} else {" + BR);
		ret.append("		allocate_and_init_$type$(memState, pos, value);" + BR);
		ret.append("	}" + BR);
		ret.append("	return pos;" + BR);
		ret.append("}" + BR);
		ret.append(BR);

		ret.append(VariableConverter.getAddrPtrType(type) + " find_free_pos_and_allocate_$type$(int memState) {" + BR);
		ret.append("	return find_free_pos_and_allocate_and_init_$type$(memState, " + Constants.getDefaultValueName(type) + ");"
				+ BR);
		ret.append("}" + BR);
		ret.append(BR);

		// isStatic is true from delete_static and false from delete_dynamic. Only the dynamic call
		// can set MEM_ERR_DELETE_ON_STATIC_VAR.
		ret.append("void delete_$type$(" + VariableConverter.getAddrPtrType(type) + " pos, bool isStatic) {" + BR);
		ret.append("	check_mem_errors_for_delete_$type$(pos, isStatic, false);" + BR);
		ret.append("	allocate_and_init_$type$(MEM_FREE, pos, " + Constants.getDefaultValueName(type) + ");" + BR);
		ret.append("}" + BR);

		ret.append("//////////////////" + BR);
		ret.append("// $TYPE$ - public" + BR);
		ret.append("//////////////////" + BR);
		ret.append(BR);

		// The public allocators differ only in the state passed and in whether the caller supplies
		// the initial value. Each returns NULL on failure after the error flags are set.
		ret.append(VariableConverter.getAddrPtrType(type) + " " + getAllocStaticFuncName() + "_$type$() {" + BR);
		ret.append("	return find_free_pos_and_allocate_and_init_$type$(MEM_STATIC_OBJ, "
				+ Constants.getDefaultValueName(type) + ");" + BR);
		ret.append("}" + BR);
		ret.append(BR);

		ret.append(VariableConverter.getAddrPtrType(type) + " " + getAllocDynFuncName() + "_$type$() {" + BR);
		ret.append("	return find_free_pos_and_allocate_and_init_$type$(MEM_DYN_OBJ, " + Constants.getDefaultValueName(type)
				+ ");" + BR);
		ret.append("}" + BR);
		ret.append(BR);

		// The "dummy" argument only selects the "_and_init" name, so this defines
		// allocate_static_and_init_$type$ with a value parameter.
		ret.append(VariableConverter.getAddrPtrType(type) + " " + getAllocStaticFuncName("dummy") + "_$type$($type$ value) {"
				+ BR);
		ret.append("	return find_free_pos_and_allocate_and_init_$type$(MEM_STATIC_OBJ, value);" + BR);
		ret.append("}" + BR);
		ret.append(BR);

		ret.append(VariableConverter.getAddrPtrType(type) + " " + getAllocDynFuncName("dummy") + "_$type$($type$ value) {" + BR);
		ret.append("	return find_free_pos_and_allocate_and_init_$type$(MEM_DYN_OBJ, value);" + BR);
		ret.append("}" + BR);
		ret.append(BR);

		ret.append("void " + getDeleteStaticFuncName() + "_$type$(" + VariableConverter.getAddrPtrType(type) + " pos) {" + BR);
		ret.append("	delete_$type$(pos, true);" + BR);
		ret.append("}" + BR);
		ret.append(BR);

		ret.append("void " + getDeleteDynFuncName() + "_$type$(" + VariableConverter.getAddrPtrType(type) + " pos) {" + BR);
		ret.append("	delete_$type$(pos, false);" + BR);
		ret.append("}" + BR);
		ret.append(BR);
		
		// Both settings of USE_DEFRAGMENTATION emit the same function. It frees one slot without
		// the delete checks and ignores NULL.
		if (!Engine.USE_DEFRAGMENTATION) {
			ret.append("void " + getRemoveFromStackFuncName() + "_$type$(" + VariableConverter.getAddrPtrType(type) + " pos) {" + BR);
			ret.append("	if (pos != NULL) {" + BR);
			ret.append("	    allocate_and_init_$type$(MEM_FREE, pos, " + Constants.getDefaultValueName(type) + ");" + BR);
			ret.append("	}" + BR);
			ret.append("}" + BR);
		} else {
			ret.append("void " + getRemoveFromStackFuncName() + "_$type$(" + VariableConverter.getAddrPtrType(type) + " pos) {" + BR);
			ret.append("	if (pos != NULL) {" + BR);
			ret.append("		allocate_and_init_$type$(MEM_FREE, pos, " + Constants.getDefaultValueName(type) + ");" + BR);
			ret.append("	}" + BR);
			ret.append("}" + BR);
		}

		ret.append(BR);

		ret.append(BR);
		ret.append("/////////////////////////" + BR);
		ret.append("// $TYPE$ ARRAY - private" + BR);
		ret.append("/////////////////////////" + BR);
		ret.append(BR);

		// Finds the first run of length free slots. The stack search goes up from 0, starts the
		// run again at a stack slot and gives up at a heap slot, so a stack array stays below the
		// heap. The heap search mirrors this from the top. A length of 0 or less never matches, so
		// it returns NULL.
		ret.append(VariableConverter.getAddrPtrType(type) + " find_free_pos_arr_$type$(int memState, int length) {" + BR);
		ret.append("	int count = 0;" + BR);
		ret.append("	" + VariableConverter.getAddrPtrType(type) + " pos = -1;" + BR);
		ret.append("	int i = 0;" + BR);
		ret.append("	if (memState == MEM_STATIC_ARR_HEAD) {" + BR);
		ret.append("		for (i = 0; i <= $TYPE$_MEMSIZE - 1; i++) {" + BR);
		ret.append("			if ($type$MemState[i] == MEM_FREE) {" + BR);
		ret.append("				if (count == 0) {" + BR);
		ret.append("					pos = i;" + BR);
		ret.append("				}" + BR);
		ret.append("				count++;" + BR);
		ret.append("				if (count == length) {" + BR);
		ret.append("					return pos;" + BR);
		ret.append("				}" + BR);
		ret.append("			} else if (is_static_elem_$type$(i)) {" + BR);
		ret.append("				count = 0;" + BR);
		ret.append("				pos = NULL;" + BR);
		ret.append("			} else {" + BR);
		ret.append("				return NULL;" + BR);
		ret.append("			}" + BR);
		ret.append("		}" + BR);
		ret.append("	} else if (memState == MEM_DYN_ARR_HEAD) {" + BR);
		ret.append("		for(i = $TYPE$_MEMSIZE - 1; i >= 0; i--) {" + BR);
		ret.append("			if ($type$MemState[i] == MEM_FREE) {" + BR);
		ret.append("				if (count == 0) {" + BR);
		ret.append("					pos = i;" + BR);
		ret.append("				}" + BR);
		ret.append("				count++;" + BR);
		ret.append("				if (count == length) {" + BR);
		// The heap run is found from the top down, so pos is its highest slot. For example, with 8
		// slots and length 3, free slots 7, 6 and 5 give 7 - 3 + 1 = 5, and the head then sits at
		// 5 with the tails at 6 and 7 like a stack array.
		ret.append("					return pos - length + 1; // return the 'lower' index w.r.t. the memArray; + 1 because count starts at 0" + BR);
		ret.append("				}" + BR);
		ret.append("			} else if (is_dynamic_elem_$type$(i)) {" + BR);
		ret.append("				count = 0;" + BR);
		ret.append("				pos = NULL;" + BR);
		ret.append("			} else {" + BR);
		ret.append("				return NULL;" + BR);
		ret.append("			}" + BR);
		ret.append("		}" + BR);
		ret.append("	}" + BR);
		ret.append("	return NULL;" + BR);
		ret.append("}" + BR);
		ret.append(BR);

		// When the free total is at least length but no run exists, the memory is fragmented, and
		// the type-specific flag is set next to the global one. On success the head gets memState
		// and slots pos+1 to pos+length-1 get the matching tail state. Each slot lowers the free
		// counter by one.
		if (!Engine.USE_DEFRAGMENTATION) {
			ret.append(VariableConverter.getAddrPtrType(type) + " " + "allocate_arr_$type$(int memState, int length) {" + BR);
			ret.append("	int i;" + BR);
			ret.append("    " + VariableConverter.getAddrPtrType(type) + " pos;" + BR);
			ret.append("    int tailElemStateType;" + BR);
			ret.append("    if ($TYPE$_FREE_MEM < length) {" + BR);
			ret.append("		MEM_ERR_NOT_ENOUGH_MEM = true;" + BR);
			ret.append("		MEM_ERR_NOT_ENOUGH_MEM_$TYPE$ = true;" + BR);
			ret.append("		return NULL;" + BR);
			ret.append("	}" + BR);
			ret.append("	pos = find_free_pos_arr_$type$(memState, length);" + BR);
			ret.append("	if (pos == NULL) {" + BR);
			ret.append("		MEM_ERR_FRAGMENTED_MEM = true;" + BR);
			ret.append("		MEM_ERR_FRAGMENTED_MEM_$TYPE$ = true;" + BR);
			ret.append("		return NULL;" + BR);
			ret.append("	}" + BR);
			ret.append("	if (memState == MEM_STATIC_ARR_HEAD) {" + BR);
			ret.append("		tailElemStateType = MEM_STATIC_ARR_TAIL;" + BR);
			ret.append("	} else {" + BR);
			ret.append("		tailElemStateType = MEM_DYN_ARR_TAIL;" + BR);
			ret.append("	}" + BR);
			ret.append("	allocate_$type$(memState, pos); // allocate head" + BR);
			ret.append("	for(i = pos + 1; i < (pos + length); i++) {" + BR);
			ret.append("		allocate_$type$(tailElemStateType, i);" + BR);
			ret.append("	}" + BR);
			ret.append("	return pos;" + BR);
			ret.append("}" + BR);
		} else {
			// Here a missing run triggers a full compaction of both regions and one more search. A
			// second failure is flagged as corruption, because the counter check already showed
			// enough free slots in total.
			ret.append(VariableConverter.getAddrPtrType(type) + " " + "allocate_arr_$type$(int memState, int length) {" + BR);
			ret.append("	int i;" + BR);
			ret.append("    " + VariableConverter.getAddrPtrType(type) + " pos;" + BR);
			ret.append("	int tailElemStateType;" + BR);
			ret.append("    if ($TYPE$_FREE_MEM < length) {" + BR);
			ret.append("		MEM_ERR_NOT_ENOUGH_MEM = true;" + BR);
			ret.append("		MEM_ERR_NOT_ENOUGH_MEM_$TYPE$ = true;" + BR);
			ret.append("		return NULL;" + BR);
			ret.append("	}" + BR);
			ret.append("	pos = find_free_pos_arr_$type$(memState, length);" + BR);
			ret.append("	if (pos == NULL) {" + BR);
			ret.append("		defrag_$type$();" + BR);
			ret.append("	    pos = find_free_pos_arr_$type$(memState, length);" + BR);
			ret.append("	}" + BR);
			// There are length free slots, so no run even after compaction is reported as corruption.
			ret.append("	if (pos == NULL) {" + BR);
			ret.append("		MEM_ERR_CORRUPTED_MEM = true;" + BR);
			ret.append("		return NULL;" + BR);
			ret.append("	}" + BR);
			ret.append("	if (memState == MEM_STATIC_ARR_HEAD) {" + BR);
			ret.append("		tailElemStateType = MEM_STATIC_ARR_TAIL;" + BR);
			ret.append("	} else {" + BR);
			ret.append("		tailElemStateType = MEM_DYN_ARR_TAIL;" + BR);
			ret.append("	}" + BR);
			ret.append("	allocate_$type$(memState, pos); // allocate head" + BR);
			ret.append("	for(i = pos + 1; i < (pos + length); i++) {" + BR);
			ret.append("		allocate_$type$(tailElemStateType, i);" + BR);
			ret.append("	}" + BR);
			ret.append("	return pos;" + BR);
			ret.append("}" + BR);
		}
		ret.append(BR);

		// Frees the head, then each following tail slot up to the first non-tail or the end. The
		// next array's head is not a tail, so adjacent arrays stay intact. For example, with [H,
		// T, T, H, T], deleting at 0 frees slots 0 to 2.
		ret.append("void delete_arr_$type$(" + VariableConverter.getAddrPtrType(type) + " pos, bool isStatic) {" + BR);
		ret.append("	int i = pos + 1;" + BR);
		ret.append("	check_mem_errors_for_delete_$type$(pos, isStatic, true);" + BR);
		ret.append("	allocate_and_init_$type$(MEM_FREE, pos, " + Constants.getDefaultValueName(type) + ");" + BR);
		ret.append("	while(i < $TYPE$_MEMSIZE && is_arr_tail_elem_$type$(i)) {" + BR);
		ret.append("		allocate_and_init_$type$(MEM_FREE, i, " + Constants.getDefaultValueName(type) + ");" + BR);
		ret.append("		i++;" + BR);
		ret.append("	}" + BR);
		ret.append("}" + BR);

		ret.append(BR);
		ret.append("////////////////////////" + BR);
		ret.append("// $TYPE$ ARRAY - public" + BR);
		ret.append("////////////////////////" + BR);
		ret.append(BR);

		ret.append(VariableConverter.getAddrPtrType(type) + " " + getAllocStaticArrFuncName() + "_$type$(int length) {" + BR);
		ret.append("	return allocate_arr_$type$(MEM_STATIC_ARR_HEAD, length);" + BR);
		ret.append("}" + BR);
		ret.append(BR);

		ret.append(VariableConverter.getAddrPtrType(type) + " " + getAllocDynArrFuncName() + "_$type$(int length) {" + BR);
		ret.append("	return allocate_arr_$type$(MEM_DYN_ARR_HEAD, length);" + BR);
		ret.append("}" + BR);
		ret.append(BR);

		ret.append("void " + getDeleteStaticArrFuncName() + "_$type$(" + VariableConverter.getAddrPtrType(type) + " pos) {" + BR);
		ret.append("	delete_arr_$type$(pos, true);" + BR);
		ret.append("}" + BR);
		ret.append(BR);

		ret.append("void " + getDeleteDynArrFuncName() + "_$type$(" + VariableConverter.getAddrPtrType(type) + " pos) {" + BR);
		ret.append("	delete_arr_$type$(pos, false);" + BR);
		ret.append("}" + BR);
		ret.append(BR);

		// Frees an array like delete_arr_$type$ does, but skips the delete checks and does nothing
		// for NULL.
		ret.append("void " + getRemoveArrFromStackFuncName() + "_$type$(" + VariableConverter.getAddrPtrType(type) + " pos) {" + BR);
		ret.append("	int i = pos + 1;" + BR);
		ret.append("	if (pos != NULL) {" + BR);
		ret.append("		allocate_and_init_$type$(MEM_FREE, pos, " + Constants.getDefaultValueName(type) + ");" + BR);
		ret.append("		while(i < $TYPE$_MEMSIZE && is_arr_tail_elem_$type$(i)) {" + BR);
		ret.append("			allocate_and_init_$type$(MEM_FREE, i, " + Constants.getDefaultValueName(type) + ");" + BR);
		ret.append("			i++;" + BR);
		ret.append("		}" + BR);
		ret.append("	}" + BR);
		ret.append("}" + BR);
		ret.append(BR);

		// Writes only the value at pos. The slot state and the free counter are left unchanged,
		// and NULL sets the corruption flag.
		ret.append("void " + getInitArrayElemFuncName() + "_$type$(" + VariableConverter.getAddrPtrType(type)
				+ " pos, $type$ value) {" + BR);
		ret.append("	if (pos == NULL) {" + BR);
		ret.append("		MEM_ERR_CORRUPTED_MEM = true;" + BR);
		ret.append("	} else {" + BR);
		ret.append("		" + getMemArrName(type) + "[pos] = value;" + BR);
		ret.append("	}" + BR);
		ret.append("}" + BR);

		// The markers are substituted only at the end, so every template line above can use
		// $type$, $TYPE$ and the other markers freely.
		return replace(ret);
	}

}
