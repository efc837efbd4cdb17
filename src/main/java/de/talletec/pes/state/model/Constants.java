/*
 * Holds global settings and builds the fixed part of every generated UPPAAL model: the global
 * channels and counters, the event, starter and update-starter templates, and the scheduler.
 * createPredefined adds the shared declarations and templates that translated processes
 * synchronise with, and createScheduler adds the single scheduler process that drives them. The
 * private helpers location, edge, send, receive, inc and assign keep the template builders short.
 * The channel and variable names used here must match the names the generated process code uses.
 */
package de.talletec.pes.state.model;

import de.talletec.pes.state.model.expression.BinaryExpression;
import de.talletec.pes.state.model.expression.ConstantExpression;
import de.talletec.pes.state.model.expression.Expression;
import de.talletec.pes.state.model.expression.IncDecExpression;
import de.talletec.pes.state.model.expression.SendReceiveExpression;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants and the predefined parts of every generated UPPAAL model: the global scheduling
 * channels and variables, the event and starter templates and the scheduler.
 * <p>
 * Scheduling protocol: one process at a time holds the "CPU". The scheduler hands it out with
 * activate! and gets it back with deactivate?. readyprocs counts the runnable processes,
 * including the running one: a process increments it on the transition that makes it runnable
 * (and then waits on activate?), and decrements it together with deactivate!. Every location a
 * wake-up cascade passes through before readyprocs++ must be committed, so the scheduler's urgent
 * locations see the final count.
 * </p>
 */
public class Constants {

	/**
	 * Key in the PEQ size file that sets the global default queue size.
	 */
	public static final String GLOBAL_PEQ = "GLOBAL";

	/**
	 * Default number of slots per PEQ. It can be changed by the command line and the PEQ size file.
	 */
	public static int GLOBAL_PEQ_SIZE = 4;

	/**
	 * When true, the SystemC-model path puts "Class$" into the names of function instances and of
	 * their control channels.
	 */
	public static boolean USE_CLASSNAME_IN_PREFIX = false;

	/**
	 * UPPAAL initializer text of the default value of a primitive type, e.g. "int" to "0".
	 */
	public static final Map<String, String> defaultValues = new HashMap<String, String>();

	static {
		// Only int and bool have a default value here.
		defaultValues.put("int", "0");
		defaultValues.put("bool", "false");
	}

	/**
	 * @return The name of the constant holding the default value of the type, e.g.
	 *         "DEFAULT_INT_VALUE".
	 */
	public static String getDefaultValueName(String type) {
		// The name is built from the uppercased type, so "bool" gives "DEFAULT_BOOL_VALUE" whether
		// or not a default is registered.
		return "DEFAULT_" + type.toUpperCase() + "_VALUE";
	}

	/**
	 * Broadcast channel on which the scheduler starts the update phase of all requested primitive
	 * channels.
	 */
	private static final String UPDATE_PHASE = "update_phase";

	/**
	 * Number of update() calls started in the current update phase and not yet finished.
	 */
	private static final String PENDING_UPDATES = "pendingupdates";

	/**
	 * Joins the parts with the hierarchy delimiter "#", e.g. ("peq_fetch", "ctrl") gives
	 * "peq_fetch#ctrl".
	 * 
	 * @param parts The name parts.
	 * @return The delimited name.
	 */
	public static String createDelimitedString(String... parts) {
		return String.join("#", parts);
	}

