package de.talletec.pes.state.engine;

/**
 * The place in the source the transformation is at, kept in CURRENT_LOCATION.
 */
public enum LocationType {
	/** top level of the translation unit */
	TOP,
	/** inside a class or module body */
	CLASS,
	/** inside a method body */
	METHOD,
	/** inside a constructor body */
	CTOR,
	/** inside sc_main */
	MAIN
}
