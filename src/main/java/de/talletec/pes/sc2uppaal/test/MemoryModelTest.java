/*
 * Each test builds the MemoryModel example, sometimes extends it, sets the static Engine flags in
 * transform and matches the generated text. tearDown resets the flags and sizes after every test,
 * so nothing set in one test leaks into the next. The expected strings are exact output,
 * whitespace and XML escaping included, so any change to the printed code must update them.
 */
package de.talletec.pes.sc2uppaal.test;

import de.talletec.pes.sc2uppaal.example.MemoryModel;
import de.talletec.pes.state.engine.Engine;
import de.talletec.pes.syscir.sc_model.SCClass;
import de.talletec.pes.syscir.sc_model.SCFunction;
import de.talletec.pes.syscir.sc_model.SCSystem;
import de.talletec.pes.syscir.sc_model.SCVariable;
import de.talletec.pes.syscir.sc_model.expressions.AccessExpression;
import de.talletec.pes.syscir.sc_model.expressions.BinaryExpression;
import de.talletec.pes.syscir.sc_model.expressions.Expression;
import de.talletec.pes.syscir.sc_model.expressions.SCVariableExpression;
import de.talletec.pes.syscir.sc_model.variables.SCArray;
import de.talletec.pes.syscir.sc_model.variables.SCPointer;

import java.io.IOException;

import junit.framework.TestCase;

/**
 * Writes the example MemoryModel (a struct with a pointer member, used as a module member and as
 * a thread's local) with the memory model, and checks the declarations of the memory types.
 */
public class MemoryModelTest extends TestCase {

	@Override
	protected void tearDown() {
		// These fields are static; without the reset, testSizeZero's size 0 for int would carry
		// into later tests.
		Engine.ALWAYS_USE_MEM_MODEL = false;
		Engine.USE_DEFRAGMENTATION = false;
		Engine.MEM_SIZES.clear();
	}

	private static String transform(SCSystem sc, boolean defrag) throws IOException {
		Engine.ALWAYS_USE_MEM_MODEL = true;
		Engine.USE_DEFRAGMENTATION = defrag;
		return SystemModelTest.transform(sc, false, false);
	}

	/**
	 * Asserts that the texts occur in this order.
	 */
	private static void assertInOrder(String model, String... expected) {
		// Each search starts just past the previous match, so the strings must appear in sequence
		// without overlap: in "abb", "ab" is found at 0, then "b" is searched from 2 and found
		// there.
		int from = 0;
		for (String s : expected) {
			int at = model.indexOf(s, from);
			assertTrue("missing in order: " + s, at >= 0);
			from = at + s.length();
		}
	}

	public void testDefragmentation() throws IOException {
		String model = transform(MemoryModel.build(), true);
		// Follows generation order: constants and error flags, then per memory type its size,
		// address type, memory arrays and functions, then template parameters and the
		// instantiation with h's prefixed names.
		assertInOrder(model, "const int MEM_FREE = 0;", "const int NULL = -1;", "bool MEM_ERR_CORRUPTED_MEM = false;",
				"const int INT_MEMSIZE = 4;", "typedef int[NULL, INT_MEMSIZE-1] int_addr_t;", "int intMem[INT_MEMSIZE];",
				"typedef struct {int v; int_addr_t p;} item;", "const item DEFAULT_ITEM_VALUE = {0, NULL};",
				"int[0, 6] itemMemState[ITEM_MEMSIZE];", "item itemMem[ITEM_MEMSIZE];", "item h$last := {0, NULL};",
				"int_addr_t h$cur := NULL;", "item_addr_t h$thread0$holder$run$tmp := NULL;", "bool is_free_elem_int(",
				"void reorganize_int_addr_t(", "h$last.p = reorg[h$last.p+1];", "h$cur = reorg[h$cur+1];",
				"itemMem[i].p = reorg[itemMem[i].p+1];", "int_addr_t allocate_static_int()", "bool is_free_elem_item(",
				"void reorganize_item_addr_t(", "h$thread0$holder$run$tmp = reorg[h$thread0$holder$run$tmp+1];\n}",
				"item_addr_t allocate_static_item()", "void empty_stack_item(", "</declaration>",
				"<parameter>item &amp;last, int_addr_t &amp;cur, chan &amp;run$ctrl, item_addr_t &amp;tmp,",
				"tmp = allocate_static_item()", "empty_stack_item(tmp)",
				"holder$run(h$last, h$cur, h$thread0$run$ctrl, h$thread0$holder$run$tmp,");
		// With defragmentation on, the fragmentation error flag is not declared at all.
		assertFalse(model.contains("MEM_ERR_FRAGMENTED_MEM"));
	}

