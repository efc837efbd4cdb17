/*
 * Runs the engine on the counter example and on copies of its syntax tree edited with regular
 * expressions, then asserts on text fragments and on the location structure of the written UPPAAL
 * model. transform deletes any old target, runs Engine.main, checks the output's syntax and
 * returns its text. transformCounter applies the edits and writes a temporary input, then removes
 * both files. Only testWaitOnUnknownName captures standard output, so that it can check a printed
 * message.
 */
package de.talletec.pes.state.test;

import de.talletec.pes.state.engine.Engine;
import de.talletec.pes.state.util.TestUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

/**
 * Translates designs with declarations, calls, if/else, events, timed waits, threads and
 * methods, and checks the written model.
 */
public class CoreTranslationTest extends TestCase {

	private static String transform(String source, String target) throws IOException {
		// Removes a model left over from an earlier run, so a run that writes nothing cannot pass
		// on stale text.
		new File(target).delete();
		Engine.main(new String[] { "-i", source, "-o", target });
		TestUtils.checkSyntax(target);
		return new String(Files.readAllBytes(new File(target).toPath()));
	}

	/**
	 * Translates the counter example with each regular expression replaced once in its syntax
	 * tree by the text that follows it.
	 */
	private static String transformCounter(String... replacements) throws IOException {
		String design = new String(Files.readAllBytes(new File("example/counter/counter.ast.xml").toPath()));
		// Replacements must come in pairs, a pattern at an even index followed by its replacement;
		// only the first match of each pattern is replaced.
		for (int i = 0; i < replacements.length; i += 2) {
			design = design.replaceFirst(replacements[i], replacements[i + 1]);
		}
		File source = File.createTempFile("counter", ".ast.xml");
		Files.write(source.toPath(), design.getBytes());
		try {
			return transform(source.getPath(), source.getPath() + ".uppaal.xml");
		} finally {
			// Runs after transform has read the model or thrown, so both temporary files are
			// removed in either case.
			source.delete();
			new File(source.getPath() + ".uppaal.xml").delete();
		}
	}

	/**
	 * The README's example: two instances of a module with two threads and a method.
	 */
	public void testCounterExample() throws IOException {
		String model = transform("example/counter/counter.ast.xml", "example/counter/counter.uppaal.xml");
		// The fragments cover both instances c1 and c2, starters for the threads and the method,
		// the method's sensitivity to e, and the call to add with its parameter and return. They
		// also cover both guards of the if/else, where > is escaped as &gt;, and the timed
		// notifies.
		String[] expected = { "scheduler = Scheduler();",
				"c1$e = SCEventTemplate(", "c2$thread0$timeoutevent = SCEventTemplate(",
				"c1$thread0$starter = ThreadStarterTemplate(", "c1$thread2$starter = MethodStarterNoInitTemplate(",
				"c2$thread2$sensitive = Counter$thread2$sensitiveTemp(c2$thread2$sensitivechan, c2$e$wait);",
				"<label kind=\"synchronisation\">add$ctrl!</label>", "add$param$x = count",
				"count = add$return", "<label kind=\"guard\">count &gt; 3</label>",
				"<label kind=\"guard\">!(count &gt; 3)</label>", "e$notify!", "e$notify_t = 10", "e$wait?",
				"timeoutevent$notify_t = 5", "count++", "int c2$step := 2;" };
		TestUtils.assertContains(model, expected);
	}

