/*
 * Gathers five test classes into one JUnit 3 suite named after the package, so a runner that calls
 * suite() runs them in the listed order.
 */
package de.talletec.pes.state.test;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllTests {

	public static Test suite() {
		TestSuite suite = new TestSuite("Test for de.talletec.pes.state.test");
		suite.addTestSuite(TransformerFactoryTest.class);
		suite.addTestSuite(TransformationTests.class);
		suite.addTestSuite(ExampleTests.class);
		suite.addTestSuite(StructTest.class);
		suite.addTestSuite(TLMTest.class);
		
		return suite;
	}

}
