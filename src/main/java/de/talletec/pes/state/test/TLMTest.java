/*
 * Each test deletes earlier output, runs Engine.main on a transaction-level or AMBA example with
 * -i and -o, asserts that the output file exists, reads it into a buffer and then calls
 * TestUtils.checkSyntax on it. The tests differ only in the example folder, except for
 * testAMBAsimpleCTwithPEQFile, which also passes a -p option. Paths are relative to the working
 * directory.
 */
package de.talletec.pes.state.test;

import de.talletec.pes.state.engine.Engine;
import de.talletec.pes.state.util.TestUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import junit.framework.TestCase;

import org.junit.Before;
import org.junit.Test;

public class TLMTest extends TestCase {
	Engine eng;

	/**
	 * This overrides TestCase.setUp, so the JUnit 3 runner calls it before each test and every
	 * test gets a fresh Engine in eng.
	 */
	@Before
	public void setUp() {
		eng = new Engine();
	}

	/**
	 * Tests a SystemC model with non-blocking transport functions.
	 */
	@Test
	public void testSimpleNBTransport() throws IOException {
		String pathSource = "example/tlm/nb_transport/prodcons_ast.ast.xml";
		String pathTarget = "example/tlm/nb_transport/prodcons.uppaal.xml";

		// Deleting first means the existence assertion below holds only if this run wrote the
		// file.
		File f = new File(pathTarget);
		if (f.exists()) {
			f.delete();
		}

		String[] args = new String[] { "-i", pathSource, "-o", pathTarget };
		// The static entry point is called with the argument array.
		Engine.main(args);

		f = new File(pathTarget);
		assertTrue("File " + pathTarget + " has not been created.", f.exists());

		// The file's byte length sizes the char buffer, and a single read fills it.
		char[] content = new char[(int) f.length()];
		FileReader fr = new FileReader(f);
		fr.read(content);
		fr.close();

		// The syntax check runs only after the existence assertion has passed.
		TestUtils.checkSyntax(pathTarget);
	}

	@Test
	public void testSimpleBTransport() throws IOException {
		String pathSource = "example/tlm/b_transport/prodcons_ast.ast.xml";
		String pathTarget = "example/tlm/b_transport/prodcons.uppaal.xml";

		File f = new File(pathTarget);
		if (f.exists()) {
			f.delete();
		}

		String[] args = new String[] { "-i", pathSource, "-o", pathTarget };
		Engine.main(args);

		f = new File(pathTarget);
		assertTrue("File " + pathTarget + " has not been created.", f.exists());

		char[] content = new char[(int) f.length()];
		FileReader fr = new FileReader(f);
		fr.read(content);
		fr.close();

		TestUtils.checkSyntax(pathTarget);
	}

	@Test
	public void testAMBAsimpleCT() throws IOException {
		// This test writes the same output path as testAMBAsimpleCTwithPEQFile; each deletes it
		// first, so one test's file cannot satisfy the other's existence check.
		String pathSource = "example/amba/ahb_ct_simple/example_ast.ast.xml";
		String pathTarget = "example/amba/ahb_ct_simple/example.uppaal.xml";

		File f = new File(pathTarget);
		if (f.exists()) {
			f.delete();
		}

		String[] args = new String[] { "-i", pathSource, "-o", pathTarget };
		Engine.main(args);

		f = new File(pathTarget);
		assertTrue("File " + pathTarget + " has not been created.", f.exists());

		char[] content = new char[(int) f.length()];
		FileReader fr = new FileReader(f);
		fr.read(content);
		fr.close();

		TestUtils.checkSyntax(pathTarget);
	}

	@Test
	public void testAMBAsimpleCTwithPEQFile() throws IOException {
		String pathSource = "example/amba/ahb_ct_simple/example_ast.ast.xml";
		String pathTarget = "example/amba/ahb_ct_simple/example.uppaal.xml";
		String peqFile = "example/amba/ahb_ct_simple/example.peq";

		File f = new File(pathTarget);
		if (f.exists()) {
			f.delete();
		}

		// The only difference from testAMBAsimpleCT is the extra -p option followed by the
		// example's .peq file path.
		String[] args = new String[] { "-i", pathSource, "-o", pathTarget, "-p", peqFile };
		Engine.main(args);

		f = new File(pathTarget);
		assertTrue("File " + pathTarget + " has not been created.", f.exists());
		char[] content = new char[(int) f.length()];
		FileReader fr = new FileReader(f);
		fr.read(content);
		fr.close();

		TestUtils.checkSyntax(pathTarget);
	}

	@Test
	public void testMultiSocketTimed() throws IOException {
		// The timed and untimed multisocket examples use the same file names in separate folders.
		String pathSource = "example/amba/multisocket_timed/example_ast.ast.xml";
		String pathTarget = "example/amba/multisocket_timed/example.uppaal.xml";

		File f = new File(pathTarget);
		if (f.exists()) {
			f.delete();
		}

		String[] args = new String[] { "-i", pathSource, "-o", pathTarget };
		Engine.main(args);

		f = new File(pathTarget);
		assertTrue("File " + pathTarget + " has not been created.", f.exists());

		char[] content = new char[(int) f.length()];
		FileReader fr = new FileReader(f);
		fr.read(content);
		fr.close();

		TestUtils.checkSyntax(pathTarget);
	}

	@Test
	public void testMultiSocketUntimed() throws IOException {
		String pathSource = "example/amba/multisocket_untimed/example_ast.ast.xml";
		String pathTarget = "example/amba/multisocket_untimed/example.uppaal.xml";

		File f = new File(pathTarget);
		if (f.exists()) {
			f.delete();
		}

		String[] args = new String[] { "-i", pathSource, "-o", pathTarget };
		Engine.main(args);

		f = new File(pathTarget);
		assertTrue("File " + pathTarget + " has not been created.", f.exists());

		char[] content = new char[(int) f.length()];
		FileReader fr = new FileReader(f);
		fr.read(content);
		fr.close();

		TestUtils.checkSyntax(pathTarget);
	}

	@Test
	public void testAMBAMultiSocket() throws IOException {
		// This uses the plain multisocket folder, which is separate from the timed and untimed
		// variants above.
		String pathSource = "example/amba/multisocket/example_ast.ast.xml";
		String pathTarget = "example/amba/multisocket/example.uppaal.xml";

		File f = new File(pathTarget);
		if (f.exists()) {
			f.delete();
		}

		String[] args = new String[] { "-i", pathSource, "-o", pathTarget };
		Engine.main(args);

		f = new File(pathTarget);
		assertTrue("File " + pathTarget + " has not been created.", f.exists());

		char[] content = new char[(int) f.length()];
		FileReader fr = new FileReader(f);
		fr.read(content);
		fr.close();

		// The syntax check runs last, as in every test here.
		TestUtils.checkSyntax(pathTarget);
	}

}