	/**
	 * return x ? x + step : 0: the return transition leaves from the join location of the ?:.
	 */
	public void testReturnOfConditional() throws IOException {
		// Wraps the first return's expression. A questionmark_expression with condition x opens
		// after <return_statement>, and the constant 0 is added as third operand before
		// </return_statement>, so the old expression becomes the middle operand.
		String model = transformCounter("<return_statement>",
				"<return_statement><questionmark_expression><primary_expression><id_expression name=\"x\"/></primary_expression>",
				"</return_statement>", "<primary_expression><constant value=\"0\"/></primary_expression></questionmark_expression></return_statement>");
		// Finds the transition that assigns conditional_val = 0 (the else branch) and captures the
		// id of its target, the join location; the return transition must start there.
		Matcher join = Pattern.compile("<target ref=\"(id\\d+)\"/>\\s*<label kind=\"assignment\">conditional_val = 0<").matcher(model);
		assertTrue(join.find());
		assertTrue(model.contains("<source ref=\"" + join.group(1) + "\"/>"));
	}

	/**
	 * return (x ? 1 : 2) + (step ? 1 : 2): each conditional keeps its value in a result of its own.
	 */
	public void testTwoConditionalsInOneExpression() throws IOException {
		String conditional = "<questionmark_expression><primary_expression><id_expression name=\"%s\"/></primary_expression>"
				+ "<primary_expression><constant value=\"1\"/></primary_expression><primary_expression><constant value=\"2\"/></primary_expression></questionmark_expression>";
		// Replaces the adjacent operands x and step with one conditional each; the second
		// conditional gets its own result, conditional_val1, instead of overwriting the first.
		String model = transformCounter("<primary_expression><id_expression name=\"x\"/></primary_expression>\\s*<primary_expression><id_expression name=\"step\"/></primary_expression>",
				String.format(conditional, "x") + String.format(conditional, "step"));
		assertTrue(model.contains("add$return = conditional_val + conditional_val1<"));
	}

	/**
	 * add calls react, which calls watch, which waits: react consumes time as well, so it is
	 * instantiated for each thread that calls it.
	 */
	public void testCallOfTimeConsumingCallee() throws IOException {
		// Two edits: a call react() is inserted before the first return, inside add, and the first
		// assignment hits = 0 becomes a call watch(). Together they make add reach a wait through
		// two calls.
		String model = transformCounter("<return_statement>",
				"<function_call><id_expression name=\"react\"/><arguments_list/></function_call></block_statement><block_statement><return_statement>",
				"<assignment_expression>\\s*<primary_expression><id_expression name=\"hits\"/></primary_expression>\\s*<assignment_expression_operator name=\"=\"/>\\s*<primary_expression><constant value=\"0\"/></primary_expression>\\s*</assignment_expression>",
				"<function_call><id_expression name=\"watch\"/><arguments_list/></function_call>");
		assertTrue(model.contains("c1$thread0$Counter$react = Counter$react("));
	}

	/**
	 * int Nowhere::f() {}, where Nowhere is neither a module nor a class: the definition is
	 * skipped and the model is written.
	 */
	public void testMethodOfUnknownClass() throws IOException {
		// Prepends a definition of Nowhere::f with an empty body ahead of all other declarations.
		String model = transformCounter("<translation_unit>", "<translation_unit><external_declaration><function_definition>"
				+ "<declaration_specifiers><builtin_type_specifier name=\"int\"/></declaration_specifiers><function_declarator>"
				+ "<qualified_id name=\"f\"><scope_override name=\"Nowhere\"/></qualified_id><parameter_list/></function_declarator>"
				+ "<block/></function_definition></external_declaration>");
		assertTrue(model.contains("c1$thread0$starter = ThreadStarterTemplate("));
	}

	/**
	 * count = 1 + add(count): the return variable alone is reset after it is copied.
	 */
	public void testResetOfReturnInExpression() throws IOException {
		// The group keeps the whitespace before add, so the first call is wrapped into 1 +
		// add(...). The second pair closes the binary_expression after the call that ends the
		// assignment.
		String model = transformCounter("<function_call>(\\s*<id_expression name=\"add\"/>)",
				"<binary_expression operator=\"+\"><primary_expression><constant value=\"1\"/></primary_expression><function_call>$1",
				"</function_call>(\\s*</assignment_expression>)", "</function_call></binary_expression>$1");
		// add$return is reset after it is copied; count, the assigned variable, is not.
		assertTrue(model.contains("count = 1 + add$return, add$return = 0<"));
	}

