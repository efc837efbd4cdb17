/*
 * Tests of the function optimizer on the SystemC-model path. Each test builds a small SCSystem,
 * sets Engine's static flags, transforms the system and checks the result: the written UPPAAL
 * text, cut into pieces by simple markers, or the TAModel itself. The flags are static and shared
 * by every test in the JVM, so tearDown clears them after each test. The system model helpers at
 * the bottom build expressions the way the frontend would, and SystemModelTest.transform does the
 * writing and the syntax check.
 */
package de.talletec.pes.sc2uppaal.test;

import de.talletec.pes.sc2uppaal.engine.Transformer;
import de.talletec.pes.sc2uppaal.example.ProducerConsumer;
import de.talletec.pes.sc2uppaal.optimization.OmtOptimizer;
import de.talletec.pes.state.engine.Engine;
import de.talletec.pes.state.model.Constants;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATransition;
import de.talletec.pes.state.util.CommandLineParser;
import de.talletec.pes.syscir.sc_model.SCClass;
import de.talletec.pes.syscir.sc_model.SCFunction;
import de.talletec.pes.syscir.sc_model.SCPROCESSTYPE;
import de.talletec.pes.syscir.sc_model.SCProcess;
import de.talletec.pes.syscir.sc_model.SCSystem;
import de.talletec.pes.syscir.sc_model.SCVariable;
import de.talletec.pes.syscir.sc_model.expressions.BinaryExpression;
import de.talletec.pes.syscir.sc_model.expressions.ConstantExpression;
import de.talletec.pes.syscir.sc_model.expressions.EventNotificationExpression;
import de.talletec.pes.syscir.sc_model.expressions.Expression;
import de.talletec.pes.syscir.sc_model.expressions.FunctionCallExpression;
import de.talletec.pes.syscir.sc_model.expressions.ReturnExpression;
import de.talletec.pes.syscir.sc_model.expressions.SCVariableExpression;
import de.talletec.pes.syscir.sc_model.variables.SCClassInstance;
import de.talletec.pes.syscir.sc_model.variables.SCEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

/**
 * The function optimizer (OmtOptimizer, options -omt and -mem) on the SystemC-model path.
 */
public class OptimizerTest extends TestCase {

	@Override
	protected void tearDown() {
		// The flags are static fields, so a value set by one test, directly or through
		// Engine.setFlags, would carry over into every later test without this reset.
		Engine.ALWAYS_USE_MEM_MODEL = false;
		Engine.USE_OMT_OPTIMIZER = false;
	}

	private static String declaration(String model) {
		// Cuts at the first closing declaration tag, so the result is the global declaration only
		// if that tag comes first. If the tag is missing, indexOf gives -1 and substring throws.
		return model.substring(0, model.indexOf("</declaration>"));
	}

	private static String template(String model, String name) {
		// Starts at the template's name tag. An unknown name gives -1 here and substring throws,
		// which fails the test.
		String t = model.substring(model.indexOf("<name>" + name + "</name>"));
		// Cuts at the first closing template tag after the name, so the text of later templates is
		// excluded.
		return t.substring(0, t.indexOf("</template>"));
	}

	/**
	 * Asserts that the first transition of the template with the label has no other label.
	 */
	private static void assertSingleLabel(String template, String label) {
		// The first piece is the text before any transition. Every other piece starts with one
		// transition's content and runs to the next transition.
		for (String transition : template.split("<transition>")) {
			if (transition.contains(label)) {
				// Split pieces number one more than the occurrences, so one label gives 2 pieces
				// and a count of 1. The transition text serves as the failure message.
				assertEquals(transition, 1, transition.split("<label").length - 1);
				return;
			}
		}
		fail("no transition with " + label);
	}

	public void testMemoryModelOff() throws IOException {
		// Only -omt is given, so ALWAYS_USE_MEM_MODEL stays false from tearDown, which is the case
		// the optimizer is expected to refuse.
		Engine.setFlags(CommandLineParser.parseArgs(new String[] { "-omt" }));
		PrintStream out = System.out;
		// The optimizer reports through System.out, so stdout is captured into this buffer with
		// autoflush on.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		String model;
		try {
			model = SystemModelTest.transform(ProducerConsumer.build(), false, false);
		} finally {
			// Restored in finally so a throwing transform does not leave stdout redirected for
			// later tests.
			System.setOut(out);
		}
		assertTrue(log.toString().contains("ERROR OmtOptimizer: This optimizer can be used currently only of the memory model is always on"));
		// When the optimizer refuses, no "$fn" declaration function may be written, and the call
		// of next stays a channel handshake.
		assertFalse(model.contains("$fn"));
		assertTrue(template(model, "producer$run").contains("next$ctrl!"));
	}

