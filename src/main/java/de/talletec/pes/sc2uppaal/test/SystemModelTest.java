/*
 * Transformation tests of the SystemC-model path. They build the producer-consumer example or
 * variants of it, write the UPPAAL model with Engine, and look for expected text fragments. The
 * fragments show the naming scheme: globals of an instance get the instance name and a "$" before
 * the member name, and each template instance gets its globals and ctrl channels as arguments. The
 * static transform helper is shared with OptimizerTest and checks the written file's syntax before
 * returning its text.
 */
package de.talletec.pes.sc2uppaal.test;

import de.talletec.pes.sc2uppaal.example.ProducerConsumer;
import de.talletec.pes.state.engine.Engine;
import de.talletec.pes.state.util.TestUtils;
import de.talletec.pes.syscir.sc_model.SCClass;
import de.talletec.pes.syscir.sc_model.SCFunction;
import de.talletec.pes.syscir.sc_model.SCPORTSCSOCKETTYPE;
import de.talletec.pes.syscir.sc_model.SCPROCESSTYPE;
import de.talletec.pes.syscir.sc_model.SCPort;
import de.talletec.pes.syscir.sc_model.SCPortInstance;
import de.talletec.pes.syscir.sc_model.SCProcess;
import de.talletec.pes.syscir.sc_model.SCSocketInstance;
import de.talletec.pes.syscir.sc_model.SCSystem;
import de.talletec.pes.syscir.sc_model.SCVariable;
import de.talletec.pes.syscir.sc_model.expressions.AccessExpression;
import de.talletec.pes.syscir.sc_model.expressions.BinaryExpression;
import de.talletec.pes.syscir.sc_model.expressions.ConstantExpression;
import de.talletec.pes.syscir.sc_model.expressions.Expression;
import de.talletec.pes.syscir.sc_model.expressions.FunctionCallExpression;
import de.talletec.pes.syscir.sc_model.expressions.SCVariableExpression;
import de.talletec.pes.syscir.sc_model.variables.SCClassInstance;
import de.talletec.pes.syscir.sc_model.variables.SCEvent;
import de.talletec.pes.syscir.sc_model.variables.SCKnownType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;

import junit.framework.TestCase;

/**
 * Transforms the SystemC model of the README's example (ProducerConsumer) and variants of it,
 * and checks the written model.
 */
public class SystemModelTest extends TestCase {

	/**
	 * Writes the model of the system with the current Engine settings, checks its syntax and
	 * returns its text; the other tests of the SystemC-model path use it too.
	 */
	static String transform(SCSystem sc, boolean por, boolean urd) throws IOException {
		// A fresh temporary file per call, so tests do not share output.
		File target = File.createTempFile("system", ".uppaal.xml");
		try {
			// por and urd are passed through. The partial-order test shows that with both on,
			// starters and template instances get an extra trailing number.
			new Engine().transform(sc, target.getPath(), por, urd);
			TestUtils.checkSyntax(target.getPath());
			// The text is read before the finally block deletes the file. It is decoded with the
			// platform's default charset.
			return new String(Files.readAllBytes(target.toPath()));
		} finally {
			// Deleted even when the transformation or the syntax check throws.
			target.delete();
		}
	}

	public void testExample() throws IOException {
		// The fragments cover a constant member, a plain variable, event templates including the
		// thread's timeout event, the sensitivity and starter templates, the instantiations of the
		// producer's run and the channel's write, and the expressions inside the templates.
		TestUtils.assertContains(transform(ProducerConsumer.build(), false, false), "const int prod$step := 2;", "int c$value;",
				"c$ev = SCEventTemplate(", "prod$thread0$timeoutevent = SCEventTemplate(",
				"cons$thread0$sensitive = consumer$thread0$sensitiveTemp(cons$thread0$sensitivechan, c$ev$wait);",
				"prod$thread0$starter = ThreadStarterTemplate(prod$thread0$sensitivechan, prod$thread0$run$ctrl);",
				"cons$thread0$starter = MethodStarterNoInitTemplate(cons$thread0$sensitivechan, cons$react$ctrl);",
				"prod$thread0$producer$run = producer$run(prod$step, prod$count, prod$thread0$run$ctrl, prod$next$ctrl, prod$next$param$x, prod$next$return, c$write$ctrl, c$write$param$v,",
				"c$chan$write = chan$write(", "c$UpdateStarterTemplate = UpdateStarterTemplate(c$requestupdate, c$update$ctrl);",
				"next$return = x + step", "got = in$read$return", "timeoutevent$notify_t = 10");
	}

