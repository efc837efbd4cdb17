/*
 * Supplies the channel name and direction that TASendRecvExpression requires and renders them in
 * UPPAAL synchronisation syntax.
 */
package de.talletec.pes.state.model.expression;

import de.talletec.pes.sc2uppaal.tamodel.expressions.TASendRecvExpression;

/**
 * A synchronisation on a channel: "c!" (send) or "c?" (receive).
 */
public class SendReceiveExpression extends TASendRecvExpression {
	private String channel;
	private boolean send;

	public SendReceiveExpression(String channel, boolean send) {
		this.channel = channel;
		this.send = send;
	}

	@Override
	public String getChannel() {
		return channel;
	}

	@Override
	public boolean isSend() {
		return send;
	}

	@Override
	public String toString() {
		// Channel "f#ctrl" with send true gives "f#ctrl!", which TATemplate.getCalledCtrlChannels
		// picks up by its suffix.
		return channel + (send ? "!" : "?");
	}
}
