/*
 * Assembles by hand a model of one module whose thread has a struct local, then has Engine write
 * it as UPPAAL with the memory model forced on. main sets the static Engine flags before transform
 * runs, and build needs no flags, so MemoryModelTest calls build directly and sets its own flags.
 */
package de.talletec.pes.sc2uppaal.example;

import de.talletec.pes.state.engine.Engine;
import de.talletec.pes.state.util.CommandLineParser;
import de.talletec.pes.syscir.sc_model.SCClass;
import de.talletec.pes.syscir.sc_model.SCFunction;
import de.talletec.pes.syscir.sc_model.SCPROCESSTYPE;
import de.talletec.pes.syscir.sc_model.SCProcess;
import de.talletec.pes.syscir.sc_model.SCSystem;
import de.talletec.pes.syscir.sc_model.SCVariable;
import de.talletec.pes.syscir.sc_model.expressions.ConstantExpression;
import de.talletec.pes.syscir.sc_model.expressions.Expression;
import de.talletec.pes.syscir.sc_model.expressions.FunctionCallExpression;
import de.talletec.pes.syscir.sc_model.variables.SCClassInstance;
import de.talletec.pes.syscir.sc_model.variables.SCPointer;

import java.util.Arrays;

/**
 * Builds the SystemC model of this design through the stand-in and writes its UPPAAL model with
 * the memory model (arguments: the output file, default memory_model.uppaal.xml, then options of
 * Engine.setFlags such as -defrag):
 *
 * <pre>
 * struct item { int v; int *p; };
 * SC_MODULE(holder) {
 *   item last; int *cur;
 *   void run() { item tmp; wait(10, SC_NS); }
 *   SC_CTOR(holder) { SC_THREAD(run); }
 * };
 * int sc_main(int, char*[]) { holder h("h"); sc_start(); return 0; }
 * </pre>
 *
 * The memory types are int and item; the member last is a struct, cur and item's p address
 * pointers into the ints, and run's local tmp is allocated on item's stack when run starts and
 * taken off it when run ends.
 */
public class MemoryModel {

	public static void main(String[] args) {
		// A static flag: it stays on for every later Engine in the same JVM, which is why
		// MemoryModelTest resets it in tearDown.
		Engine.ALWAYS_USE_MEM_MODEL = true;
		Engine.setFlags(CommandLineParser.parseArgs(args));
		// The first argument is the output file only if it does not start with '-': args
		// {"-defrag"} writes memory_model.uppaal.xml, args {"out.xml", "-defrag"} writes out.xml.
		new Engine().transform(build(), args.length > 0 && !args[0].startsWith("-") ? args[0] : "memory_model.uppaal.xml", false, false);
	}

	/**
	 * @return The SystemC model of the design.
	 */
	public static SCSystem build() {
		SCSystem sc = new SCSystem();
		SCClass item = new SCClass("item", false, false);
		item.addMember(new SCVariable("v", "int"));
		// p is an SCPointer to int, so it becomes an int_addr_t field, as the typedef {int v;
		// int_addr_t p;} that the test expects shows.
		item.addMember(new SCPointer("p", "int"));
		sc.addClass(item);

		SCClass holder = new SCClass("holder", true, false);
		// The type is given by the name "item", which must match a class added to sc for
		// VariableConverter.isStruct to treat last as a struct.
		holder.addMember(new SCVariable("last", "item"));
		holder.addMember(new SCPointer("cur", "int"));
		SCFunction run = new SCFunction("run", "void");
		run.addLocalVariable(new SCVariable("tmp", "item"));
		// PartialOrderReduction counts a call as a wait only when the called function is named
		// wait and has no class.
		run.addStatement(new FunctionCallExpression(null, new SCFunction("wait", "void"),
				Arrays.<Expression>asList(new ConstantExpression(null, "10"), new ConstantExpression(null, "SC_NS"))));
		holder.addMemberFunction(run);
		holder.addProcess(new SCProcess("run", SCPROCESSTYPE.SCTHREAD, run, null));
		sc.addClass(holder);

		// The instance name prefixes every member in the output, e.g. h$last and h$cur.
		sc.addInstance(new SCClassInstance("h", holder));
		return sc;
	}
}
