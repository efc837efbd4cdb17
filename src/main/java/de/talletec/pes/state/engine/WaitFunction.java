/*
 * Translates a wait call into locations and transitions of the current method's template. Unless
 * operands are pending, createFunctionCall adds a deactivate edge into a fresh waiting location
 * and an activate edge from a shared success location. It then picks the edges in between by
 * argument count: static sensitivity, a timer, an event, an OR or AND event list, or a timer
 * combined with events. Each private helper only adds locations and transitions to the given
 * template. CURRENT_METHOD_LOCATION is then moved past the wait.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.model.Function;
import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.SCConstants;
import de.talletec.pes.state.model.SCModel;
import de.talletec.pes.state.model.TAInteger;
import de.talletec.pes.state.model.TALocation;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATransition;
import de.talletec.pes.state.model.expression.BinaryExpression;
import de.talletec.pes.state.model.expression.ConstantExpression;
import de.talletec.pes.state.model.expression.IncDecExpression;
import de.talletec.pes.state.model.expression.SendReceiveExpression;
import de.talletec.pes.state.model.expression.UnaryExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Function object for wait calls.
 * 
 *
 */
public class WaitFunction extends AbstractFunction {

	public WaitFunction() {}

	/**
	 * Reads CURRENT_MODULE, CURRENT_METHOD_TEMPLATE, CURRENT_METHOD_LOCATION and CURRENT_METHOD
	 * from properties. Pending operands get only an error, and nothing is built.
	 */
	public void createFunctionCall(String functionName, Stack<String> operands, List<String> parameters, Map<String, Object> properties, TAModel uppaal, SCModel sysC) {
		if (operands.size()!=0) {
			reportError(functionName, "Don't know how to evaluate this wait statement.");
		}
		else {
			Module currentModule = (Module) properties.get("CURRENT_MODULE");
			TATemplate currentMethodTemplate = (TATemplate) properties.get("CURRENT_METHOD_TEMPLATE");
			TALocation currentMethodLocation = (TALocation) properties.get("CURRENT_METHOD_LOCATION");
			Function currentMethod = (Function) properties.get("CURRENT_METHOD");
			currentMethod.setUsesWait(true);
			// locationToSplit is where the process waits. Time cannot pass in the two urgent
			// locations.
			TALocation locationToSplit = currentMethodTemplate.createLocation();
			TALocation waitSuccessLocation = currentMethodTemplate.createUrgentLocation();
			TALocation afterLocation = currentMethodTemplate.createUrgentLocation();

			// Updates readyprocs with both flags false. Every edge the helpers add into
			// waitSuccessLocation updates it with the first flag true.
			TATransition deactivateTransition = new TATransition(currentMethodLocation, locationToSplit, new SendReceiveExpression("deactivate", true));
			deactivateTransition.addUpdateExpression(new IncDecExpression("readyprocs", false, false));
			currentMethodTemplate.addTransition(deactivateTransition);
			// All wait forms meet at waitSuccessLocation, so this one activate edge resumes the
			// method for each of them.
			currentMethodTemplate.addTransition(new TATransition(waitSuccessLocation, afterLocation, new SendReceiveExpression("activate", false)));

			properties.put("CURRENT_METHOD_LOCATION", afterLocation);

			String eventName = null;
			boolean timed = false;
			// Argument count chooses the form: 0 is static sensitivity, 1 is an event or list or a
			// clock variable, 2 is a time and unit, and 3 is time, unit and an event or list.
			switch(parameters.size()) {
			case 0 : not_timed_static_sens_wait(currentMethodTemplate,locationToSplit,waitSuccessLocation);
			break;
			case 1 : String eventOrTime = parameters.get(0);
			// A name that is neither a module member nor a template local is treated as an event
			// or list after the switch. Otherwise it is a timer value.
			if( !(currentModule.getMember(eventOrTime) != null || currentMethodTemplate.containsLocalVar(eventOrTime))) {//TODO is this correct? or should the transition occur if a variable of the same name exists?
				// It is not a variable but a event or event list
				eventName = parameters.get(0);
			}
			else {
				// It is a variable (clock type) reference: timed wait
				TALocation eventLocation = currentMethodTemplate.createLocation();
				// Committed, so the timer-start edge follows deactivation before time can pass.
				locationToSplit.setCommitted(true);
				timed_wait(currentMethodTemplate,locationToSplit,eventLocation, waitSuccessLocation, eventOrTime);
			}
			break;
			// Falls through into case 2 with the event kept, so the timer is started first.
			case 3 : eventName = parameters.get(2);
			case 2 : timed = true;
			String param0 = parameters.get(0);
			String param1 = parameters.get(1);
			String newParam0 = null;
			locationToSplit.setCommitted(true);
			// Check for custom clock-type parameters variable reference or time parameters
			TALocation committedLocation = currentMethodTemplate.createLocation();
			// A variable is scaled by the unit's factor. For wait(t, unit), a factor of 1000 gives
			// "t*1000", and a factor of 1 leaves "t".
			if (currentModule.getMember(param0) != null || currentMethodTemplate.containsLocalVar(param0)) {
				int scale = SCConstants.getTimeFactor(param1);
				if (scale==1) {
					newParam0 = param0;
				}
				else {
					newParam0 = param0+"*"+scale;
				}
				timed_wait(currentMethodTemplate,locationToSplit,committedLocation, waitSuccessLocation, newParam0);
			} else {
				// Assume constant0: time parameter 
				try {
					// A literal is converted with its unit into an integer count. Any exception is
					// reported, and then no timer edges are added.
					newParam0 = new Integer(SCConstants.getTimeUnits(param0, param1)).toString();
					timed_wait(currentMethodTemplate,locationToSplit,committedLocation,waitSuccessLocation, newParam0);
				} catch (Exception e) {
					reportError(functionName, "Illegal argument in wait statement.");
				}
			}
			// Event edges, used with three arguments, must start where the timer was started and
			// the timeout is awaited.
			locationToSplit = committedLocation;
			break;
			default :
				break;
			}

			// locationToSplit is the location from which a wait to a new event must be set.
			// The new event must be the last argument.
			if(eventName!=null) {
				// '|' is tested before '&', so a string holding both takes the OR path. A
				// separator at index 0 is not seen as a list.
				if (eventName.indexOf('|')>0) {
					// Event list, timed or not timed
					event_or_list_wait(currentMethodTemplate, locationToSplit, waitSuccessLocation, eventName, timed);

				} else if (eventName.indexOf('&')>0) {
					// Event list AND, timed or not timed
					event_and_list_wait(currentMethodTemplate, locationToSplit, waitSuccessLocation, eventName, timed);
				} else {
					// Anything that is not an event of the module is only reported, and no event
					// edges are added.
					if(currentModule.isEvent(eventName, sysC)) {
						// Event, timed or not timed 
						event_wait(currentMethodTemplate, locationToSplit, waitSuccessLocation, eventName, timed);
					} else {
						reportError(functionName, "Illegal argument in wait statement.");
					}
				}
			}
		}		
	}