	/**
	 * Adds the global channels and variables the generated code refers to, and the predefined
	 * templates SCEventTemplate, ThreadStarterTemplate, ThreadStarterNoInitTemplate,
	 * MethodStarterTemplate, MethodStarterNoInitTemplate and UpdateStarterTemplate. Their formal
	 * parameters are bound by name.
	 * 
	 * @param ta The model to extend.
	 */
	public static void createPredefined(TAModel ta) {
		// The second argument marks a broadcast channel. activate and deactivate are binary, so
		// the CPU passes between the scheduler and exactly one process. advancetime, deltadelay
		// and update_phase are broadcast, so one send reaches every event or update starter that
		// is waiting.
		ta.addVariable(new TAChannel("activate", false));
		ta.addVariable(new TAChannel("deactivate", false));
		ta.addVariable(new TAInteger("readyprocs"));
		ta.addVariable(new TAChannel("advancetime", true));
		ta.addVariable(new TAChannel("deltadelay", true));
		ta.addVariable(new TAInteger("deltacount"));
		ta.addVariable(new TAChannel(UPDATE_PHASE, true));
		ta.addVariable(new TAInteger(PENDING_UPDATES));
		ta.addVariable(new TAChannel("dummychannel", false));
		ta.addVariable(new TAChannel("dummybchannel", true));
		ta.addVariable(new TAInteger("dummyinteger"));

		// The starter variants differ in two flags: method (the process waits to be triggered
		// again after it returns) and initialize (the process is runnable from the start).
		ta.addTemplate(createEventTemplate());
		ta.addTemplate(createStarterTemplate("ThreadStarterTemplate", false, true));
		ta.addTemplate(createStarterTemplate("ThreadStarterNoInitTemplate", false, false));
		ta.addTemplate(createStarterTemplate("MethodStarterTemplate", true, true));
		ta.addTemplate(createStarterTemplate("MethodStarterNoInitTemplate", true, false));
		ta.addTemplate(createUpdateStarterTemplate());
	}

	/**
	 * Adds the template "Scheduler" and its instance "scheduler". One scheduling round: evaluate
	 * activates ready processes one at a time until readyprocs is 0, update runs the requested
	 * update() functions, next_delta sends deltadelay! (delta notifications fire) and counts the
	 * delta cycle. If processes became ready, a new round starts; otherwise time passes in
	 * time_progress until a timed notification announces itself with advancetime!. If nothing is
	 * pending, time_progress lets time pass forever (the simulation has ended).
	 * 
	 * @param ta The model to extend.
	 * @param noOfThreads The number of processes. It is not needed: initializing starters count
	 *            themselves into readyprocs, which therefore starts at 0 and stays unbounded,
	 *            because PEQ instances are runnable processes too.
	 */
	public static void createScheduler(TAModel ta, int noOfThreads) {
		TATemplate s = new TATemplate("Scheduler");
		// Every scheduler location except time_progress is urgent, so no time passes while
		// processes run, updates run or delta notifications are delivered.
		TALocation evaluate = location(s, "evaluate", true, false);
		TALocation execute = location(s, "execute", true, false);
		TALocation update = location(s, "update", true, false);
		TALocation updating = location(s, "updating", true, false);
		TALocation nextDelta = location(s, "next_delta", true, false);
		TALocation notifying = location(s, "notifying", true, false);
		TALocation timeProgress = location(s, "time_progress", false, false);
		s.setInitLocation(evaluate);

		// If readyprocs is 2 and no process wakes another, evaluate sends activate twice, waiting
		// in execute for deactivate each time, before readyprocs 0 lets it move on to update.
		edge(s, evaluate, execute, send("activate"), "readyprocs > 0");
		edge(s, execute, evaluate, receive("deactivate"), null);
		edge(s, evaluate, update, null, "readyprocs == 0");
		edge(s, update, updating, send(UPDATE_PHASE), null);
		// Update starters count themselves in on the update_phase transition itself, so this guard
		// already sees them when updating is entered.
		edge(s, updating, nextDelta, null, PENDING_UPDATES + " == 0");
		// deltacount rises by one per delta cycle.
		edge(s, nextDelta, notifying, send("deltadelay"), null, inc("deltacount"));
		// notifying is reached after delta notifications have fired. The processes they woke are
		// already counted, so readyprocs decides between another round and time progress.
		edge(s, notifying, evaluate, null, "readyprocs > 0");
		edge(s, notifying, timeProgress, null, "readyprocs == 0");
		// A due event's advancetime! brings the scheduler back to notifying, where the processes
		// that the event woke are already counted.
		edge(s, timeProgress, notifying, receive("advancetime"), null);

		ta.addTemplate(s);
		ta.addTemplateInstance(ta.getTemplate("Scheduler").getInstance("scheduler"));
	}

