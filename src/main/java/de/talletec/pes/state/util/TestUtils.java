package de.talletec.pes.state.util;

import junit.framework.TestCase;

/**
 * Collection of utilities concerning test cases execution.
 * 
 */
public class TestUtils extends TestCase {
	
	/**
	 * Checks syntax of a target UPPAAL template. 
	 * 
	 * @param pathTarget The UPPAAL target file.
	 */
	public static void checkSyntax(String pathTarget) {
		try {
			Process p = Runtime.getRuntime().exec(new String[] { "src/check_syntax.sh", pathTarget });
			p.waitFor();
			assertFalse("verifyta not found! syntax check impossible, check your PATH variable "+pathTarget+".", 
					p.exitValue()==2);
			assertTrue("There are syntax errors in the generated model "+pathTarget+".", 
					p.exitValue()==0);
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			fail("Couldn't check syntax of "+pathTarget+".");
		}
	}
	
	/**
	 * Asserts that the model contains each of the texts.
	 * 
	 * @param model The written model.
	 * @param expected The texts it must contain.
	 */
	public static void assertContains(String model, String... expected) {
		for (String s : expected) {
			assertTrue("missing " + s, model.contains(s));
		}
	}
	
	/**
	 * Verification stub; performs no verification.
	 * 
	 * @param outFile
	 * @param queryFile
	 * @return always 0
	 */
	public static int verify(String outFile, String queryFile) {
		return 0;
	}

}
