/*
 * Turns every non-constructor member function and every global function of a SystemC system into a
 * UPPAAL template. The statement walk runs entirely inside the private constructor, which the
 * static createTemplates invokes once per function. It keeps one cursor location, current: each
 * statement adds transitions from it and moves it on, and a return sets it to null, which ends the
 * walk. The static fields templates, optimizable and system hold the state of the last
 * createTemplates run. They must be filled before any template is built, because call() and
 * isDesignFunction() read them while transitions are added.
 */
package de.talletec.pes.sc2uppaal.engine;

import de.talletec.pes.sc2uppaal.optimization.OmtOptimizer;
import de.talletec.pes.sc2uppaal.tamodel.TAAddressPointer;
import de.talletec.pes.sc2uppaal.tamodel.TAMemoryType;
import de.talletec.pes.sc2uppaal.tamodel.VariableConverter;
import de.talletec.pes.sc2uppaal.tamodel.expressions.TACallUpdateExpression;
import de.talletec.pes.state.model.SCConstants;
import de.talletec.pes.state.model.TABroadcastChannel;
import de.talletec.pes.state.model.TAChannel;
import de.talletec.pes.state.model.TAFunction;
import de.talletec.pes.state.model.TAInteger;
import de.talletec.pes.state.model.TALocation;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATransition;
import de.talletec.pes.state.model.TAVariable;
import de.talletec.pes.state.model.expression.BinaryExpression;
import de.talletec.pes.state.model.expression.ConstantExpression;
import de.talletec.pes.state.model.expression.IncDecExpression;
import de.talletec.pes.state.model.expression.SendReceiveExpression;
import de.talletec.pes.syscir.sc_model.SCClass;
import de.talletec.pes.syscir.sc_model.SCFunction;
import de.talletec.pes.syscir.sc_model.SCParameter;
import de.talletec.pes.syscir.sc_model.SCSystem;
import de.talletec.pes.syscir.sc_model.SCVariable;
import de.talletec.pes.syscir.sc_model.expressions.AccessExpression;
import de.talletec.pes.syscir.sc_model.expressions.EventNotificationExpression;
import de.talletec.pes.syscir.sc_model.expressions.Expression;
import de.talletec.pes.syscir.sc_model.expressions.FunctionCallExpression;
import de.talletec.pes.syscir.sc_model.expressions.ReturnExpression;
import de.talletec.pes.syscir.sc_model.expressions.SCVariableExpression;
import de.talletec.pes.syscir.sc_model.variables.SCArray;
import de.talletec.pes.syscir.sc_model.variables.SCClassInstance;
import de.talletec.pes.syscir.sc_model.variables.SCEvent;
import de.talletec.pes.syscir.sc_model.variables.SCPeq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds one template "Class$f" per member function f from its body. A call is received on
 * "f$ctrl?", which copies the arguments from "f$param$p" into the locals p, and ends with "f$ctrl!"
 * after "f$return" is set. In the body, an assignment is an update; a call of another function g
 * sends on its "g$ctrl" after setting "g$param$p" and waits for "g$ctrl?", and its value is
 * "g$return" ("out$g$..." for a call through the port or member instance out); request_update()
 * sends on "requestupdate"; wait gives the CPU back and waits on an event's "e$wait", on the
 * thread's "sensitive", or on the thread's timeout event for a time; e.notify(...) sends on
 * "e$notify_imm", or on "e$notify" with the delay in "e$notify_t". The names the template uses
 * are its parameters, bound by ClassInstanceTransformer. The return transition of a direct call
 * of a function the OmtOptimizer can turn into a UPPAAL function also carries that call
 * (TACallUpdateExpression). A global function f gets the template "f".
 */
public class FunctionTransformer {
	/**
	 * Joins the parts of a generated name, e.g. "f" + DIV + "ctrl" gives "f$ctrl".
	 */
	private static final String DIV = "$";

