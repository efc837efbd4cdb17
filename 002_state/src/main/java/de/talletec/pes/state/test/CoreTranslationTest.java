package de.talletec.pes.state.test;

import de.talletec.pes.state.engine.Engine;
import de.talletec.pes.state.util.TestUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import junit.framework.TestCase;

/**
 * Translates designs with declarations, calls, if/else, events, timed waits, threads and
 * methods, and checks the written model.
 */
public class CoreTranslationTest extends TestCase {

	private static String transform(String source, String target) throws IOException {
		new File(target).delete();
		Engine.main(new String[] { "-i", source, "-o", target });
		TestUtils.checkSyntax(target);
		return new String(Files.readAllBytes(new File(target).toPath()));
	}

	/**
	 * The README's example: two instances of a module with two threads and a method.
	 */
	public void testCounterExample() throws IOException {
		String model = transform("example/counter/counter.ast.xml", "example/counter/counter.uppaal.xml");
		String[] expected = { "scheduler = Scheduler();",
				"c1$e = SCEventTemplate(", "c2$thread0$timeoutevent = SCEventTemplate(",
				"c1$thread0$starter = ThreadStarterTemplate(", "c1$thread2$starter = MethodStarterNoInitTemplate(",
				"c2$thread2$sensitive = Counter$thread2$sensitiveTemp(c2$thread2$sensitivechan, c2$e$wait);",
				"<label kind=\"synchronisation\">add$ctrl!</label>", "add$param$x = count",
				"count = add$return", "<label kind=\"guard\">count &gt; 3</label>",
				"<label kind=\"guard\">!(count &gt; 3)</label>", "e$notify!", "e$notify_t = 10", "e$wait?",
				"timeoutevent$notify_t = 5", "count++", "int c2$step := 2;" };
		for (String s : expected) {
			assertTrue("missing " + s, model.contains(s));
		}
	}

	/**
	 * A wait on a name that is neither an event nor a variable is reported; the model is still
	 * written.
	 */
	public void testWaitOnUnknownName() throws IOException {
		String design = new String(Files.readAllBytes(new File("example/postfix/test_ast.ast.xml").toPath()));
		File source = File.createTempFile("wait", ".ast.xml");
		Files.write(source.toPath(), design.replace("<constant value=\"1\"/>", "<id_expression name=\"nosuch\"/>")
				.replace("<primary_expression><id_expression name=\"SC_NS\"/></primary_expression>", "").getBytes());
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			transform(source.getPath(), source.getPath() + ".uppaal.xml");
		} finally {
			System.setOut(out);
			source.delete();
		}
		assertTrue(log.toString().contains("Illegal argument in wait statement."));
		assertTrue(new File(source.getPath() + ".uppaal.xml").delete());
	}
}
