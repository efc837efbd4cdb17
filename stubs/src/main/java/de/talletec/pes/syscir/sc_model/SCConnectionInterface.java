// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model;

/**
 * A port or socket of a class instance, with what is bound to it.
 */
public interface SCConnectionInterface {
}