	/**
	 * wait(e & f) resumes on the event that completes the list, in either order; each event that
	 * leaves another one missing only marks itself. The marks are cleared when the wait begins.
	 */
	public void testWaitOnEventAndList() throws IOException {
		// Declares an event f right after e, and turns the first wait(e) into wait(e & f), written
		// &amp; in the XML.
		String model = transformCounter("<qualified_id name=\"e\"/></init_declarator>",
				"<qualified_id name=\"e\"/></init_declarator><init_declarator><qualified_id name=\"f\"/></init_declarator>",
				"<arguments_list><primary_expression><id_expression name=\"e\"/></primary_expression></arguments_list>",
				"<arguments_list><binary_expression operator=\"&amp;\"><primary_expression><id_expression name=\"e\"/></primary_expression><primary_expression><id_expression name=\"f\"/></primary_expression></binary_expression></arguments_list>");
		// Starting the wait clears both marks along with readyprocs--. If e arrives while f is
		// unmarked, it only marks e; if f arrives after e is marked, the process becomes ready
		// with readyprocs++. The \n between labels ties guard, synchronisation and assignment to
		// one transition.
		String[] expected = { "readyprocs--, e$notified = 0, f$notified = 0",
				"<label kind=\"guard\">!(f$notified)</label>\n<label kind=\"synchronisation\">e$wait?</label>\n<label kind=\"assignment\">e$notified = 1<",
				"<label kind=\"guard\">e$notified</label>\n<label kind=\"synchronisation\">f$wait?</label>\n<label kind=\"assignment\">readyprocs++<" };
		TestUtils.assertContains(model, expected);
	}

	/**
	 * An SC_THREAD with dont_initialize starts on its first trigger and ends when it returns: its
	 * starter leaves the location finished no more.
	 */
	public void testThreadWithoutInitializationEnds() throws IOException {
		String model = transform("example/counter/counter.ast.xml", "example/counter/counter.uppaal.xml");
		// Narrows the model to the ThreadStarterNoInitTemplate section, ending at the first
		// </template> after its name, so that locations of other templates are not matched.
		String starter = model.substring(model.indexOf("<name>ThreadStarterNoInitTemplate</name>"));
		starter = starter.substring(0, starter.indexOf("</template>"));
		Matcher finished = Pattern.compile("<location id=\"(id\\d+)\">\\s*<name>finished<").matcher(starter);
		assertTrue(finished.find());
		// No transition has finished as its source, so that location is final.
		assertFalse(starter.contains("<source ref=\"" + finished.group(1) + "\"/>"));
	}

	/**
	 * add calls react, which the class defines further down: the call is translated all the same.
	 */
	public void testCallOfMethodDefinedLater() throws IOException {
		String model = transformCounter("<return_statement>",
				"<function_call><id_expression name=\"react\"/><arguments_list/></function_call></block_statement><block_statement><return_statement>");
		String add = model.substring(model.indexOf("<name>Counter$add</name>"));
		assertTrue(add.substring(0, add.indexOf("</template>")).contains("react$ctrl!"));
	}

	/**
	 * A wait on a name that is neither an event nor a variable is reported; the model is still
	 * written.
	 */
	public void testWaitOnUnknownName() throws IOException {
		String design = new String(Files.readAllBytes(new File("example/postfix/test_ast.ast.xml").toPath()));
		File source = File.createTempFile("wait", ".ast.xml");
		// String.replace changes every constant 1 into the name nosuch and drops every SC_NS
		// operand, so the wait argument is neither an event nor a variable.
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
		// delete returns true only if the engine wrote the model, and it also removes the file.
		assertTrue(new File(source.getPath() + ".uppaal.xml").delete());
	}
}