	/**
	 * The templates of the last run of createTemplates.
	 */
	private static final Map<SCFunction, TATemplate> templates = new HashMap<SCFunction, TATemplate>();
	/**
	 * The functions of the last run of createTemplates that the OmtOptimizer turns into UPPAAL
	 * functions.
	 */
	private static List<SCFunction> optimizable = new LinkedList<SCFunction>();
	/**
	 * The system of the last run of createTemplates.
	 */
	private static SCSystem system;

	private final SCFunction function;
	private final TATemplate template;
	/**
	 * The location the next statement starts from; null after a return.
	 */
	private TALocation current;
	/**
	 * The address pointers of the function's local objects (memory model), with their variables.
	 */
	private final Map<TAVariable, SCVariable> stackObjects = new LinkedHashMap<TAVariable, SCVariable>();

	/**
	 * Builds and adds to the model the templates of all member functions but the constructors and
	 * of the global functions.
	 */
	public static void createTemplates(SCSystem sc, TAModel ta) {
		// Clearing first means getTemplate answers only for the functions of this run's system.
		templates.clear();
		// isDesignFunction reads this during every constructor call below, so it has to be set
		// before the first template is built.
		system = sc;
		List<SCFunction> functions = new LinkedList<SCFunction>();
		for (SCClass scclass : sc.getClasses()) {
			for (SCFunction f : scclass.getMemberFunctions()) {
				// Constructors get no template, so getTemplate returns null for them.
				if (f != scclass.getConstructor()) {
					functions.add(f);
				}
			}
		}
		// Computed before any template is built because call() checks it while making call
		// transitions. Only member functions are offered to the optimizer.
		optimizable = OmtOptimizer.getOptimizableFunctions(functions);
		for (SCFunction f : functions) {
			// The constructor does all the work; the transformer object is dropped once its
			// template is taken.
			TATemplate t = new FunctionTransformer(f.getSCClass(), f, ta).template;
			templates.put(f, t);
			ta.addTemplate(t);
		}
		for (SCFunction f : sc.getGlobalFunctions()) {
			// A null class gives the template the bare function name and no member or event
			// parameters.
			templates.put(f, new FunctionTransformer(null, f, ta).template);
			ta.addTemplate(templates.get(f));
		}
	}

	/**
	 * @return The template of the function, or null if it has none.
	 */
	public static TATemplate getTemplate(SCFunction function) {
		return templates.get(function);
	}

	/**
	 * @return The interface variables of the function's template, each name starting with
	 *         prefix: "f$ctrl", "f$param$p" per parameter and "f$return" unless it returns void.
	 */
	public static List<TAVariable> getNeededTmplParamsFromFunc(SCFunction function, String prefix) {
		// For example, function "write" with prefix "out$" gives "out$write$ctrl",
		// "out$write$param$v" for a parameter v, and "out$write$return".
		String p = prefix + function.getName() + DIV;
		List<TAVariable> vars = new LinkedList<TAVariable>();
		vars.add(new TAChannel(p + "ctrl"));
		for (SCParameter param : function.getParameters()) {
			vars.add(variable(p + "param" + DIV + param.getVar().getName(), param.getVar().getType()));
		}
		// The return type is compared as text, so every type other than "void" yields a return
		// variable.
		if (!"void".equals(function.getReturnType())) {
			vars.add(variable(p + "return", function.getReturnType()));
		}
		return vars;
	}

