// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Kinds of ports: sc_port&lt;IF&gt;, the port kinds of sc_fifo and sc_signal, and TLM sockets
 * (SC_SOCKET, initiator or target).
 */
public enum SCPORTSCSOCKETTYPE {
	SC_PORT, SC_FIFO_IN, SC_FIFO_OUT, SC_IN, SC_OUT, SC_INOUT, SC_SOCKET;

	/** The port kinds bound to an sc_fifo. */
	public static final Set<SCPORTSCSOCKETTYPE> SC_FIFO = Collections.unmodifiableSet(EnumSet.of(SC_FIFO_IN, SC_FIFO_OUT));

	/** The port kinds bound to an sc_signal. */
	public static final Set<SCPORTSCSOCKETTYPE> SC_SIGNAL = Collections.unmodifiableSet(EnumSet.of(SC_IN, SC_OUT, SC_INOUT));
}
