/*
 * Builds timed automata model objects directly, without Engine. testStructDummy checks the global
 * declaration that backs a struct dummy, and testPrint builds a small scheduler template and
 * prints the model to standard output; testPrint makes no assertions, so it fails only if an
 * exception escapes.
 */
package de.talletec.pes.state.test;

import de.talletec.pes.state.model.CClass;
import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.model.TALocation;
import de.talletec.pes.state.model.TAModel;
import de.talletec.pes.state.model.TATemplate;
import de.talletec.pes.state.model.TATransition;
import de.talletec.pes.state.model.expression.BinaryExpression;
import de.talletec.pes.state.model.expression.SendReceiveExpression;

import java.io.IOException;
import java.io.OutputStreamWriter;

import junit.framework.TestCase;

public class TAModelTest extends TestCase {
	
	/**
	 * The dummy that an unbound struct parameter is bound to is declared, of the struct's type.
	 */
	public void testStructDummy() {
		TAModel model = new TAModel();
		// The assertion below expects getDummyName(model) to have added a global variable under
		// the returned name to model; getGlobalVariable is looked up with that same name.
		String dummy = new CClass("coord").createStruct("c").getDummyName(model);
		// For example, with a dummy named d the expected declaration is "coord d;" followed by
		// END_LINE.
		assertEquals("coord " + dummy + ";" + Module.END_LINE, model.getGlobalVariable(dummy).createDeclarationString());
	}

	/**
	 * Builds a small scheduler template and prints the model to standard output.
	 */
	public void testPrint() {
		TAModel model = new TAModel();
		TATemplate scheduler = new TATemplate("Scheduler");
		model.addTemplate(scheduler);
		
		TALocation execute = scheduler.createLocation("execute");
		execute.setUrgent(true);
		TALocation evaluate = scheduler.createLocation("evaluate");
		evaluate.setUrgent(true);
		TALocation update = scheduler.createLocation("update");
		update.setUrgent(true);
		TALocation updating = scheduler.createLocation("updating");
		updating.setUrgent(true);
		TALocation next_delta = scheduler.createLocation("next_delta");
		next_delta.setUrgent(true);
		TALocation notifying = scheduler.createLocation("notifying");
		notifying.setUrgent(true);
		// Only time_progress is left non-urgent.
		TALocation time_progress = scheduler.createLocation("time_progress");
		
		// The boolean argument differs between the two transitions: true on evaluate to execute
		// with activate, false on execute to evaluate with deactivate.
		TATransition trans = new TATransition(evaluate, execute, new SendReceiveExpression("activate", true));
		trans.addUpdateExpression(new BinaryExpression("read_procs", "0", ">"));
		scheduler.addTransition(trans);
		trans = new TATransition(execute, evaluate, new SendReceiveExpression("deactivate", false));
		scheduler.addTransition(trans);
		

		
		
		try {
			// The writer wraps System.out and is only flushed, not closed, so standard output
			// stays open for later tests.
			OutputStreamWriter w = new OutputStreamWriter(System.out);
			
			model.print(w);
			w.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