	/**
	 * Starters and function instances get the numbers of their atomic blocks in creation order;
	 * every update starter its request number; the thread "run" of a later instance its starter.
	 */
	public void testPartialOrderAndUpdateRequests() throws IOException {
		SCSystem sc = ProducerConsumer.build();
		// A second chan instance d and a second producer prod2 make the numbering run past the
		// first instance of each kind.
		SCKnownType d = new SCKnownType("d", sc.getClassByName("chan"));
		SCClassInstance prod2 = new SCClassInstance("prod2", sc.getClassByName("producer"));
		sc.addInstance(d);
		sc.addInstance(prod2);
		((SCPortInstance) prod2.getPortSocketInstanceByName("out")).bind(d);
		// The expected numbers are 0 and 1 for the update starters of c and d. Starters and
		// function instances get 0 for prod's thread starter and 1 for producer$run. They get 2
		// for both producer$next and the consumer's starter, and 3 for both consumer$react and
		// prod2's starter.
		TestUtils.assertContains(transform(sc, true, true), "c$UpdateStarterTemplate = UpdateStarterTemplate(c$requestupdate, c$update$ctrl, 0);",
				"d$UpdateStarterTemplate = UpdateStarterTemplate(d$requestupdate, d$update$ctrl, 1);",
				"prod$thread0$starter = ThreadStarterTemplate(prod$thread0$sensitivechan, prod$thread0$run$ctrl, 0);",
				"producer$run(prod$step, prod$count, prod$thread0$run$ctrl, 1,", "producer$next(prod$step, prod$count, prod$next$ctrl, prod$next$param$x, prod$next$return, 2);",
				"cons$thread0$starter = MethodStarterNoInitTemplate(cons$thread0$sensitivechan, cons$react$ctrl, 2);",
				"consumer$react(cons$got, cons$react$ctrl, 3,",
				"prod2$thread0$starter = ThreadStarterTemplate(prod2$thread0$sensitivechan, prod2$thread0$run$ctrl, 3);");
	}

	/**
	 * A constant member set in the constructor from another member names that member's global.
	 */
	public void testConstantFromMember() throws IOException {
		SCSystem sc = ProducerConsumer.build();
		SCClass producer = sc.getClassByName("producer");
		SCVariable limit = new SCVariable("limit", "int");
		// Marked const before its constructor assignment, so it is expected as a const global
		// initialised from the expression.
		limit.setConst(true);
		producer.addMember(limit);
		producer.getConstructor().addStatement(new BinaryExpression(null, new SCVariableExpression(null, limit), "=",
				new BinaryExpression(null, new SCVariableExpression(null, producer.getMembers().get(0)), "+", new ConstantExpression(null, "1"))));
		TestUtils.assertContains(transform(sc, false, false), "const int prod$limit := prod$step + 1;");
	}

	/**
	 * A call through a socket runs the function of the bound socket's owner over its globals, and
	 * a global function called there gets an instance.
	 */
	public void testSocketAndGlobalFunction() throws IOException {
		SCSystem sc = new SCSystem();
		SCFunction twice = new SCFunction("twice", "int");
		sc.addGlobalFunction(twice);
		SCClass target = new SCClass("target", true, false);
		// The target's socket ts is what the initiator's socket is bound to further down.
		target.addPort(new SCPort("ts", "tlm_target_socket<>", SCPORTSCSOCKETTYPE.SC_SOCKET));
		SCVariable mem = new SCVariable("mem", "int");
		target.addMember(mem);
		SCFunction transport = new SCFunction("b_transport", "void");
		// b_transport sets the target's member mem from the result of the global function twice.
		transport.addStatement(new BinaryExpression(null, new SCVariableExpression(null, mem), "=",
				new FunctionCallExpression(null, twice, Collections.<Expression>emptyList())));
		target.addMemberFunction(transport);
		SCClass initiator = new SCClass("initiator", true, false);
		SCPort is = new SCPort("is", "tlm_initiator_socket<>", SCPORTSCSOCKETTYPE.SC_SOCKET);
		initiator.addPort(is);
		SCFunction run = new SCFunction("run", "void");
		// The call goes through the initiator's socket with "->". It must be resolved to the
		// b_transport of the module bound to that socket.
		run.addStatement(new AccessExpression(null, new SCVariableExpression(null, is), "->",
				new FunctionCallExpression(null, transport, Collections.<Expression>emptyList())));
		initiator.addMemberFunction(run);
		initiator.addProcess(new SCProcess("run", SCPROCESSTYPE.SCTHREAD, run, null));
		sc.addClass(target);
		sc.addClass(initiator);
		SCClassInstance ini = new SCClassInstance("ini", initiator);
		SCClassInstance tgt = new SCClassInstance("tgt", target);
		sc.addInstance(ini);
		sc.addInstance(tgt);
		((SCSocketInstance) ini.getPortSocketInstanceByName("is")).bind((SCSocketInstance) tgt.getPortSocketInstanceByName("ts"));
		// ini's run gets tgt's b_transport ctrl channel. The target's function instance works on
		// tgt$mem, and the global twice gets an instance under tgt's prefix.
		TestUtils.assertContains(transform(sc, false, false), "ini$initiator$run = initiator$run(ini$run$ctrl, tgt$b_transport$ctrl);",
				"tgt$target$b_transport = target$b_transport(tgt$mem, tgt$b_transport$ctrl, tgt$twice$ctrl, tgt$twice$return);",
				"tgt$twice = twice(tgt$twice$ctrl, tgt$twice$return);", "mem = twice$return");
	}

