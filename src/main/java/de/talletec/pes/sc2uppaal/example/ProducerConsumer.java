/*
 * Builds the model objects for a primitive channel and two modules, binds the modules' ports to
 * the channel and lets Engine transform the result. Functions are built before their callers so
 * that a call expression holds the very SCFunction it calls: chan's write and read are reused
 * inside producer's run and consumer's react. Every expression gets a null syntax node through the
 * helpers at the end.
 */
package de.talletec.pes.sc2uppaal.example;

import de.talletec.pes.state.engine.Engine;
import de.talletec.pes.state.util.CommandLineParser;
import de.talletec.pes.syscir.sc_model.SCClass;
import de.talletec.pes.syscir.sc_model.SCFunction;
import de.talletec.pes.syscir.sc_model.SCMODIFIER;
import de.talletec.pes.syscir.sc_model.SCPORTSCSOCKETTYPE;
import de.talletec.pes.syscir.sc_model.SCPort;
import de.talletec.pes.syscir.sc_model.SCPortInstance;
import de.talletec.pes.syscir.sc_model.SCPROCESSTYPE;
import de.talletec.pes.syscir.sc_model.SCProcess;
import de.talletec.pes.syscir.sc_model.SCSystem;
import de.talletec.pes.syscir.sc_model.SCVariable;
import de.talletec.pes.syscir.sc_model.expressions.AccessExpression;
import de.talletec.pes.syscir.sc_model.expressions.BinaryExpression;
import de.talletec.pes.syscir.sc_model.expressions.ConstantExpression;
import de.talletec.pes.syscir.sc_model.expressions.EventNotificationExpression;
import de.talletec.pes.syscir.sc_model.expressions.Expression;
import de.talletec.pes.syscir.sc_model.expressions.FunctionCallExpression;
import de.talletec.pes.syscir.sc_model.expressions.ReturnExpression;
import de.talletec.pes.syscir.sc_model.expressions.SCVariableExpression;
import de.talletec.pes.syscir.sc_model.variables.SCClassInstance;
import de.talletec.pes.syscir.sc_model.variables.SCEvent;
import de.talletec.pes.syscir.sc_model.variables.SCKnownType;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * Builds the SystemC model of this design through the stand-in, as a SystemC front-end would,
 * and writes its UPPAAL model (arguments: the output file, default producer_consumer.uppaal.xml,
 * then options of Engine such as -mem and -omt):
 *
 * <pre>
 * class chan : public sc_prim_channel, public chan_if {
 *   int value; sc_event ev;
 *   void write(int v) { value = v; request_update(); }
 *   int read() { return value; }
 *   void update() { ev.notify(SC_ZERO_TIME); }
 * };
 * SC_MODULE(producer) {
 *   sc_port&lt;chan_if&gt; out; const int step; int count;
 *   int next(int x) { return x + step; }
 *   void run() { count = next(count); out-&gt;write(count); wait(10, SC_NS); }
 *   SC_CTOR(producer) : step(2) { SC_THREAD(run); }
 * };
 * SC_MODULE(consumer) {
 *   sc_port&lt;chan_if&gt; in; int got;
 *   void react() { got = in-&gt;read(); }
 *   SC_CTOR(consumer) { SC_METHOD(react); sensitive &lt;&lt; in; dont_initialize(); }
 * };
 * int sc_main(int, char*[]) { chan c; producer prod("prod"); consumer cons("cons");
 *   prod.out(c); cons.in(c); sc_start(); return 0; }
 * </pre>
 */
public class ProducerConsumer {

	public static void main(String[] args) {
		// Engine's flags are static, so they are set before the Engine is created and transform
		// runs.
		Engine.setFlags(CommandLineParser.parseArgs(args));
		new Engine().transform(build(), args.length > 0 && !args[0].startsWith("-") ? args[0] : "producer_consumer.uppaal.xml", false, false);
	}

