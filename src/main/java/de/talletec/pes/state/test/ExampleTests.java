/*
 * Each test runs the Engine command-line entry point on an example AST XML file, passing the input
 * after -i and the output after -o, so that a UPPAAL XML model is written, and then hands the
 * output path to TestUtils.checkSyntax. Only testPostfix deletes earlier output first, asserts
 * that the file exists and searches its text for the expected "k++". The paths are relative, so
 * the tests must run from the directory that holds example/.
 */
package de.talletec.pes.state.test;

import de.talletec.pes.state.engine.Engine;
import de.talletec.pes.state.util.TestUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import junit.framework.TestCase;

import org.junit.Test;

public class ExampleTests extends TestCase {

	/**
	 * Tests if postfix increment gets translated with modification of target variable.
	 */
	public void testPostfix() {
		String pathSource = "example/postfix/test_ast.ast.xml";
		String pathTarget = "example/postfix/test.uppaal.xml";

		String[] args = new String[] { "-i", pathSource, "-o", pathTarget };

		// Deleting the old output first means the later existence check proves that this run wrote
		// the file.
		File f = new File(pathTarget);
		if (f.exists()) {
			f.delete();
		}
		Engine.main(args);

		TestUtils.checkSyntax(pathTarget);

		// Check if postfixExpr "k++" is present in model
		f = new File(pathTarget);
		assertTrue("File " + pathTarget + " has not been created.", f.exists());
		// The buffer holds as many chars as the file has bytes, so with multibyte characters its
		// tail stays '\0', which does not affect the substring search.
		char[] content = new char[(int) f.length()];
		// If the constructor throws, fr stays null and fr.read throws NullPointerException, which
		// fails the test.
		FileReader fr = null;
		try {
			fr = new FileReader(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			fr.read(content);
			fr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String contentString = String.copyValueOf(content);
		// This is a plain substring search, so "k++" anywhere in the file satisfies it.
		assertTrue("The UPPAAL model does not contain a postfix increment.", contentString.contains("k++"));

	}

	/**
	 * This test keeps any earlier output in place and makes no assertion itself; checkSyntax is
	 * its only check on the model.
	 */
	public void testSimpleFifo() {
		String pathSource = "example/simple_fifo/prod_cons_ast.ast.xml";
		String pathTarget = "example/simple_fifo/prod_cons.uppaal.xml";

		String[] args = new String[] { "-i", pathSource, "-o", pathTarget };
		Engine.main(args);
		TestUtils.checkSyntax(pathTarget);
	}

	/**
	 * On a TestCase subclass the JUnit 3 runner picks methods by their test prefix, so the
	 * annotation does not change whether this runs.
	 */
	@Test
	public void testFifo1Prod1Cons() {
		String pathSource = "example/sc_fifo/1prod1cons_ast.ast.xml";
		String pathTarget = "example/sc_fifo/1prod1cons.uppaal.xml";

		String[] args = new String[] { "-i", pathSource, "-o", pathTarget };
		Engine.main(args);
		TestUtils.checkSyntax(pathTarget);
	}

	public void testPktSwitch() {
		String pathSource = "example/pkt_switch/pkt_switch_1m1s/pkt_switch.ast.xml";
		String pathTarget = "example/pkt_switch/pkt_switch_1m1s/pkt_switch.uppaal.xml";

		String[] args = new String[] { "-i", pathSource, "-o", pathTarget };
		Engine.main(args);
		TestUtils.checkSyntax(pathTarget);
	}
	
	public void testABS() {
		String pathSource = "example/simple_ABS/ABS_tb_ast.ast.xml";
		String pathTarget = "example/simple_ABS/ABS_tb.uppaal.xml";

		String[] args = new String[] { "-i", pathSource, "-o", pathTarget };
		Engine.main(args);
		TestUtils.checkSyntax(pathTarget);
	}
}