	/**
	 * Parameters are added first (members, events, the function's own interface, then cln). After
	 * that come the init location, the entry transition with its parameter copies and stack
	 * allocations, the body, and finally the exit.
	 */
	private FunctionTransformer(SCClass scclass, SCFunction function, TAModel ta) {
		this.function = function;
		if (scclass == null) {
			// a global function (no class, no members) keeps its template: the optimiser takes
			// member functions only
			template = new TATemplate(function.getName());
		} else {
			template = new TATemplate(scclass.getName() + DIV + function.getName());
			template.setFunction(function);
			for (SCVariable member : scclass.getMembers()) {
				// Modules, channels and payload event queues are not passed as parameters; a queue
				// is reached through the "q$notify" names that notify() adds.
				if (member.isNotSCModule() && member.isNotChannel() && !(member instanceof SCPeq)) {
					addParameter(VariableConverter.convertVariable(member));
				}
			}
			for (SCEvent event : scclass.getEvents()) {
				// Each event contributes "e$notify", "e$notify_imm", "e$wait" and "e$notify_t".
				addEventParameters(event.getName() + DIV);
			}
			if (scclass.isPrimitiveChannel()) {
				addParameter(new TABroadcastChannel("requestupdate"));
			}
		}
		for (TAVariable var : getNeededTmplParamsFromFunc(function, "")) {
			addParameter(var);
		}
		// With partial-order reduction, every function template takes the constant block number
		// cln.
		if (ta.isPorActive()) {
			TAInteger cln = new TAInteger("cln");
			cln.setConstant(true);
			addParameter(cln);
		}

		// init is the idle location waiting for a call. The body starts in an urgent location, so
		// no time passes between the call and the first statement.
		TALocation init = template.createLocation();
		template.setInitLocation(init);
		current = template.createUrgentLocation();
		// The false flag makes this a receive, "f$ctrl?". The reply at the end uses true,
		// "f$ctrl!".
		TATransition start = new TATransition(init, current, new SendReceiveExpression(ctrl(), false));
		template.addTransition(start);
		for (SCParameter param : function.getParameters()) {
			SCVariable var = param.getVar();
			template.addLocalVar(variable(var.getName(), var.getType()));
			// For example, parameter x gives the update "x = f$param$x", copied on entry so the
			// caller's slot can be reused.
			start.addUpdateExpression(new BinaryExpression(var.getName(), function.getName() + DIV + "param" + DIV + var.getName(), "="));
		}
		for (SCVariable local : function.getLocalVariables()) {
			// Class instances are transformed as instances, not as variables, so they get no local
			// here.
			if (!(local instanceof SCClassInstance)) {
				TAVariable var = VariableConverter.convertLocalVariable(local);
				if (var instanceof TAAddressPointer) {
					// a parameter bound to a global per instance, which defragmenting rewrites
					template.addParameter(var);
					template.getLocalVarsAsParameters().add(var);
				} else {
					template.addLocalVar(var);
				}
				if (VariableConverter.isStruct(local)) {
					// the object (an array: its elements) is on the stack of its type's memory while
					// the function runs
					boolean array = local instanceof SCArray;
					// The allocation call takes the array size for an array, e.g. "(4)" for four
					// elements, and takes no argument for a single object.
					start.addUpdateExpression(new BinaryExpression(var.getName(), TAMemoryType.getFuncName(
							array ? TAMemoryType.getAllocStaticArrFuncName() : TAMemoryType.getAllocStaticFuncName(),
							local.getTypeWithoutSize()) + "(" + (array ? ((SCArray) local).getSize() : "") + ")", "="));
					// Recorded so that leave() frees the object on every path out of the function.
					stackObjects.put(var, local);
				}
			}
		}
		// Once a return has set current to null, the remaining statements are unreachable and are
		// skipped.
		for (Expression statement : function.getBody()) {
			if (current != null) {
				statement(statement);
			}
		}
		// Falling off the end of the body acts as a return without a value: reply on ctrl, free
		// the stack objects, and go back to init.
		if (current != null) {
			template.addTransition(leave(new TATransition(current, init, new SendReceiveExpression(ctrl(), true))));
		}
	}

	/**
	 * Takes the function's objects off the stack on the transition that ends the function.
	 * 
	 * @return The transition.
	 */
	private TATransition leave(TATransition end) {
		// Every exit transition frees all stack objects, in declaration order because the map is a
		// LinkedHashMap.
		for (Map.Entry<TAVariable, SCVariable> object : stackObjects.entrySet()) {
			end.addUpdateExpression(TAMemoryType.getDeleteExpressionForLocVar(object.getKey(), object.getValue()));
		}
		return end;
	}

