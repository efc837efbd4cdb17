/*
 * Runs the engine on a struct example whose member shared is retyped to the undefined struct
 * nosuch. Standard output is captured to check the message, and the test confirms that the model
 * is still written.
 */
package de.talletec.pes.state.test;

import de.talletec.pes.state.engine.Engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import junit.framework.TestCase;

/**
 * Declarations of struct types the design does not define.
 */
public class StructDeclarationTest extends TestCase {

	/**
	 * A member of an undefined struct type is reported as unknown type; the model is still
	 * written.
	 */
	public void testUnknownMemberType() throws IOException {
		String design = new String(Files.readAllBytes(new File(
				"example/struct_examples/structs_as_locals/prod_cons_ast.ast.xml").toPath()));
		File source = File.createTempFile("unknown", ".ast.xml");
		File target = new File(source.getPath() + ".uppaal.xml");
		// Only the type name in front of the declarator of shared changes, from pkt to nosuch.
		Files.write(source.toPath(), design.replace("<qualified_id name=\"pkt\"/></qualified_type></declaration_specifiers><init_declarator_list><init_declarator><qualified_id name=\"shared\"/>",
				"<qualified_id name=\"nosuch\"/></qualified_type></declaration_specifiers><init_declarator_list><init_declarator><qualified_id name=\"shared\"/>").getBytes());
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			Engine.main(new String[] { "-i", source.getPath(), "-o", target.getPath() });
		} finally {
			System.setOut(out);
			source.delete();
		}
		assertTrue(log.toString().contains("Unknown type 'nosuch'."));
		// delete returns true only if the engine wrote the file, and it also cleans the file up.
		assertTrue(target.delete());
	}
}
