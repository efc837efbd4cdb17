/*
 * Base of all label expressions: subclasses only build the raw text in toString, and the shared
 * print escapes it on the way out.
 */
package de.talletec.pes.state.model.expression;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * An expression used as a guard, invariant, synchronisation, select or update label in a UPPAAL
 * file.
 */
public abstract class Expression {

	/**
	 * @return The unescaped text of the expression.
	 */
	@Override
	public abstract String toString();

	/**
	 * Writes the text XML-escaped. Only named entities are used, because every '#' in the written
	 * file is later replaced by '$'.
	 */
	public void print(OutputStreamWriter writer) throws IOException {
		// The ampersand goes first so the entities added after it stay intact; "a<b && c" becomes
		// "a&lt;b &amp;&amp; c".
		writer.write(toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
	}
}