	/**
	 * A variable of the type, not constant: a local's initializer is an assignment of the body.
	 */
	private static TAVariable variable(String name, String type) {
		// Wrapping the name and type in a fresh SCVariable lets VariableConverter apply its usual
		// type mapping.
		return VariableConverter.convertVariable(new SCVariable(name, type));
	}

	private String ctrl() {
		return function.getName() + DIV + "ctrl";
	}

	private void statement(Expression statement) {
		if (statement instanceof ReturnExpression) {
			Expression value = ((ReturnExpression) statement).getValue();
			// The value is evaluated before the return transition is built because value() may add
			// call transitions and move current. The return must then start from where those calls
			// end.
			String text = value == null ? null : value(value);
			TATransition back = new TATransition(current, template.getInitLocation(), new SendReceiveExpression(ctrl(), true));
			if (text != null) {
				back.addUpdateExpression(new BinaryExpression(function.getName() + DIV + "return", text, "="));
			}
			template.addTransition(leave(back));
			// Marks the function as finished so the constructor stops walking the body.
			current = null;
		} else if (statement instanceof EventNotificationExpression) {
			notify((EventNotificationExpression) statement);
		} else if (isRoutine(statement, "wait")) {
			waitFor((FunctionCallExpression) statement);
		} else if (isRoutine(statement, "request_update")) {
			step(new SendReceiveExpression("requestupdate", true));
		} else {
			// Evaluated even for a bare call because evaluation adds the call's transitions. For a
			// design call, the resulting "g$return" text is simply not used.
			String text = value(statement);
			// a call of a function of the design is complete; anything else is an update
			Expression call = statement instanceof AccessExpression ? ((AccessExpression) statement).getRight() : statement;
			if (!(call instanceof FunctionCallExpression) || !isDesignFunction(((FunctionCallExpression) call).getFunction())) {
				// For example, "x = x + 1" becomes an unsynchronised transition with that update,
				// and a call of a classless routine becomes an update such as "h(a)".
				step(null).addUpdateExpression(new ConstantExpression(text));
			}
		}
	}

	/**
	 * @return true for a function of the design, called through its template: a member function
	 *         or a global function of the system.
	 */
	private static boolean isDesignFunction(SCFunction f) {
		// Every member function counts. A classless function counts only if it is one of the
		// system's global functions; any other function is written as a plain call.
		return f.getSCClass() != null || system.getGlobalFunctions().contains(f);
	}

	/**
	 * @return true for a call of the SystemC routine of that name.
	 */
	private static boolean isRoutine(Expression e, String name) {
		// Requiring no class keeps a member function named wait or request_update from being taken
		// for the SystemC routine.
		return e instanceof FunctionCallExpression && ((FunctionCallExpression) e).getFunction().getSCClass() == null
				&& ((FunctionCallExpression) e).getFunction().getName().equals(name);
	}

