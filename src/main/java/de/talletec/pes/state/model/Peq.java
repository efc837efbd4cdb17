/*
 * Builds, for one payload struct type, two timed-automaton templates that model a payload event
 * queue. The notify template takes a payload, phase and delay, and waits on clock c until the
 * delay has passed. The fetch template then hands the payload and phase on to a callback channel.
 * create must run before any getter that reads the generated functions or templates.
 * generateNotifyFunction must run before generateFetchFunction because it sets the channel and
 * parameter names that both use. createInstance lets more queues share the generated templates
 * while each holds its own callback.
 */
package de.talletec.pes.state.model;

import de.talletec.pes.state.model.expression.BinaryExpression;
import de.talletec.pes.state.model.expression.IncDecExpression;
import de.talletec.pes.state.model.expression.SendReceiveExpression;

import java.util.LinkedList;
import java.util.List;

public class Peq
{
	private String name;
	/**
	 * Its getType() supplies the type name, the struct factory and the empty element used in both
	 * generated templates.
	 */
	private TAStruct dataType;
	/**
	 * Shared by reference with copies and instances made from this object, so changes through
	 * getGlobalVariables are seen by all of them.
	 */
	private LinkedList<TAVariable> globalVars = new LinkedList<TAVariable>();
	private int size;
	private Function callbackFunction = null;
	private Function notifyFunction = null;
	private TATemplate notifyTemplate = null;
	private Function fetchFunction = null;
	private TATemplate fetchTemplate = null;

	private String CTRL;
	private String NOTIFY;
	private String NOTIFY_T;
	/**
	 * Callback-side and fetch-side channel and parameter names; only generateNotifyFunction fills
	 * them in, so they stay null until create runs.
	 */
	private String PEQ_CB_CTRL;
	private String PEQ_CB_PARAM_PHASE;
	private String PEQ_CB_PARAM_TRANS;
	private String FETCH_CTRL;
	private String FETCH_PARAM_PHASE;
	private String FETCH_PARAM_TRANS;
	private String WAIT;
	private String PAYLOAD;
	private String PHASE;
	private String DELAY;
	
	public Peq (String name, TAStruct dataType, int size, SCModel scModel, TAModel taModel)
	{
		this.name = name;
		this.dataType = dataType;
		this.size = size;
	}
	
	/**
	 * Copies field references only: the global variable list, functions and templates stay shared
	 * with the source object.
	 */
	public Peq (Peq peq)
	{
		this.callbackFunction = peq.callbackFunction;
		this.dataType = peq.dataType;
		this.fetchFunction = peq.fetchFunction;
		this.fetchTemplate = peq.fetchTemplate;
		this.globalVars = peq.globalVars;
		this.name = peq.name;
		this.notifyFunction = peq.notifyFunction;
		this.notifyTemplate = peq.notifyTemplate;
		this.size = peq.size;
	}
	
