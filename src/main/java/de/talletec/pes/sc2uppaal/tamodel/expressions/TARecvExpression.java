/*
 * Builds a receive label by passing false as the send flag to SendReceiveExpression.
 */
package de.talletec.pes.sc2uppaal.tamodel.expressions;

import de.talletec.pes.state.model.expression.SendReceiveExpression;

/**
 * A receive "c?".
 */
public class TARecvExpression extends SendReceiveExpression {

	/**
	 * @param node The syntax node it comes from; not kept.
	 */
	public TARecvExpression(Object node, String channel) {
		super(channel, false);
	}
}