	/**
	 * Adds the transitions of the calls in the expression, in evaluation order, and returns its
	 * UPPAAL text, in which a call of a function of the design is its return variable.
	 */
	private String value(Expression e) {
		// For example, "out.write(v)" is called through "out$write$ctrl" with its value in
		// "out$write$return".
		if (e instanceof AccessExpression && ((AccessExpression) e).getRight() instanceof FunctionCallExpression) {
			AccessExpression access = (AccessExpression) e;
			return call((FunctionCallExpression) access.getRight(), access.getLeft().toStringNoSem() + DIV);
		}
		if (e instanceof FunctionCallExpression) {
			return call((FunctionCallExpression) e, "");
		}
		if (e instanceof AccessExpression && ((AccessExpression) e).getLeft() instanceof SCVariableExpression) {
			// a field of an object of the memory model, through its address
			SCVariable object = ((SCVariableExpression) ((AccessExpression) e).getLeft()).getVar();
			// A local is converted as a local and anything else as a member. Only an address
			// pointer is rewritten, e.g. "p.x" into the memory array of p's type indexed by p,
			// followed by ".x". Other accesses fall through to plain text.
			TAVariable address = function.getLocalVariables().contains(object) ? VariableConverter.convertLocalVariable(object)
					: VariableConverter.convertVariable(object);
			if (address instanceof TAAddressPointer) {
				return TAMemoryType.getMemArrName(object.getTypeWithoutSize()) + "[" + object.getName() + "]."
						+ ((AccessExpression) e).getRight().toStringNoSem();
			}
		}
		if (e instanceof de.talletec.pes.syscir.sc_model.expressions.BinaryExpression) {
			de.talletec.pes.syscir.sc_model.expressions.BinaryExpression be = (de.talletec.pes.syscir.sc_model.expressions.BinaryExpression) e;
			// The left operand is evaluated before the right, so for "f() + g()" f's call
			// transitions come before g's and the text is "f$return + g$return".
			return TAFunction.binaryText(be, value(be.getLeft()), value(be.getRight()));
		}
		// Any other expression is written as its SystemC text.
		return e.toStringNoSem();
	}

	/**
	 * A routine without class (a UPPAAL function) is written as a call; a function of the design
	 * is called through its ctrl channel.
	 * 
	 * @param prefix The name prefix of the call's target, e.g. "out$".
	 * @return The text of the call's value.
	 */
	private String call(FunctionCallExpression call, String prefix) {
		SCFunction callee = call.getFunction();
		List<String> args = new ArrayList<String>();
		// Arguments are evaluated before the call's own transitions, so nested calls run first.
		for (Expression arg : call.getParameters()) {
			args.add(value(arg));
		}
		if (!isDesignFunction(callee)) {
			// A routine outside the design becomes inline text such as "h(a, b)" and adds no
			// transitions.
			return callee.getName() + "(" + String.join(", ", args) + ")";
		}
		String p = prefix + callee.getName() + DIV;
		// The callee's interface names, with the target prefix, become parameters that the
		// instance transformer binds.
		for (TAVariable var : getNeededTmplParamsFromFunc(callee, prefix)) {
			addParameter(var);
		}
		// called is a normal location: the caller waits there, and time may pass, until the callee
		// replies.
		TALocation called = template.createLocation();
		TATransition start = new TATransition(current, called, new SendReceiveExpression(p + "ctrl", true));
		// Bounded by both lists, so extra arguments are dropped and a parameter without an
		// argument gets no assignment.
		for (int i = 0; i < args.size() && i < callee.getParameters().size(); i++) {
			start.addUpdateExpression(new BinaryExpression(p + "param" + DIV + callee.getParameters().get(i).getVar().getName(), args.get(i), "="));
		}
		template.addTransition(start);
		current = template.createUrgentLocation();
		// The callee replies on the same ctrl channel. The reply is received here, and the walk
		// continues from a new urgent location.
		TATransition back = new TATransition(called, current, new SendReceiveExpression(p + "ctrl", false));
		template.addTransition(back);
		// the optimizer finds the callee's ctrl channel by name, so only a direct call can be
		// replaced
		if (prefix.isEmpty() && optimizable.contains(callee)) {
			// The call inserted below uses the callee's context variables, so this template must
			// have them as parameters.
			for (TAVariable var : TAFunction.getContextVariables(callee)) {
				addParameter(var);
			}
			Expression fce = TAFunction.createCall(callee, "", args);
			// For a void callee the update is the bare call; otherwise it is "g$return = g(...)".
			back.addUpdateExpression(new TACallUpdateExpression("void".equals(callee.getReturnType()) ? fce
					: new de.talletec.pes.syscir.sc_model.expressions.BinaryExpression(null,
							new de.talletec.pes.syscir.sc_model.expressions.ConstantExpression(null, p + "return"), "=", fce)));
		}
		// The return variable is the call's value even for a void callee, where the caller
		// discards it.
		return p + "return";
	}

