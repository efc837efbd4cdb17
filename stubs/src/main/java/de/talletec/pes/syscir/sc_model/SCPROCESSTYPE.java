// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model;

/**
 * Kinds of processes.
 */
public enum SCPROCESSTYPE {
	SCTHREAD, SCMETHOD
}
