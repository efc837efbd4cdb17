package de.talletec.pes.state.model.expression;

/**
 * A synchronisation on a channel: "c!" (send) or "c?" (receive).
 */
public class SendReceiveExpression extends Expression {
	private String channel;
	private boolean send;

	public SendReceiveExpression(String channel, boolean send) {
		this.channel = channel;
		this.send = send;
	}

	public String getChannel() {
		return channel;
	}

	public boolean isSend() {
		return send;
	}

	@Override
	public String toString() {
		return channel + (send ? "!" : "?");
	}
}