	/**
	 * wait(), wait(e), wait(t) or wait(v, unit): gives the CPU back (deactivate!), waits for the
	 * thread's sensitivity, the event or the thread's timeout event, and takes the CPU again
	 * (activate?).
	 */
	private void waitFor(FunctionCallExpression call) {
		List<Expression> args = call.getParameters();
		// One argument that names an event is wait(e), one other argument is wait(t), and two
		// arguments are wait(v, unit). No argument is wait(), which resumes on "sensitive".
		String event = args.size() == 1 ? eventName(args.get(0)) : null;
		String time = null;
		if (args.size() == 1 && event == null) {
			time = time(args.get(0));
		} else if (args.size() == 2) {
			time = time(args.get(0), args.get(1));
		}
		// Both the sensitivity channel and the timeout event are added on every wait, whatever its
		// form.
		addParameter(new TABroadcastChannel("sensitive"));
		addEventParameters("timeoutevent" + DIV);

		TALocation split = template.createLocation();
		// Leaving the CPU sends deactivate and adjusts readyprocs. The wake transition below
		// adjusts it with the opposite flag.
		TATransition halt = new TATransition(current, split, new SendReceiveExpression("deactivate", true));
		halt.addUpdateExpression(new IncDecExpression("readyprocs", false, false));
		template.addTransition(halt);
		String resume = event != null ? event + DIV + "wait" : "sensitive";
		// A time is only found when no event is, so a timed wait always resumes on the timeout
		// event. For example, wait(t) sends "timeoutevent$notify!" with notify_t = t, then waits
		// on "timeoutevent$wait?".
		if (time != null) {
			// the timer is armed at once, before time can pass
			split.setCommitted(true);
			TALocation timer = template.createLocation();
			TATransition arm = new TATransition(split, timer, new SendReceiveExpression("timeoutevent" + DIV + "notify", true));
			arm.addUpdateExpression(new BinaryExpression("timeoutevent" + DIV + "notify_t", time, "="));
			template.addTransition(arm);
			split = timer;
			resume = "timeoutevent" + DIV + "wait";
		}
		// Resuming takes two steps: the wake-up on the resume channel, then taking the CPU back on
		// activate? from an urgent location, so no time passes between them.
		TALocation success = template.createUrgentLocation();
		TATransition wake = new TATransition(split, success, new SendReceiveExpression(resume, false));
		wake.addUpdateExpression(new IncDecExpression("readyprocs", true, false));
		template.addTransition(wake);
		current = template.createUrgentLocation();
		template.addTransition(new TATransition(success, current, new SendReceiveExpression("activate", false)));
	}

