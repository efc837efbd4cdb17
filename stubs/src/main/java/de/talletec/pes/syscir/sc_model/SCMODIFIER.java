// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model;

/**
 * Modifiers of a process.
 */
public enum SCMODIFIER {
	/** dont_initialize(): the process first runs when its sensitivity fires. */
	DONTINITIALIZE
}
