/*
 * Runs the translation engine in-process on the channel examples, some edited as text first, and
 * asserts on fragments of the written UPPAAL model and on the printed messages. Every test goes
 * through transform, which writes the design to a temporary file, captures standard output around
 * Engine.main, checks the output's syntax and returns the model text. The messages land in the log
 * field, which the next transform call replaces, so a test must check log right after the run it
 * concerns.
 */
package de.talletec.pes.state.test;

import de.talletec.pes.state.engine.Engine;
import de.talletec.pes.state.util.TestUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import junit.framework.TestCase;

/**
 * Translates the channel examples (sc_fifo, sc_signal, sc_clock, ports and their binding, the
 * testbench file) and checks the written model and the reported errors.
 */
public class ChannelTranslationTest extends TestCase {

	/**
	 * Messages of the latest transform only; each call overwrites it.
	 */
	private String log;

	/**
	 * Transforms the design into a temporary file, checks its syntax and keeps the printed
	 * messages in log.
	 * 
	 * @param design The design text.
	 * @param tb The testbench file or null.
	 * @return The written model.
	 */
	private String transform(String design, String tb) throws IOException {
		File in = File.createTempFile("channel", ".ast.xml");
		File out = new File(in.getPath() + ".uppaal.xml");
		Files.write(in.toPath(), design.getBytes());
		// With tb null the last two entries are "-tb" and null; Arrays.copyOf(args, 4) below keeps
		// only the input and output options, so the engine never receives a null argument.
		String[] args = { "-i", in.getPath(), "-o", out.getPath(), "-tb", tb };
		PrintStream stdout = System.out;
		ByteArrayOutputStream messages = new ByteArrayOutputStream();
		System.setOut(new PrintStream(messages, true));
		try {
			Engine.main(tb == null ? Arrays.copyOf(args, 4) : args);
		} finally {
			System.setOut(stdout);
			in.delete();
		}
		log = messages.toString();
		TestUtils.checkSyntax(out.getPath());
		String model = new String(Files.readAllBytes(out.toPath()));
		out.delete();
		return model;
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	/**
	 * The calls through sc_fifo_out/sc_fifo_in ports start the read/write templates bound to the
	 * members of the fifo instance.
	 */
	public void testFifoThroughPorts() throws IOException {
		String model = transform(read("example/sc_fifo/1prod1cons_ast.ast.xml"), null);
		// Fifo members become globals prefixed with the instance name. Each thread's calls through
		// a port get their own read or write template instance, named by instance, thread, port
		// and channel and fed with fifo's members. The handshake fragments on both sides of the
		// call are also expected.
		TestUtils.assertContains(model, "int fifo$buf[16];", "int fifo$free := 16;",
				"prod$thread0$out$sc_fifo$write = sc_fifo$write(fifo$buf, fifo$size, fifo$free,",
				"cons$thread0$in$sc_fifo$read = sc_fifo$read(fifo$buf, fifo$size, fifo$free,",
				"out$write$ctrl!", "out$write$param$v = n", "in$read$ctrl!", "v = in$read$return",
				"write$ctrl?", "read$ctrl?", "buf[((first + size) - free) % size] = v");
	}

	/**
	 * sc_fifo&lt;int&gt; req(4) gets its own copy of the fifo module; writes to a signal request
	 * an update, and the method sensitive to the signal port waits on its change event.
	 */
	public void testSizedFifoAndSignal() throws IOException {
		String model = transform(read("example/pkt_switch/pkt_switch_1m1s/pkt_switch.ast.xml"), null);
		// The fifo of size 4 gets the template sc_fifo__4 and arrays of 4 elements. Signal s0 gets
		// an UpdateStarterTemplate, and the sensitive method of s waits on s0's change event.
		TestUtils.assertContains(model, "int req$buf[4];", "int req$size := 4;", "sw$thread0$in$sc_fifo__4$read = sc_fifo__4$read(",
				"s0$UpdateStarterTemplate = UpdateStarterTemplate(s0$requestupdate, s0$update$ctrl);",
				"requestupdate!", "s$thread0$sensitive = slave$thread0$sensitiveTemp(s$thread0$sensitivechan, s0$change$wait);");
	}

	/**
	 * The clock notifies its edge every period; the testbench module is labelled as test module
	 * or as monitor by the testbench file.
	 */
	public void testClockAndTestbench() throws IOException {
		String design = read("example/simple_ABS/ABS_tb_ast.ast.xml");
		String model = transform(design, "example/simple_ABS/ABS.tb");
		TestUtils.assertContains(model, "int clk$period := 10;", "timeoutevent$notify_t = period", "edge$notify_imm!",
				"abs$thread0$sensitive = ABS$thread0$sensitiveTemp(abs$thread0$sensitivechan, clk$edge$wait);",
				"<name>tc_start</name>", "<name>tc_end</name>");
		File tb = File.createTempFile("abs", ".tb");
		// A two-line file replaces the example's own; with it the module's locations are named
		// mon_ rather than tc_.
		Files.write(tb.toPath(), "# output\ntestbench\n".getBytes());
		model = transform(design, tb.getPath());
		tb.delete();
		TestUtils.assertContains(model, "<name>mon_start</name>", "<name>mon_end</name>");
	}

	/**
	 * A port typed by an interface class reaches the method of the channel bound to it; the
	 * interface's method, never defined, has no template.
	 */
	public void testInterfacePort() throws IOException {
		String design = read("example/simple_fifo/prod_cons_ast.ast.xml");
		int read = design.indexOf("<function_declarator><qualified_id name=\"read\"/>");
		// Prepends a class fifo_if holding a void function that carries read's declarator and no
		// body, so its read is declared but never defined.
		design = design.replace("<translation_unit>", "<translation_unit><external_declaration><class_specifier name=\"fifo_if\" "
				+ "keyword=\"class\"><function_definition><declaration_specifiers><builtin_type_specifier name=\"void\"/>"
				+ "</declaration_specifiers>" + design.substring(read, design.indexOf("</function_declarator>", read))
				+ "</function_declarator></function_definition></class_specifier></external_declaration>");
		// Retypes the first "fifo"/> that is followed on the same line by "in", because . does not
		// match a line break; the test relies on this being the type of port in.
		String model = transform(design.replaceFirst("\"fifo\"(/>.*\"in\")", "\"fifo_if\"$1"), null);
		// The call through in still reaches fifo's read on f, the channel bound to the port.
		TestUtils.assertContains(model, "cons$thread0$in$fifo$read = fifo$read(f$data, f$num, f$first, ",
				"consumer$run(cons$c, cons$thread0$run$ctrl, cons$thread0$in$read$ctrl, cons$thread0$in$read$param$c, ");
		assertFalse(model.contains("<name>fifo_if$read</name>"));
	}

	/**
	 * A call through an unbound port, an sc_fifo&lt;double&gt; and an sc_clock without time unit
	 * are reported; the model is still written.
	 */
	public void testErrors() throws IOException {
		String design = read("example/sc_fifo/1prod1cons_ast.ast.xml");
		String binding = "<block_statement><function_call><id_expression name=\"cons\"/>";
		// Cuts out the first block statement that opens with a call on cons, up to and including
		// its first closing tag (18 characters long), which leaves port in unbound.
		String unbound = design.substring(0, design.indexOf(binding))
				+ design.substring(design.indexOf("</block_statement>", design.indexOf(binding)) + 18);
		TestUtils.assertContains(transform(unbound, null), "cons$thread0$consumer$run = consumer$run(");
		TestUtils.assertContains(log, "cons[consumer]: Port in is not connected");
		// Element type int becomes double, which draws two messages: one for the builtin type and
		// one for the fifo.
		transform(design.replace("sc_fifo\"><declaration_specifiers><builtin_type_specifier name=\"int\"",
				"sc_fifo\"><declaration_specifiers><builtin_type_specifier name=\"double\""), null);
		TestUtils.assertContains(log, "Builtin type 'double' is not supported.", "sc_fifo instances can only be of type int or similar types.");
		// Without SC_NS the sc_clock has no time unit, yet its starter is still written.
		TestUtils.assertContains(transform(read("example/simple_ABS/ABS_tb_ast.ast.xml").replace("<id_expression name=\"SC_NS\"/></arguments_list></init_declarator>",
				"</arguments_list></init_declarator>"), null), "clk$thread0$starter = ");
		TestUtils.assertContains(log, "Illegal argument in sc_clock instantiation.");
		// The name period in place of the constant keeps the unit but is reported the same way;
		// since log holds only this run's output, the check below concerns this case alone.
		transform(read("example/simple_ABS/ABS_tb_ast.ast.xml").replace("<constant value=\"10\"/><id_expression name=\"SC_NS\"/></arguments_list></init_declarator>",
				"<id_expression name=\"period\"/><id_expression name=\"SC_NS\"/></arguments_list></init_declarator>"), null);
		TestUtils.assertContains(log, "Illegal argument in sc_clock instantiation.");
	}
}
