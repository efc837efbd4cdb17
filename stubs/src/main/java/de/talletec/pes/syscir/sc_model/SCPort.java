// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model;

/**
 * A port or socket declared in a class, e.g. "sc_port&lt;chan_if&gt; out" or
 * "tlm_initiator_socket&lt;&gt; socket" (SC_SOCKET). It is a variable so that a call through it
 * ("out-&gt;write(x)") can name it.
 */
public class SCPort extends SCVariable {
	private final SCPORTSCSOCKETTYPE conType;

	public SCPort(String name, String type, SCPORTSCSOCKETTYPE conType) {
		super(name, type);
		this.conType = conType;
	}

	public SCPORTSCSOCKETTYPE getConType() {
		return conType;
	}
}