	/**
	 * One sc_event. notify? copies notify_t (the sender assigns it on the same transition; its
	 * update runs before the receiver's): 0 makes a delta notification that fires on the next
	 * deltadelay?, a positive value a timed one that fires when the local clock reaches it and
	 * announces this with advancetime!. Of two pending notifications the earlier one is kept.
	 * notify_imm? cancels any pending notification and fires at once. Firing is wait! from a
	 * committed location. notify? and notify_imm? are accepted in every non-committed location.
	 */
	private static TATemplate createEventTemplate() {
		TATemplate t = new TATemplate("SCEventTemplate");
		t.addParameter(new TAChannel("notify", false));
		t.addParameter(new TAChannel("notify_imm", false));
		t.addParameter(new TAChannel("wait", true));
		t.addParameter(new TAInteger("notify_t"));
		// c measures the time since the pending timed notification was set, and delay holds its
		// deadline on that clock.
		t.addLocalVar(new TAClock("c"));
		t.addLocalVar(new TAInteger("delay"));

		TALocation idle = location(t, "idle", false, false);
		// decide, renotify, time_check and fire are committed, so the choice after a notify and
		// the firing itself happen with no delay and no interleaving.
		TALocation decide = location(t, "decide", false, true);
		TALocation pendingDelta = location(t, "pending_delta", false, false);
		TALocation pendingTimed = location(t, "pending_timed", false, false);
		pendingTimed.setInvariant(new BinaryExpression("c", "delay", "<="));
		TALocation renotify = location(t, "renotify", false, true);
		TALocation timeCheck = location(t, "time_check", false, true);
		TALocation fire = location(t, "fire", false, true);
		t.setInitLocation(idle);

		// With notify_t 5 the event reaches pending_timed with delay 5 and c 0, so its invariant
		// becomes c <= 5.
		edge(t, idle, decide, receive("notify"), null, assign("delay", "notify_t"), assign("c", "0"));
		edge(t, idle, fire, receive("notify_imm"), null);
		// Zero and any negative value both count as a delta notification.
		edge(t, decide, pendingDelta, null, "delay <= 0");
		edge(t, decide, pendingTimed, null, "delay > 0");

		// A delta notification is earlier than any timed one, so a further notify changes nothing.
		edge(t, pendingDelta, fire, receive("deltadelay"), null);
		edge(t, pendingDelta, pendingDelta, receive("notify"), null);
		edge(t, pendingDelta, fire, receive("notify_imm"), null);

		// The invariant forces this send once c reaches delay, so the deadline is announced to the
		// scheduler and to every other pending event.
		edge(t, pendingTimed, fire, send("advancetime"), "c == delay");
		// Another component reached its deadline: fire too if this one is due at the same time.
		edge(t, pendingTimed, timeCheck, receive("advancetime"), null);
		// time_check is committed and the invariant holds c <= delay, so c below delay is the only
		// other case.
		edge(t, timeCheck, fire, null, "c == delay");
		edge(t, timeCheck, pendingTimed, null, "c < delay");
		edge(t, pendingTimed, fire, receive("notify_imm"), null);
		// The new notification replaces the pending one only if it is due earlier.
		edge(t, pendingTimed, renotify, receive("notify"), null);
		edge(t, renotify, pendingDelta, null, "notify_t <= 0");
		// Pending delay 10 at c 4 leaves 6 units. A new notify_t 3 satisfies 4 < 10 - 3 and
		// restarts with delay 3, while notify_t 7 fails the test and the old deadline is kept.
		edge(t, renotify, pendingTimed, null, "notify_t > 0 && c < delay - notify_t",
				assign("delay", "notify_t"), assign("c", "0"));
		edge(t, renotify, pendingTimed, null, "notify_t > 0 && c >= delay - notify_t");

		// wait is broadcast, so a single send resumes every process waiting on the event, and the
		// event is idle again.
		edge(t, fire, idle, send("wait"), null);
		return t;
	}

