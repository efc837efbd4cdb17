/*
 * Declares the channel and direction accessors of a synchronisation label and one shared test
 * matching it against a variable.
 */
package de.talletec.pes.sc2uppaal.tamodel.expressions;

import de.talletec.pes.state.model.TAVariable;
import de.talletec.pes.state.model.expression.Expression;

/**
 * A synchronisation label on a channel, "c!" or "c?". SendReceiveExpression is the one
 * implementation; TASendExpression and TARecvExpression are its two directions.
 */
public abstract class TASendRecvExpression extends Expression {

	/**
	 * @return The name of the channel.
	 */
	public abstract String getChannel();

	/**
	 * @return true for a send ("c!").
	 */
	public abstract boolean isSend();

	/**
	 * @return true if the label synchronises on the variable, compared by name.
	 */
	public boolean contains(TAVariable channel) {
		// Only names are compared, so a label on c matches any variable named c, whichever
		// template declares it.
		return getChannel().equals(channel.getName());
	}
}