	/**
	 * @return The SystemC model of the design.
	 */
	public static SCSystem build() {
		SCSystem sc = new SCSystem();
		// One wait object and one request_update object serve every call to them; neither is added
		// to any class.
		SCFunction wait = new SCFunction("wait", "void");
		SCFunction requestUpdate = new SCFunction("request_update", "void");

		SCClass chan = new SCClass("chan", false, true);
		SCVariable value = new SCVariable("value", "int");
		SCEvent ev = new SCEvent("ev");
		chan.addMember(value);
		chan.addEvent(ev);
		SCFunction write = new SCFunction("write", "void");
		SCVariable v = new SCVariable("v", "int");
		write.addParameter(v);
		// assign builds value = v as a BinaryExpression with the operator "=", not as a separate
		// assignment node.
		write.addStatement(assign(value, var(v)));
		write.addStatement(call(requestUpdate));
		SCFunction read = new SCFunction("read", "int");
		// read returns the same value object that write assigns, so both address the one channel
		// member.
		read.addStatement(new ReturnExpression(null, var(value)));
		SCFunction update = new SCFunction("update", "void");
		update.addStatement(new EventNotificationExpression(null, var(ev), Arrays.<Expression>asList(constant("SC_ZERO_TIME"))));
		chan.addMemberFunction(write);
		chan.addMemberFunction(read);
		chan.addMemberFunction(update);
		sc.addClass(chan);

		SCClass producer = new SCClass("producer", true, false);
		// The port type is only the text sc_port<chan_if>; no class chan_if is added to the model.
		SCPort out = new SCPort("out", "sc_port<chan_if>", SCPORTSCSOCKETTYPE.SC_PORT);
		producer.addPort(out);
		SCVariable step = new SCVariable("step", "int");
		// Being const, step becomes a constant TAInteger in VariableConverter.convertVariable; its
		// only assignment is step = 2 in the constructor.
		step.setConst(true);
		SCVariable count = new SCVariable("count", "int");
		producer.addMember(step);
		producer.addMember(count);
		SCFunction next = new SCFunction("next", "int");
		SCVariable x = new SCVariable("x", "int");
		next.addParameter(x);
		// next reads the member step through its SCVariable object; with step 2, a call with x = 3
		// returns 5.
		next.addStatement(new ReturnExpression(null, new BinaryExpression(null, var(x), "+", var(step))));
		SCFunction run = new SCFunction("run", "void");
		run.addStatement(assign(count, call(next, var(count))));
		// The call to write goes through the port: an AccessExpression with "->" whose left side
		// is out and whose right side is the call write(count).
		run.addStatement(new AccessExpression(null, var(out), "->", call(write, var(count))));
		run.addStatement(call(wait, constant("10"), constant("SC_NS")));
		// The constructor is an SCFunction named like the class; it is set with setConstructor,
		// not added as a member function or process.
		SCFunction producerCtor = new SCFunction("producer", "void");
		producerCtor.addStatement(assign(step, constant("2")));
		producer.addMemberFunction(next);
		producer.addMemberFunction(run);
		producer.setConstructor(producerCtor);
		producer.addProcess(new SCProcess("run", SCPROCESSTYPE.SCTHREAD, run, null));
		sc.addClass(producer);

		SCClass consumer = new SCClass("consumer", true, false);
		SCPort in = new SCPort("in", "sc_port<chan_if>", SCPORTSCSOCKETTYPE.SC_PORT);
		consumer.addPort(in);
		SCVariable got = new SCVariable("got", "int");
		consumer.addMember(got);
		SCFunction react = new SCFunction("react", "void");
		react.addStatement(assign(got, new AccessExpression(null, var(in), "->", call(read))));
		consumer.addMemberFunction(react);
		// DONTINITIALIZE keeps react from running at start: as an SC_METHOD it runs only when
		// something in its sensitivity is notified.
		SCProcess reactProcess = new SCProcess("react", SCPROCESSTYPE.SCMETHOD, react, EnumSet.of(SCMODIFIER.DONTINITIALIZE));
		// The sensitivity to the port is an event named "in", the port's name, not the port
		// object.
		reactProcess.getSensitivity().add(new SCEvent("in"));
		consumer.addProcess(reactProcess);
		sc.addClass(consumer);

		// The channel instance is an SCKnownType over chan, while the modules are
		// SCClassInstances.
		SCKnownType c = new SCKnownType("c", chan);
		SCClassInstance prod = new SCClassInstance("prod", producer);
		SCClassInstance cons = new SCClassInstance("cons", consumer);
		sc.addInstance(c);
		sc.addInstance(prod);
		// Instances are added before the next two lines look up each module's port instance by
		// name and bind it to c; the cast requires the port found to be an SCPortInstance.
		sc.addInstance(cons);
		((SCPortInstance) prod.getPortSocketInstanceByName("out")).bind(c);
		((SCPortInstance) cons.getPortSocketInstanceByName("in")).bind(c);
		return sc;
	}

	private static Expression var(SCVariable variable) {
		return new SCVariableExpression(null, variable);
	}

	private static Expression constant(String text) {
		return new ConstantExpression(null, text);
	}

	/**
	 * e.g. assign(step, constant("2")) gives the expression step = 2.
	 */
	private static Expression assign(SCVariable variable, Expression value) {
		return new BinaryExpression(null, var(variable), "=", value);
	}

	/**
	 * Arrays.asList turns the varargs into a fixed-size list; call(read) gets an empty argument
	 * list.
	 */
	private static FunctionCallExpression call(SCFunction function, Expression... args) {
		return new FunctionCallExpression(null, function, Arrays.asList(args));
	}
}