	/**
	 * Starter of an SC_THREAD or SC_METHOD process. The initializing variants become runnable at
	 * once (committed start with readyprocs++); the others wait for the first sensitive?. When
	 * activated, the starter calls the process function with ctrl! and waits for its return on
	 * ctrl?; the function's own wait() calls give the CPU back and take it again meanwhile. After
	 * the return it gives the CPU back. A thread then ends; a method waits for sensitive? again.
	 */
	private static TATemplate createStarterTemplate(String name, boolean method, boolean initialize) {
		TATemplate t = new TATemplate(name);
		t.addParameter(new TAChannel("sensitive", true));
		t.addParameter(new TAChannel("ctrl", false));

		TALocation ready = location(t, "ready", false, false);
		// calling and returned are urgent, so the call starts, and the CPU goes back, without time
		// passing.
		TALocation calling = location(t, "calling", true, false);
		TALocation running = location(t, "running", false, false);
		TALocation returned = location(t, "returned", true, false);
		TALocation waiting = location(t, method ? "waiting" : "finished", false, false);

		edge(t, ready, calling, receive("activate"), null);
		// ctrl is used in both directions: the starter sends on it to call the process function
		// and receives on it when the function returns.
		edge(t, calling, running, send("ctrl"), null);
		edge(t, running, returned, receive("ctrl"), null);
		// readyprocs is decremented on the same transition as deactivate!, so the scheduler in
		// execute sees the lowered count at once.
		edge(t, returned, waiting, send("deactivate"), null, new IncDecExpression("readyprocs", false, false));
		if (method) {
			// A method counts itself into readyprocs on the same sensitive? transition that makes
			// it runnable again.
			edge(t, waiting, ready, receive("sensitive"), null, inc("readyprocs"));
		}
		// There are three cases. An initializing starter begins at a committed start that moves to
		// ready at once. A thread without initialization begins at start and waits for sensitive?.
		// A method without initialization begins in waiting, which already leads to ready on
		// sensitive?.
		if (initialize || !method) {
			// A thread without initialization starts on its first sensitive? only.
			TALocation start = location(t, "start", false, initialize);
			edge(t, start, ready, initialize ? null : receive("sensitive"), null, inc("readyprocs"));
			t.setInitLocation(start);
		} else {
			t.setInitLocation(waiting);
		}
		return t;
	}

	/**
	 * Update starter of a primitive channel instance. It latches requestupdate?; in the
	 * scheduler's update phase (update_phase?) it counts itself into pendingupdates, calls the
	 * channel's update() with update#ctrl! and, after its return, counts itself out again.
	 */
	private static TATemplate createUpdateStarterTemplate() {
		TATemplate t = new TATemplate("UpdateStarterTemplate");
		t.addParameter(new TAChannel("requestupdate", true));
		t.addParameter(new TAChannel("update#ctrl", false));

		TALocation idle = location(t, "idle", false, false);
		// requested has no requestupdate edge. Because the channel is broadcast, further requests
		// sent before the update phase do not block their senders and are simply not received.
		TALocation requested = location(t, "requested", false, false);
		TALocation calling = location(t, "calling", true, false);
		TALocation running = location(t, "running", false, false);
		t.setInitLocation(idle);

		edge(t, idle, requested, receive("requestupdate"), null);
		// Counting in on the update_phase receive itself makes the scheduler's pendingupdates
		// guard see this starter before the scheduler can leave updating.
		edge(t, requested, calling, receive(UPDATE_PHASE), null, inc(PENDING_UPDATES));
		edge(t, calling, running, send("update#ctrl"), null);
		// Counting out happens when update() returns on update#ctrl; once every starter has done
		// so, the count reaches 0 and the scheduler continues.
		edge(t, running, idle, receive("update#ctrl"), null, new IncDecExpression(PENDING_UPDATES, false, false));
		return t;
	}

	/**
	 * Creates a named location in the template.
	 */
	private static TALocation location(TATemplate t, String name, boolean urgent, boolean committed) {
		TALocation l = t.createLocation(name);
		l.setUrgent(urgent);
		l.setCommitted(committed);
		return l;
	}

	/**
	 * Adds a transition with an optional synchronisation, an optional guard and updates.
	 */
	private static TATransition edge(TATemplate t, TALocation from, TALocation to, SendReceiveExpression sync, String guard, Expression... updates) {
		// A null sync gives an internal transition, and the guard text is wrapped as a
		// ConstantExpression exactly as written.
		TATransition tr = (sync == null) ? new TATransition(from, to) : new TATransition(from, to, sync);
		if (guard != null) {
			tr.setGuard(new ConstantExpression(guard));
		}
		for (Expression u : updates) {
			tr.addUpdateExpression(u);
		}
		t.addTransition(tr);
		return tr;
	}

	private static SendReceiveExpression send(String channel) {
		return new SendReceiveExpression(channel, true);
	}

	private static SendReceiveExpression receive(String channel) {
		return new SendReceiveExpression(channel, false);
	}

	private static Expression inc(String var) {
		// The first flag true selects an increment; the decrements in this class pass false there.
		return new IncDecExpression(var, true, false);
	}

	private static Expression assign(String var, String value) {
		return new BinaryExpression(var, value, "=");
	}
}
