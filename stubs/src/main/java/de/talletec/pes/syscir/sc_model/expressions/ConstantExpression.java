// Stand-in for the SystemC model (de.talletec.pes.syscir) that a front-end would build from a
// SystemC design; the front-end and the model library are not available here.
package de.talletec.pes.syscir.sc_model.expressions;

/**
 * A literal or a fixed name such as SC_NS, e.g. "10".
 */
public class ConstantExpression extends Expression {
	private final String value;

	public ConstantExpression(Object node, String value) {
		super(node);
		this.value = value;
	}

	@Override
	public String toStringNoSem() {
		return value;
	}
}