	/**
	 * Two instances of host call add, which calls a global function, and reset on their member
	 * acc: each reaches its own acc.
	 */
	public void testSameNamedMemberObjects() throws IOException {
		SCSystem sc = new SCSystem();
		SCFunction twice = new SCFunction("twice", "int");
		sc.addGlobalFunction(twice);
		SCClass counter = new SCClass("counter", true, false);
		SCVariable total = new SCVariable("total", "int");
		counter.addMember(total);
		SCFunction add = new SCFunction("add", "void");
		add.addStatement(new BinaryExpression(null, new SCVariableExpression(null, total), "=",
				new FunctionCallExpression(null, twice, Collections.<Expression>emptyList())));
		SCFunction reset = new SCFunction("reset", "void");
		reset.addStatement(new BinaryExpression(null, new SCVariableExpression(null, total), "=", new ConstantExpression(null, "0")));
		counter.addMemberFunction(add);
		counter.addMemberFunction(reset);
		SCClass host = new SCClass("host", true, false);
		// The same member object acc exists in every host instance. Names must therefore stay
		// apart per host instance, not per member name.
		SCClassInstance acc = new SCClassInstance("acc", counter);
		host.addMember(acc);
		SCFunction run = new SCFunction("run", "void");
		// run calls add, then reset, each through "." on acc.
		for (SCFunction f : new SCFunction[] { add, reset }) {
			run.addStatement(new AccessExpression(null, new SCVariableExpression(null, acc), ".",
					new FunctionCallExpression(null, f, Collections.<Expression>emptyList())));
		}
		host.addMemberFunction(run);
		host.addProcess(new SCProcess("run", SCPROCESSTYPE.SCTHREAD, run, null));
		sc.addClass(counter);
		sc.addClass(host);
		sc.addInstance(new SCClassInstance("a", host));
		sc.addInstance(new SCClassInstance("b", host));
		// Each host instance's run gets its own acc channels. The expected names show that
		// instance b's acc has its own total and its own twice instance.
		TestUtils.assertContains(transform(sc, false, false), "a$host$run = host$run(a$run$ctrl, a$acc$add$ctrl, a$acc$reset$ctrl);",
				"b$host$run = host$run(b$run$ctrl, b$acc$add$ctrl, b$acc$reset$ctrl);",
				"b$acc$counter$add = counter$add(b$acc$total, b$acc$add$ctrl, b$acc$twice$ctrl, b$acc$twice$return);",
				"b$acc$twice = twice(b$acc$twice$ctrl, b$acc$twice$return);");
	}

	/**
	 * A sensitivity entry that is neither a port nor an event stays unbound, and a call through an
	 * unbound port is logged; the model is still written.
	 */
	public void testUnboundSensitivityAndPort() throws IOException {
		SCSystem sc = ProducerConsumer.build();
		// This event is no member of the consumer, so the sensitivity entry cannot be bound.
		sc.getClassByName("consumer").getProcesses().get(0).getSensitivity().add(new SCEvent("nosuch"));
		((SCPortInstance) sc.getInstances().get(1).getPortSocketInstanceByName("out")).getModuleInstances().clear();
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		String model;
		try {
			model = transform(sc, false, false);
		} finally {
			System.setOut(out);
		}
		// The unbound port is only logged. transform still returns a model whose syntax was
		// checked.
		assertTrue(log.toString().contains("instantiateAndBind: could not find class connected to port out"));
		// The unbound sensitivity entry becomes dummybchannel. The unbound call's channel and
		// parameter become dummychannel and dummyinteger16.
		TestUtils.assertContains(model, "consumer$thread0$sensitiveTemp(cons$thread0$sensitivechan, c$ev$wait, dummybchannel);",
				", dummychannel, dummyinteger16, prod$thread0$sensitivechan");
	}
}
