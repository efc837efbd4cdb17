/*
 * Collects payload event queues while instances are transformed, keyed by the notifying instance's
 * prefix plus the queue name. The instance code binds the notifier's parameters through
 * addParameterConnections and gives each queue its callback's ctrl channel through
 * connectCallback. createPeqs then adds an event instance, a starter instance and their globals
 * for every queue, and empties the registry.
 */
package de.talletec.pes.sc2uppaal.engine;

import de.talletec.pes.state.model.TABroadcastChannel;
import de.talletec.pes.state.model.TAChannel;
import de.talletec.pes.state.model.TAInteger;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplateInstance;
import de.talletec.pes.syscir.sc_model.variables.SCPeq;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A payload event queue of one function instance: an event (an SCEventTemplate instance) that
 * its notify sets, and a process that runs the callback whenever the event fires (a
 * MethodStarterNoInitTemplate instance; with partial-order reduction it gets the next block
 * number). The notifying template sets the callback's parameters, so the queue holds one pending
 * notification.
 */
public class PeqTransformer {
	private static final String DIV = "$";

	/**
	 * The queues registered since the last createPeqs, by name.
	 */
	private static final Map<String, PeqTransformer> instances = new LinkedHashMap<String, PeqTransformer>();

	private final String name;
	private final SCPeq peq;
	private String callbackCtrl = null;

	private PeqTransformer(String name, SCPeq peq) {
		this.name = name;
		this.peq = peq;
	}

	/**
	 * @param prefix The prefix of the notifying function instance, e.g. "top$m$".
	 * @return The queue of that prefix, created at the first request.
	 */
	public static PeqTransformer getInstance(String prefix, SCPeq peq) {
		// For example, prefix "top$m$" and queue "q" give the name "top$m$q".
		String name = prefix + peq.getName();
		// Repeated requests with the same name return the same queue, so its globals are created
		// only once.
		if (!instances.containsKey(name)) {
			instances.put(name, new PeqTransformer(name, peq));
		}
		return instances.get(name);
	}

	/**
	 * @param ctrlChannel The global ctrl channel of the callback's instance.
	 */
	public void connectCallback(String ctrlChannel) {
		callbackCtrl = ctrlChannel;
	}

	/**
	 * Binds the notifying template's parameters "peq$notify" and "peq$notify_t" to the queue.
	 */
	public void addParameterConnections(HashMap<String, String> params) {
		// Maps the template-local names "q$notify" and "q$notify_t" to the globals
		// "top$m$q$notify" and "top$m$q$notify_t".
		params.put(peq.getName() + DIV + "notify", name + DIV + "notify");
		params.put(peq.getName() + DIV + "notify_t", name + DIV + "notify_t");
	}

	/**
	 * Adds the globals and instances of every registered queue to the model and forgets the
	 * queues.
	 */
	public static void createPeqs(TAModel ta) {
		for (PeqTransformer p : instances.values()) {
			TATemplateInstance event = ta.getTemplate("SCEventTemplate").getInstance(p.name);
			// The event instance receives notify and notify_imm, and its wait broadcast is the
			// channel the starter below listens on.
			for (String channel : new String[] { "notify", "notify_imm" }) {
				ta.addVariable(new TAChannel(p.name + DIV + channel));
				event.connectParameter(channel, p.name + DIV + channel);
			}
			ta.addVariable(new TABroadcastChannel(p.name + DIV + "wait"));
			event.connectParameter("wait", p.name + DIV + "wait");
			ta.addVariable(new TAInteger(p.name + DIV + "notify_t"));
			event.connectParameter("notify_t", p.name + DIV + "notify_t");
			ta.addTemplateInstance(event);

			TATemplateInstance starter = ta.getTemplate("MethodStarterNoInitTemplate").getInstance(p.name + DIV + "starter");
			// The starter is sensitive to the queue's wait channel and calls the callback through
			// its ctrl channel, so each firing runs the callback once.
			starter.connectParameter("sensitive", p.name + DIV + "wait");
			starter.connectParameter("ctrl", p.callbackCtrl);
			if (ta.isPorActive()) {
				// the callback process starts a block of its own
				starter.connectParameter("cln", "" + ta.getPor().getAtomicBlockCounter());
				// Incrementing the counter gives each later starter a different block number.
				ta.getPor().setAtomicBlockCounter(ta.getPor().getAtomicBlockCounter() + 1);
			}
			ta.addTemplateInstance(starter);
		}
		// Clearing the registry means a later run starts with no queues.
		instances.clear();
	}
}