	/**
	 * Plain wait() resumes on the sensitive synchronization.
	 */
	private void not_timed_static_sens_wait(TATemplate template, TALocation locationToSplit, TALocation waitSuccessLocation) {
		TATransition sensitiveTransition = new TATransition(locationToSplit, waitSuccessLocation, new SendReceiveExpression("sensitive", false));
		sensitiveTransition.addUpdateExpression(new IncDecExpression("readyprocs", true, false));
		template.addTransition(sensitiveTransition);
	}

	/**
	 * Waits on the channel eventName#wait, for example e#wait. When timed, the event edge enters a
	 * committed location that leaves by notifying timeoutevent#notify_imm. That edge and the
	 * timer's edge both reach waitSuccessLocation, so whichever comes first ends the wait.
	 */
	private void event_wait(TATemplate template, TALocation locationToSplit, TALocation waitSuccessLocation, String eventName, boolean timed) {
		String postFix = new StringBuilder().append("#").append("wait").toString();
		if (timed) {
			TALocation callingLocation = template.createLocation();
			callingLocation.setCommitted(true);
			template.addTransition(new TATransition(locationToSplit, callingLocation,new SendReceiveExpression(eventName+postFix, false)));
			TATransition timeoutNotifyTransition = new TATransition(callingLocation, waitSuccessLocation,new SendReceiveExpression("timeoutevent#notify_imm", true));
			timeoutNotifyTransition.addUpdateExpression(new IncDecExpression("readyprocs", true, false));
			template.addTransition(timeoutNotifyTransition);
		} else {
			TATransition eventWaitTransition = new TATransition(locationToSplit, waitSuccessLocation,new SendReceiveExpression(eventName+postFix, false));
			eventWaitTransition.addUpdateExpression(new IncDecExpression("readyprocs", true, false));
			template.addTransition(eventWaitTransition);
		} 
	}