	/**
	 * Without a free slot in its region a compaction moves nothing, an array allocation without a
	 * run even after compaction returns NULL, and a NULL head has no elements.
	 */
	public void testNoRoom() throws IOException {
		String model = transform(MemoryModel.build(), true);
		// Matches fragments of the compaction loops, the array element test and the array
		// allocation path, tabs and newlines exact.
		assertInOrder(model, "void defrag_int_stack_internal(", "    }\n    stop = !stop;\n    while (!stop) {",
				"void defrag_int_heap_internal(", "    }\n    stop = !stop;\n    while (!stop) {",
				"bool is_arr_elem_int(int head, int index) {\n\tint i;\n\tif (head == NULL || !addr_is_in_range_int(head + index)) {",
				"pos = find_free_pos_arr_int(memState, length);\n\t}\n\tif (pos == NULL) {\n\t\tMEM_ERR_CORRUPTED_MEM = true;\n\t\treturn NULL;\n\t}\n\tif (memState");
	}

	public void testNoDefragmentation() throws IOException {
		String model = transform(MemoryModel.build(), false);
		// Without defragmentation, the global and per-type fragmentation flags appear and run
		// still allocates and frees tmp.
		assertInOrder(model, "bool MEM_ERR_FRAGMENTED_MEM = false;", "bool MEM_ERR_FRAGMENTED_MEM_ITEM = false;",
				"MEM_ERR_FRAGMENTED_MEM_ITEM = true;", "tmp = allocate_static_item()", "empty_stack_item(tmp)");
		assertFalse(model.contains("defrag_") || model.contains("reorganize_"));
	}

	/**
	 * The ints, pointed to but never allocated, get no memory: only their definitions.
	 */
	public void testSizeZero() throws IOException {
		// MEM_SIZES overrides the memory size per type; tearDown clears it again.
		Engine.MEM_SIZES.put("int", 0);
		String model = transform(MemoryModel.build(), true);
		assertInOrder(model, "const int DEFAULT_INT_VALUE = 0;", "const int INT_MEMSIZE = 0;",
				"typedef int[NULL, INT_MEMSIZE-1] int_addr_t;", "typedef struct {int v; int_addr_t p;} item;",
				"item itemMem[ITEM_MEMSIZE];", "void reorganize_item_addr_t(");
		// Each forbidden text is also the assertion message, so a failure names which int memory
		// artefact was generated.
		for (String none : new String[] { "intMemState", "intMem[", "MEM_ERR_NOT_ENOUGH_MEM_INT", "_int(", "reorganize_int_addr_t" }) {
			assertFalse(none, model.contains(none));
		}
	}

	/**
	 * run also has a local array item buf[2], a member item *first and the statement
	 * tmp.v = first-&gt;v: fields are read and written in the memory of item, at the addresses.
	 */
	public void testFieldsThroughAddresses() throws IOException {
		// build returns a new system on every call, so changing it here leaves the other tests
		// unaffected.
		SCSystem sc = MemoryModel.build();
		SCClass holder = sc.getClassByName("holder");
		SCFunction run = holder.getMemberFunctionByName("run");
		SCPointer first = new SCPointer("first", "item");
		holder.addMember(first);
		run.addLocalVariable(new SCArray("buf", "item[2]"));
		// get(0) is v, the first member build adds to item.
		SCVariable v = sc.getClassByName("item").getMembers().get(0);
		run.addStatement(new BinaryExpression(null, new AccessExpression(null, var(run.getLocalVariables().get(0)), ".", var(v)), "=",
				new AccessExpression(null, var(first), "->", var(v))));
		String model = transform(sc, false);
		// Both locals are allocated in one update in declaration order and freed in the same
		// order; field accesses index itemMem by the address.
		assertInOrder(model, "tmp = allocate_static_item(), buf = allocate_static_arr_item(2)", "itemMem[tmp].v = itemMem[first].v",
				"empty_stack_item(tmp), empty_stack_arr_item(buf)");
	}

	private static Expression var(SCVariable variable) {
		return new SCVariableExpression(null, variable);
	}
}
