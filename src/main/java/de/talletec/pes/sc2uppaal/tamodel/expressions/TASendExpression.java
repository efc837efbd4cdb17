/*
 * Builds a send label by passing true as the send flag to SendReceiveExpression.
 */
package de.talletec.pes.sc2uppaal.tamodel.expressions;

import de.talletec.pes.state.model.expression.SendReceiveExpression;

/**
 * A send "c!".
 */
public class TASendExpression extends SendReceiveExpression {

	/**
	 * @param node The syntax node it comes from; not kept.
	 */
	public TASendExpression(Object node, String channel) {
		super(channel, true);
	}
}