	private void event_or_list_wait(TATemplate template, TALocation locationToSplit, TALocation waitSuccessLocation, String eventList, boolean timed) {
		// Spaces and parentheses are stripped, so "(a | b)" yields a and b. Each event gets its
		// own edge to the same target, so any one of them ends the wait.
		String normalizedEventList = eventList.replaceAll("[ \\(\\)]+", "");
		String postFix = new StringBuilder().append("#").append("wait").toString();
		String array[] = normalizedEventList.split("\\|");
		if(timed) {
			TALocation callingLocation = template.createLocation();
			callingLocation.setCommitted(true);
			for (String element : array) {
				template.addTransition(new TATransition(locationToSplit, callingLocation,new SendReceiveExpression(element+postFix,false)));
			}
			TATransition timeoutTransition = new TATransition(callingLocation, waitSuccessLocation,new SendReceiveExpression("timeoutevent#notify_imm", true));
			timeoutTransition.addUpdateExpression(new IncDecExpression("readyprocs", true, false));
			template.addTransition(timeoutTransition);
		} else {
			for (String element : array) {
				TATransition eventPartTransition = new TATransition(locationToSplit, waitSuccessLocation,new SendReceiveExpression(element+postFix, false));
				eventPartTransition.addUpdateExpression(new IncDecExpression("readyprocs", true, false));
				template.addTransition(eventPartTransition);
			}
		}
	}

	/**
	 * Keeps one integer flag per event as a local of the template. Flags are reset on the edges
	 * already entering locationToSplit, so this must run after the deactivate or timer edge
	 * exists.
	 */
	private void event_and_list_wait(TATemplate template, TALocation locationToSplit, TALocation waitSuccessLocation, String eventAndList, boolean timed) {
		String normalizedEventList = eventAndList.replaceAll("[ \\(\\)]+", "");
		String postFix = new StringBuilder().append("#").append("wait").toString();
		List<String> array = Arrays.asList(normalizedEventList.split("&"));
		// Each listed event has a local flag "<event>#notified", cleared on the way into the wait.
		for (String element : array) {
			if (!template.containsLocalVar(element + "#notified")) {
				template.addLocalVar(new TAInteger(element + "#notified"));
			}
			for (TATransition waitTransition : template.getIncomingTransitions(locationToSplit)) {
				waitTransition.addUpdateExpression(new BinaryExpression(element + "#notified", "0", "="));
			}
		}
		TALocation callingLocation = waitSuccessLocation;
		if(timed) {
			callingLocation = template.createLocation();
			callingLocation.setCommitted(true);
			TATransition timeoutTransition = new TATransition(callingLocation, waitSuccessLocation,new SendReceiveExpression("timeoutevent#notify_imm", true));
			timeoutTransition.addUpdateExpression(new IncDecExpression("readyprocs", true, false));
			template.addTransition(timeoutTransition);
		}
		// An event sets its flag while another one is still missing; once all others are set, it
		// ends the wait.
		for (String element : array) {
			List<String> others = new ArrayList<String>(array);
			others.remove(element);
			// For a&b&c and event a, this gives "b#notified && c#notified".
			String othersNotified = String.join("#notified && ", others) + "#notified";
			// Self-loop: the event is recorded while another flag is still 0, and the wait goes
			// on.
			TATransition eventPartTransition = new TATransition(locationToSplit, locationToSplit,new SendReceiveExpression(element+postFix, false));
			eventPartTransition.setGuard(new UnaryExpression(othersNotified, "!"));
			eventPartTransition.addUpdateExpression(new BinaryExpression(element + "#notified", "1", "="));
			template.addTransition(eventPartTransition);
			// The event that arrives when all others are set completes the list. When timed, the
			// readyprocs update sits on the notify_imm edge instead.
			TATransition eventLastTransition = new TATransition(locationToSplit, callingLocation,new SendReceiveExpression(element+postFix, false));
			eventLastTransition.setGuard(new ConstantExpression(othersNotified));
			if (!timed) {
				eventLastTransition.addUpdateExpression(new IncDecExpression("readyprocs", true, false));
			}
			template.addTransition(eventLastTransition);
		}
	}

	/**
	 * Starts the timer through timeoutevent#notify, with notify_t set to the time expression. Then
	 * ifEventLocation waits for timeoutevent#wait, which resumes the process.
	 */
	private void timed_wait(TATemplate template, TALocation locationToSplit, TALocation ifEventLocation, TALocation waitSuccessLocation, String time) {
		String timeoutPrefix = "timeoutevent#";
		TATransition timedWaitTransition = new TATransition(locationToSplit, ifEventLocation,new SendReceiveExpression(timeoutPrefix + "notify", true));
		timedWaitTransition.addUpdateExpression(new BinaryExpression(timeoutPrefix + "notify_t", time, "="));

		TATransition eventSuccessTransition = new TATransition(ifEventLocation, waitSuccessLocation, new SendReceiveExpression(timeoutPrefix + "wait", false));
		eventSuccessTransition.addUpdateExpression(new IncDecExpression("readyprocs", true, false));

		template.addTransition(timedWaitTransition);
		template.addTransition(eventSuccessTransition);
	}

}