	/**
	 * e.notify(): "e$notify_imm!"; e.notify(t) or e.notify(v, unit): "e$notify!" with the delay
	 * in "e$notify_t"; peq.notify(args..., delay) sets the callback's parameters from args and
	 * notifies the queue's event.
	 */
	private void notify(EventNotificationExpression notification) {
		Expression event = notification.getEvent();
		List<Expression> args = notification.getParameters();
		// For example, event expression "e" gives the prefix "e$".
		String name = event.toStringNoSem() + DIV;
		if (event instanceof SCVariableExpression && ((SCVariableExpression) event).getVar() instanceof SCPeq) {
			SCFunction callback = ((SCPeq) ((SCVariableExpression) event).getVar()).getCallback();
			List<String> texts = new ArrayList<String>();
			for (Expression arg : args) {
				texts.add(value(arg));
			}
			// The callback's interface is added without a prefix, so its parameter slots are named
			// like "cb$param$p".
			for (TAVariable var : getNeededTmplParamsFromFunc(callback, "")) {
				addParameter(var);
			}
			addParameter(new TAChannel(name + "notify"));
			addParameter(new TAInteger(name + "notify_t"));
			TATransition t = step(new SendReceiveExpression(name + "notify", true));
			// The last argument is the delay, so only the first n-1 arguments fill callback
			// parameters. For example, q.notify(a, b, t) with callback parameters p and r sets
			// "cb$param$p = a", "cb$param$r = b" and "q$notify_t = t".
			for (int i = 0; i < texts.size() - 1 && i < callback.getParameters().size(); i++) {
				t.addUpdateExpression(new BinaryExpression(callback.getName() + DIV + "param" + DIV
						+ callback.getParameters().get(i).getVar().getName(), texts.get(i), "="));
			}
			// With no arguments, the delay is 0.
			t.addUpdateExpression(new BinaryExpression(name + "notify_t", texts.isEmpty() ? "0" : texts.get(texts.size() - 1), "="));
		} else if (args.isEmpty()) {
			step(new SendReceiveExpression(name + "notify_imm", true));
		} else {
			// One argument is a time expression; two are a value and a unit.
			String time = args.size() == 1 ? time(args.get(0)) : time(args.get(0), args.get(1));
			step(new SendReceiveExpression(name + "notify", true))
					.addUpdateExpression(new BinaryExpression(name + "notify_t", time, "="));
		}
	}

	/**
	 * @return The name of the event, or null if the expression names none.
	 */
	private static String eventName(Expression e) {
		// Only a plain variable of event type counts; any other single wait argument is treated as
		// a time.
		if (e instanceof SCVariableExpression && ((SCVariableExpression) e).getVar() instanceof SCEvent) {
			return e.toStringNoSem();
		}
		return null;
	}

	/**
	 * @return The time in ns: SC_ZERO_TIME is 0, anything else a time in ns.
	 */
	private String time(Expression t) {
		String text = value(t);
		// The comparison is on the generated text, so only the literal SC_ZERO_TIME constant maps
		// to "0".
		return text.equals(SCConstants.SC_ZERO_TIME) ? "0" : text;
	}

	/**
	 * @return The time (value, unit) in ns, e.g. "10" for (10, SC_NS), "t*1000" for (t, SC_US).
	 */
	private String time(Expression value, Expression unit) {
		if (value instanceof de.talletec.pes.syscir.sc_model.expressions.ConstantExpression) {
			// A constant value is converted now, so the model gets a plain number.
			return Integer.toString(SCConstants.getTimeUnits(value.toStringNoSem(), unit.toStringNoSem()));
		}
		int factor = SCConstants.getTimeFactor(unit.toStringNoSem());
		String text = value(value);
		// A non-constant value is scaled in the model. The parentheses keep a compound value
		// together, e.g. "a+b" becomes "(a+b)*factor".
		return factor == 1 ? text : "(" + text + ")*" + factor;
	}

	/**
	 * Adds a transition from the current location to a new urgent one, which becomes current.
	 */
	private TATransition step(SendReceiveExpression sync) {
		TALocation next = template.createUrgentLocation();
		// A null sync gives a plain transition that only carries updates.
		TATransition t = sync == null ? new TATransition(current, next) : new TATransition(current, next, sync);
		template.addTransition(t);
		current = next;
		return t;
	}

	/**
	 * Adds the parameters "&lt;prefix&gt;notify", "notify_imm", "wait" and "notify_t" of an event.
	 */
	private void addEventParameters(String prefix) {
		addParameter(new TAChannel(prefix + "notify"));
		addParameter(new TAChannel(prefix + "notify_imm"));
		addParameter(new TABroadcastChannel(prefix + "wait"));
		addParameter(new TAInteger(prefix + "notify_t"));
	}

	/**
	 * Adds a parameter unless the template has a parameter or local of that name.
	 */
	private void addParameter(TAVariable param) {
		// The check is by name only, so a variable with an existing name is dropped even if its
		// type differs.
		if (!template.containsLocalVar(param.getName())) {
			template.addParameter(param);
		}
	}
}