	/**
	 * m: leaf(a) returns a + v; mid() calls leaf; pause() waits, late() calls pause, signal()
	 * notifies e, relay() calls signal, outer() calls relay; the thread run calls leaf, mid,
	 * signal, late and outer.
	 */
	public void testWhichFunctions() throws IOException {
		SCClass m = new SCClass("m", true, false);
		SCVariable v = new SCVariable("v", "int");
		SCVariable a = new SCVariable("a", "int");
		SCEvent e = new SCEvent("e");
		m.addMember(v);
		m.addEvent(e);
		// leaf reads its parameter a and the member v. Its generated function must therefore take
		// v by reference and a by value.
		SCFunction leaf = function(m, "leaf", "int", new ReturnExpression(null, new BinaryExpression(null, var(a), "+", var(v))));
		leaf.addParameter(a);
		SCFunction mid = function(m, "mid", "void", assign(v, call(leaf, new ConstantExpression(null, "1"))));
		SCFunction pause = function(m, "pause", "void",
				call(new SCFunction("wait", "void"), new ConstantExpression(null, "5"), new ConstantExpression(null, "SC_NS")));
		SCFunction late = function(m, "late", "void", call(pause));
		SCFunction signal = function(m, "signal", "void", new EventNotificationExpression(null, var(e), Collections.<Expression>emptyList()));
		// relay is reachable only through outer, so it checks that a notify two calls deep still
		// keeps outer as a template.
		SCFunction outer = function(m, "outer", "void", call(function(m, "relay", "void", call(signal))));
		// run assigns leaf's result, then calls mid, signal, late and outer. These are the cases
		// checked: a pure function, a caller of one, a notifier, a caller of a waiting function,
		// and a two-level caller of a notifier.
		SCFunction run = function(m, "run", "void", assign(v, call(leaf, new ConstantExpression(null, "2"))), call(mid), call(signal), call(late),
				call(outer));
		m.addProcess(new SCProcess("run", SCPROCESSTYPE.SCTHREAD, run, null));
		SCSystem sc = new SCSystem();
		sc.addClass(m);
		sc.addInstance(new SCClassInstance("top", m));
		// Both flags are set directly. The memory model must always be on, or the optimizer
		// refuses as in testMemoryModelOff.
		Engine.ALWAYS_USE_MEM_MODEL = true;
		Engine.USE_OMT_OPTIMIZER = true;

		String model = SystemModelTest.transform(sc, false, false);
		String declaration = declaration(model);
		// In the escaped XML, &amp; is the reference marker. Member v comes first as a reference
		// parameter, then leaf's own parameter a.
		int leafAt = declaration.indexOf("int m$leaf$fn(int &amp;v, int a) {\n\treturn a + v;");
		assertTrue(leafAt >= 0);
		// mid must be declared after leaf, because it calls leaf, passing v on as m$leaf$fn(v, 1).
		assertTrue(declaration.indexOf("void m$mid$fn(int &amp;v) {\n\tv = m$leaf$fn(v, 1);") > leafAt);
		// Functions that wait or notify, or reach such a function through calls, stay templates
		// and get no "$fn" function. So does the process function run.
		for (String kept : new String[] { "pause", "late", "signal", "relay", "outer", "run" }) {
			assertFalse(kept, declaration.contains("m$" + kept + "$fn"));
		}
		String thread = template(model, "m$run");
		// The call becomes one transition whose only label is the assignment to leaf$return, with
		// no guard or synchronisation beside it.
		assertSingleLabel(thread, "<label kind=\"assignment\">leaf$return = m$leaf$fn(v, 2)</label>");
		assertSingleLabel(thread, "<label kind=\"assignment\">m$mid$fn(v)</label>");
		// No handshake may remain with the replaced functions. The kept ones are still called over
		// their ctrl channels, checked next.
		assertFalse(thread.contains("leaf$ctrl!") || thread.contains("mid$ctrl!"));
		assertTrue(thread.contains("signal$ctrl!") && thread.contains("late$ctrl!") && thread.contains("outer$ctrl!"));
		assertTrue(template(model, "m$late").contains("pause$ctrl!"));
	}

	/**
	 * The optimizer alone replaces the call of leaf in run: no transition of run is left from or
	 * to the location it removes.
	 */
	public void testCallReplaced() {
		SCClass m = new SCClass("m", true, false);
		SCFunction run = function(m, "run", "void", call(function(m, "leaf", "int", new ReturnExpression(null, new ConstantExpression(null, "1")))));
		m.addProcess(new SCProcess("run", SCPROCESSTYPE.SCTHREAD, run, null));
		SCSystem sc = new SCSystem();
		sc.addClass(m);
		sc.addInstance(new SCClassInstance("top", m));
		Engine.ALWAYS_USE_MEM_MODEL = true;
		// The writing step is skipped: predefined constants first, then the transformation, then
		// the optimizer called directly, so USE_OMT_OPTIMIZER is not needed.
		TAModel ta = new TAModel();
		Constants.createPredefined(ta);
		new Transformer().transform(sc, ta);
		new OmtOptimizer().run(ta);
		TATemplate thread = ta.getTemplate("m$run");
		// Every transition must start and end at a location the template still holds. This shows
		// the transitions around the call's removed location were rewired rather than left
		// dangling.
		for (TATransition t : thread.getTransitions()) {
			assertTrue(thread.getLocations().contains(t.getStart()) && thread.getLocations().contains(t.getEnd()));
		}
	}

	/**
	 * Statements are added in argument order. The function is also registered with the class, so
	 * the transformer sees it as a member function.
	 */
	private static SCFunction function(SCClass scclass, String name, String returnType, Expression... body) {
		SCFunction f = new SCFunction(name, returnType);
		for (Expression statement : body) {
			f.addStatement(statement);
		}
		scclass.addMemberFunction(f);
		return f;
	}

	private static Expression var(SCVariable variable) {
		return new SCVariableExpression(null, variable);
	}

	private static Expression assign(SCVariable variable, Expression value) {
		return new BinaryExpression(null, var(variable), "=", value);
	}

	private static FunctionCallExpression call(SCFunction function, Expression... args) {
		// Arrays.asList gives a fixed-size list backed by the argument array.
		return new FunctionCallExpression(null, function, Arrays.asList(args));
	}
}
