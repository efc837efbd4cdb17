/*
 * Holds one edge between two locations of a template and its labels, and writes it as a transition
 * XML element. Source and target are fixed at construction. Guard and sync are single values
 * replaced by their setters, while selects and updates are ordered lists that are appended to and
 * returned live. print writes the source and target ids, then the select, guard, synchronisation
 * and assignment labels in that order, each only when present.
 */
package de.talletec.pes.state.model;

import de.talletec.pes.state.model.expression.Expression;
import de.talletec.pes.state.model.expression.SCModelExpression;
import de.talletec.pes.state.model.expression.SendReceiveExpression;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.List;

/**
 * An edge of a template with its optional select, guard, synchronisation and update labels.
 */
public class TATransition {
	private TALocation start;
	private TALocation end;
	private SendReceiveExpression sync = null;
	private Expression guard = null;
	private List<Expression> selects = new LinkedList<Expression>();
	private List<Expression> updates = new LinkedList<Expression>();

	public TATransition(TALocation start, TALocation end) {
		this.start = start;
		this.end = end;
	}

	public TATransition(TALocation start, TALocation end, SendReceiveExpression sync) {
		this(start, end);
		this.sync = sync;
	}

	public TALocation getStart() {
		return start;
	}

	public TALocation getEnd() {
		return end;
	}

	public SendReceiveExpression getSync() {
		return sync;
	}

	/**
	 * Sets the synchronisation, replacing an earlier one.
	 */
	public void setSync(SendReceiveExpression sync) {
		this.sync = sync;
	}

	/**
	 * Sets the guard, replacing an earlier one.
	 */
	public void setGuard(Expression guard) {
		this.guard = guard;
	}

	public Expression getGuard() {
		return guard;
	}

	public List<Expression> getUpdates() {
		return updates;
	}

	public List<Expression> getSelects() {
		return selects;
	}

	/**
	 * Appends an update; updates are written in order, separated by ", ".
	 */
	public void addUpdateExpression(Expression e) {
		updates.add(e);
	}

	/**
	 * Appends an update given as an expression of the SystemC model; it is written as its C-like
	 * text, in order with the other updates.
	 */
	public void addUpdateExpression(de.talletec.pes.syscir.sc_model.expressions.Expression e) {
		// Wrapping keeps the SystemC expression retrievable through getUpdate.
		updates.add(new SCModelExpression(e));
	}

	/**
	 * @return The updates given as expressions of the SystemC model, in order.
	 */
	public List<de.talletec.pes.syscir.sc_model.expressions.Expression> getUpdate() {
		// Only wrapped SystemC expressions are returned; updates added as other Expression kinds
		// are skipped, so this list can be shorter than getUpdates.
		List<de.talletec.pes.syscir.sc_model.expressions.Expression> ret = new LinkedList<de.talletec.pes.syscir.sc_model.expressions.Expression>();
		for (Expression e : updates) {
			if (e instanceof SCModelExpression) {
				ret.add(((SCModelExpression) e).getExpression());
			}
		}
		return ret;
	}

	/**
	 * Appends a select clause, e.g. "rand: int[0, 32767]".
	 */
	public void addSelectExpression(Expression e) {
		selects.add(e);
	}

	/**
	 * Writes the transition element. Labels are written only when they are not empty.
	 */
	public void print(OutputStreamWriter writer) throws IOException {
		writer.write("<transition>" + Module.END_LINE);
		// Uses the same "id" plus getId() form as the template's init reference.
		writer.write("<source ref=\"id" + start.getId() + "\"/>" + Module.END_LINE);
		writer.write("<target ref=\"id" + end.getId() + "\"/>" + Module.END_LINE);
		printLabel(writer, "select", selects);
		// Emptiness is tested on toString, so a guard with empty text writes no label rather than
		// an empty one.
		if (guard != null && !guard.toString().isEmpty()) {
			writer.write("<label kind=\"guard\">");
			guard.print(writer);
			writer.write("</label>" + Module.END_LINE);
		}
		if (sync != null) {
			writer.write("<label kind=\"synchronisation\">");
			sync.print(writer);
			writer.write("</label>" + Module.END_LINE);
		}
		printLabel(writer, "assignment", updates);
		writer.write("</transition>" + Module.END_LINE);
	}

	private void printLabel(OutputStreamWriter writer, String kind, List<Expression> expressions) throws IOException {
		// An empty list writes nothing, not even an empty label element.
		if (expressions.isEmpty()) {
			return;
		}
		// kind is the UPPAAL label kind, "select" or "assignment" as passed by print.
		writer.write("<label kind=\"" + kind + "\">");
		boolean first = true;
		for (Expression e : expressions) {
			if (!first) {
				writer.write(", ");
			}
			// Each expression escapes its own text in print, so nothing is escaped here.
			e.print(writer);
			first = false;
		}
		writer.write("</label>" + Module.END_LINE);
	}
}