	/**
	 * Each call adds two new templates to taModel; SCModel.addPeq calls it once per data type.
	 */
	public void create(TAModel taModel)
	{
		generateNotifyFunction(taModel);
		generateFetchFunction(taModel);
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setSize(int size)
	{
		this.size = size;
	}
	
	public int getSize()
	{
		return size;
	}
	
	/**
	 * Returns a new list, so changing it leaves the notify function's parameters untouched;
	 * notifyFunction is set only by create, so it must run first.
	 */
	public List<TAVariable> getAllVisibleParameters ()
	{
		List<TAVariable> list = new LinkedList<TAVariable>();
		list.addAll(notifyFunction.getParams());
		
		return (list);
	}
	
	public Function getCallbackFunction()
	{
		return callbackFunction;
	}
	
	public void setCallbackFunction(Function function)
	{
		this.callbackFunction = function;
	}
	
	public Function getNotifyFunction()
	{
		return notifyFunction;
	}
	
	public Function getFetchFunction()
	{
		return fetchFunction;
	}
	
	/**
	 * Besides building the notify side, this sets the name strings that generateFetchFunction
	 * reuses, so both templates use the same fetch channel and parameter names.
	 */
	private void generateNotifyFunction(TAModel taModel)
	{
		PEQ_CB_CTRL = Constants.createDelimitedString("peq_cb", "ctrl");
		PEQ_CB_PARAM_PHASE = Constants.createDelimitedString("peq_cb", "param", "phase");
		PEQ_CB_PARAM_TRANS = Constants.createDelimitedString("peq_cb", "param", "tran");
		FETCH_CTRL = Constants.createDelimitedString("peq_fetch", "ctrl");
		FETCH_PARAM_PHASE = Constants.createDelimitedString("peq_fetch", "param", "phase");
		FETCH_PARAM_TRANS = Constants.createDelimitedString("peq_fetch", "param", "tran");
		WAIT = "wait";
		NOTIFY = "notify";
		NOTIFY_T = Constants.createDelimitedString("notify", "t");	
		
		notifyFunction = new Function("peq_notify");
		
		// These parameter names are the same ones the template parameters below use.
		notifyFunction.addParam(dataType.getType().createStruct("peq_notify#param#trans"));
		
		notifyFunction.addParam(new TAChannel(notifyFunction.getName() + "#" + "ctrl", false));
		notifyFunction.addParam(new TAInteger("peq_notify#param#phase"));
		notifyFunction.addParam(new TAInteger("peq_notify#param#delay"));
		
		// The name combines the function name and the payload type name, so each data type gets
		// its own template.
		notifyTemplate = new TATemplate(Constants.createDelimitedString(notifyFunction.getName(), dataType.getType().getName()));
		notifyTemplate.addParameter(new TAChannel(notifyFunction.getName() + "#" + "ctrl", false));
		notifyTemplate.addParameter(dataType.getType().createStruct("peq_notify#param#trans"));
		notifyTemplate.addParameter(new TAInteger("peq_notify#param#phase"));
		notifyTemplate.addParameter(new TAInteger("peq_notify#param#delay"));
		// The last three parameters use the fetch names, which link this template to the fetch
		// template built from the same strings.
		notifyTemplate.addParameter(new TAChannel(FETCH_CTRL, false));
		notifyTemplate.addParameter(dataType.getType().createStruct(FETCH_PARAM_TRANS));
		notifyTemplate.addParameter(new TAInteger(FETCH_PARAM_PHASE));
		notifyTemplate.addLocalVar(dataType.getType().createStruct("payload"));
		notifyTemplate.addLocalVar(new TAInteger("phase"));
		notifyTemplate.addLocalVar(new TAInteger("delay"));
		// Clock c measures how long the current notification has waited; t_initial resets it to 0.
		notifyTemplate.addLocalVar(new TAClock("c"));
	
		TALocation loc_initial = new TALocation();
		loc_initial.setName("init_location");
		TALocation loc_entry_check = new TALocation();
		TALocation loc_notify = new TALocation();
		TALocation loc_notify_now_check = new TALocation();
		TALocation loc_deactivate = new TALocation();
		TALocation loc_notify_now = new TALocation();
	
		// The invariant c <= delay keeps time from passing beyond the requested delay while
		// waiting; with delay 0, time cannot advance here at all.
		loc_entry_check.setInvariant(new BinaryExpression("c", "delay", "<="));
		// Committed and urgent locations let no time pass, so the checks after an advancetime step
		// and the handover happen at one instant.
		loc_notify.setCommitted(true);
		loc_notify_now_check.setCommitted(true);
		loc_notify_now.setUrgent(true);
	
		TATransition t_initial = new TATransition(loc_initial, loc_entry_check);
		TATransition t_waiting = new TATransition(loc_entry_check, loc_notify);
		TATransition t_reentry_check = new TATransition(loc_notify, loc_entry_check);
		TATransition t_notify_now = new TATransition(loc_notify, loc_notify_now_check);
		TATransition t_now_check = new TATransition(loc_entry_check, loc_notify_now_check);
		TATransition t_now_check_2 = new TATransition(loc_entry_check, loc_notify_now_check);
		TATransition t_done = new TATransition(loc_notify_now_check, loc_deactivate);
		TATransition t_now = new TATransition(loc_deactivate, loc_notify_now);
		TATransition t_incomplete = new TATransition(loc_notify_now, loc_initial);
		SendReceiveExpression expr;
		
		// Accepting a notification copies the call's payload, phase and delay into locals and
		// restarts the clock.
		expr = new SendReceiveExpression(notifyFunction.getName() + "#" + "ctrl", false);
		t_initial.setSync(expr);
		t_initial.addUpdateExpression(new BinaryExpression("payload", "peq_notify#param#trans", "="));
		t_initial.addUpdateExpression(new BinaryExpression("phase", "peq_notify#param#phase", "="));
		t_initial.addUpdateExpression(new BinaryExpression("delay", "peq_notify#param#delay", "="));
		t_initial.addUpdateExpression(new BinaryExpression("c", "0", "="));
		
		// Each advancetime step with a nonzero delay leads to loc_notify. From there the template
		// goes back to waiting while c < delay and on to delivery once c == delay. Example: with
		// delay 5, it returns after steps at c = 2 and c = 4, and goes on at c = 5.
		expr = new SendReceiveExpression("advancetime", false);
		t_waiting.setSync(expr);
		t_waiting.setGuard(new BinaryExpression("delay", "0", "!="));
		t_reentry_check.setGuard(new BinaryExpression("c", "delay", "<"));
		t_notify_now.setGuard(new BinaryExpression("c", "delay", "=="));
		
		// A zero delay can only take this edge, since both other exits from loc_entry_check need
		// delay != 0, so a delay-0 notification is delivered on the next deltadelay.
		expr = new SendReceiveExpression("deltadelay", false);
		t_now_check.setSync(expr);
		t_now_check.setGuard(new BinaryExpression("delay", "0", "=="));
		
		// Same channel as t_waiting but with the opposite flag, taken once c has reached a nonzero
		// delay.
		expr = new SendReceiveExpression("advancetime", true);
		t_now_check_2.setSync(expr);
		t_now_check_2.setGuard(new BinaryExpression(new BinaryExpression("delay", "0", "!="), new BinaryExpression("c", "delay", "=="), "&&"));
		
		// Updates readyprocs; the fetch template's last edge applies the same update with the
		// boolean flag flipped.
		t_done.addUpdateExpression(new IncDecExpression("readyprocs", true, false));
		
		expr = new SendReceiveExpression("activate", false);
		t_now.setSync(expr);
		
		// Hands payload and phase to the fetch template. The locals are then reset to the empty
		// element and zeros, so the template returns to init_location ready for the next
		// notification.
		expr = new SendReceiveExpression(FETCH_CTRL, true);
		t_incomplete.setSync(expr);
		t_incomplete.addUpdateExpression(new BinaryExpression(FETCH_PARAM_TRANS, "payload", "="));
		t_incomplete.addUpdateExpression(new BinaryExpression(FETCH_PARAM_PHASE, "phase", "="));
		t_incomplete.addUpdateExpression(new BinaryExpression("payload", dataType.getType().getEmptyElementString(), "="));
		t_incomplete.addUpdateExpression(new BinaryExpression("phase", "0", "="));
		t_incomplete.addUpdateExpression(new BinaryExpression("delay", "0", "="));
		
		notifyTemplate.addLocation(loc_initial);
		notifyTemplate.addLocation(loc_entry_check);
		notifyTemplate.addLocation(loc_notify);
		notifyTemplate.addLocation(loc_notify_now_check);
		notifyTemplate.addLocation(loc_deactivate);
		notifyTemplate.addLocation(loc_notify_now);
		
		notifyTemplate.addTransition(t_initial);
		notifyTemplate.addTransition(t_waiting);
		notifyTemplate.addTransition(t_reentry_check);
		notifyTemplate.addTransition(t_notify_now);
		notifyTemplate.addTransition(t_now_check);
		notifyTemplate.addTransition(t_now_check_2);
		notifyTemplate.addTransition(t_done);
		notifyTemplate.addTransition(t_now);
		notifyTemplate.addTransition(t_incomplete);
		
		notifyTemplate.setInitLocation(loc_initial);
		
		taModel.addTemplate(notifyTemplate);
		notifyFunction.setTemplateName(notifyTemplate.getName());
	}
	
	/**
	 * Relies on FETCH_CTRL and the other names set by generateNotifyFunction; called before it,
	 * they would all be null.
	 */
	private void generateFetchFunction(TAModel taModel)
	{
		fetchFunction = new Function("peq_fetch");
		
		fetchFunction.addParam(new TAChannel(FETCH_CTRL, false));
		fetchFunction.addParam(dataType.getType().createStruct(FETCH_PARAM_TRANS));
		fetchFunction.addParam(new TAInteger(FETCH_PARAM_PHASE));
		
		fetchTemplate = new TATemplate(Constants.createDelimitedString(fetchFunction.getName(), dataType.getType().getName()));
		fetchTemplate.addParameter(new TAChannel(FETCH_CTRL, false));
		fetchTemplate.addParameter(dataType.getType().createStruct(FETCH_PARAM_TRANS));
		fetchTemplate.addParameter(new TAInteger(FETCH_PARAM_PHASE));
		fetchTemplate.addParameter(new TAChannel(PEQ_CB_CTRL, false));
		fetchTemplate.addParameter(dataType.getType().createStruct(PEQ_CB_PARAM_TRANS));
		fetchTemplate.addParameter(new TAInteger(PEQ_CB_PARAM_PHASE));
		
		TALocation loc_initial = new TALocation();
		TALocation loc_waiting = new TALocation();
		TALocation loc_fetching = new TALocation();
		TALocation loc_done = new TALocation();
		
		// Urgent locations keep time from passing between taking the fetched payload, calling back
		// and deactivating.
		loc_waiting.setUrgent(true);
		loc_done.setUrgent(true);
		
		TATransition t_initial = new TATransition(loc_initial, loc_waiting);
		TATransition t_fetch = new TATransition(loc_waiting, loc_fetching);
		TATransition t_fetch_2 = new TATransition(loc_fetching, loc_done);
		TATransition t_done = new TATransition(loc_done, loc_initial);
		SendReceiveExpression expr;
		
		expr = new SendReceiveExpression(FETCH_CTRL, false);
		t_initial.setSync(expr);
		
		// Forwards the fetched payload and phase by copying them into the callback parameters
		// while synchronizing on the callback channel.
		expr = new SendReceiveExpression(PEQ_CB_CTRL, true);
		t_fetch.setSync(expr);
		t_fetch.addUpdateExpression(new BinaryExpression(PEQ_CB_PARAM_TRANS, FETCH_PARAM_TRANS, "="));
		t_fetch.addUpdateExpression(new BinaryExpression(PEQ_CB_PARAM_PHASE, FETCH_PARAM_PHASE, "="));
		
		// A second sync on the callback channel, with the opposite flag, must happen before the
		// template can finish.
		expr = new SendReceiveExpression(PEQ_CB_CTRL, false);
		t_fetch_2.setSync(expr);
		
		// Finishing synchronizes on deactivate and updates readyprocs with the flag opposite to
		// the notify template's t_done.
		expr = new SendReceiveExpression("deactivate", true);
		t_done.setSync(expr);
		t_done.addUpdateExpression(new IncDecExpression("readyprocs", false, false));
		
		fetchTemplate.addLocation(loc_initial);
		fetchTemplate.addLocation(loc_waiting);
		fetchTemplate.addLocation(loc_fetching);
		fetchTemplate.addLocation(loc_done);
		
		fetchTemplate.addTransition(t_initial);
		fetchTemplate.addTransition(t_fetch);
		fetchTemplate.addTransition(t_fetch_2);
		fetchTemplate.addTransition(t_done);
		
		fetchTemplate.setInitLocation(loc_initial);
		
		taModel.addTemplate(fetchTemplate);
		fetchFunction.setTemplateName(fetchTemplate.getName());
	}
	
	@Override
	public String toString()
	{
		return name;
	}
	
	/**
	 * Builds a queue with the new name that shares this one's data type, size, global variables,
	 * functions and templates, so no templates are added to taModel. Only the callback is
	 * separate: it comes from createCopy when set, and is null otherwise.
	 */
	public Peq createInstance(String name, SCModel scModel, TAModel taModel)
	{
		Peq instance = new Peq(name, dataType, size, scModel, taModel);
		if (callbackFunction != null)
		{
			instance.callbackFunction = callbackFunction.createCopy();
		}
		instance.globalVars = this.globalVars;
		instance.notifyFunction = this.notifyFunction;
		instance.notifyTemplate = this.notifyTemplate;
		instance.fetchFunction = this.fetchFunction;
		instance.fetchTemplate = this.fetchTemplate;
		return instance;
	}
	
	public LinkedList<TAVariable> getGlobalVariables()
	{
		return globalVars;
	}
	
	public TATemplate getNotifyTemplate()
	{
		return notifyTemplate;
	}
	
	public TATemplate getFetchTemplate()
	{
		return fetchTemplate;
	}
}
