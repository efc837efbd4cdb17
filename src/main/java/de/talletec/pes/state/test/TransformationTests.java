/*
 * Runs Engine.main on three small designs from test/, each after deleting its earlier output. None
 * of the tests makes an assertion, so each fails only if an exception reaches JUnit.
 */
package de.talletec.pes.state.test;

import de.talletec.pes.state.engine.Engine;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;

import junit.framework.TestCase;

public class TransformationTests extends TestCase {

	Engine engine;

	/**
	 * This overrides TestCase.setUp, so a new Engine is stored in engine before each test.
	 */
	@Override
	public void setUp() {
		engine = new Engine();

	}

	public void testTransformSimple() {
		String pathSource = "test/simple.ast.xml";
		String pathTarget = "test/output.xml";

		File f = new File(pathTarget);
		if (f.exists()) {
			f.delete();
		}
		Engine.main(new String[] { "-i", pathSource, "-o", pathTarget });

		try {
			// Nothing is written through this writer, so flushing it only pushes out what
			// System.out already holds in its buffer.
			OutputStreamWriter writer = new OutputStreamWriter(System.out);
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void testFunctionCall() {
		String pathSource = "test/functioncall.ast.xml";
		String pathTarget = "test/functioncall.uppaal.xml";

		File f = new File(pathTarget);
		if (f.exists()) {
			f.delete();
		}
		Engine.main(new String[] { "-i", pathSource, "-o", pathTarget });
	}
	
	public void testConstructor() {
		String pathSource = "test/constructor.ast.xml";
		String pathTarget = "test/constructor.uppaal.xml";
		
		// The missing braces are harmless here, because only the delete call depends on the
		// condition.
		File f = new File(pathTarget);
		if(f.exists())
			f.delete();
		Engine.main(new String[] {"-i", pathSource, "-o", pathTarget });
	}

}
