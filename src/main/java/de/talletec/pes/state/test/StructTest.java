/*
 * Checks how struct types in the example designs end up in the UPPAAL output. Most tests delete
 * earlier output, run Engine.main with -i and -o, assert that the file exists, and may search its
 * text for exact typedef blocks or member accesses before calling TestUtils.checkSyntax.
 * testCallsInClassMethods instead edits an example AST in memory, writes it to a temporary file
 * and looks for set$ctrl!, which in UPPAAL syntax is a send on channel set$ctrl. Expected text is
 * built with Module.END_LINE, so the line ending the model printer uses must match it.
 */
package de.talletec.pes.state.test;

import de.talletec.pes.state.engine.Engine;
import de.talletec.pes.state.model.Module;
import de.talletec.pes.state.util.TestUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;

import junit.framework.TestCase;

import org.junit.Test;

public class StructTest extends TestCase {

	public void testPacketSwitch() throws IOException {
		String pathSource = "example/pkt_switch/pkt_switch_1m2s_struct/pkt_switch.ast.xml";
		String pathTarget = "example/pkt_switch/pkt_switch_1m2s_struct/pkt_switch.uppaal.xml";

		File f = new File(pathTarget);
		if (f.exists()) {
			f.delete();
		}

		String[] args = new String[] { "-i", pathSource, "-o", pathTarget };
		Engine.main(args);
		f = new File(pathTarget);
		assertTrue("File " + pathTarget + " has not been created.", f.exists());
		// The buffer is sized by the file's byte length and then read into in a single call before
		// the text is searched.
		char[] content = new char[(int) f.length()];
		FileReader fr = new FileReader(f);
		fr.read(content);
		fr.close();
		String contentString = String.copyValueOf(content);

		// The match is exact: each member sits on its own line after a tab, for example "typedef
		// struct {", END_LINE, "\tpkt val;", END_LINE, "\tint free;", END_LINE, "} switch_reg;",
		// END_LINE, so changing indentation or member order in the output breaks it.
		assertTrue("The UPPAAL model does not contain a switch_reg struct.",
				contentString.contains("typedef struct {" + Module.END_LINE + "\tpkt val;" + Module.END_LINE + "\tint free;"
						+ Module.END_LINE + "} switch_reg;" + Module.END_LINE));
		// The fifo typedef must list pkt0 to pkt3 and then full, empty and pntr in exactly this
		// order.
		assertTrue("The UPPAAL model does not contain a fifo struct.",
				contentString.contains("typedef struct {" + Module.END_LINE + "\tpkt pkt0;" + Module.END_LINE
						+ "\tpkt pkt1;" + Module.END_LINE + "\tpkt pkt2;" + Module.END_LINE + "\tpkt pkt3;"
						+ Module.END_LINE + "\tint full;" + Module.END_LINE + "\tint empty;" + Module.END_LINE
						+ "\tint pntr;" + Module.END_LINE + "} fifo;" + Module.END_LINE));
		// The pkt typedef is expected with four int members in the order data, id, dest0, dest1.
		assertTrue("The UPPAAL model does not contain a pkt struct.", contentString.contains("typedef struct {"
				+ Module.END_LINE + "\tint data;" + Module.END_LINE + "\tint id;" + Module.END_LINE + "\tint dest0;"
				+ Module.END_LINE + "\tint dest1;" + Module.END_LINE + "} pkt;" + Module.END_LINE));
		// Only a prefix is matched, so a declaration such as "pkt sender0;" or one with a longer
		// name starting with sender0 both pass.
		assertTrue("The UPPAAL model does not contain a correct instance of the pkt struct.",
				contentString.contains("pkt sender0"));
		// The syntax check comes last, so a failed text assertion above skips it.
		TestUtils.checkSyntax(pathTarget);
	}

	@Test
	public void testLocalStruct() throws IOException {
		String pathSource = "example/struct_examples/structs_as_locals/prod_cons_ast.ast.xml";
		String pathTarget = "example/struct_examples/structs_as_locals/prod_cons.uppaal.xml";

		File f = new File(pathTarget);
		if (f.exists()) {
			f.delete();
		}

		String[] args = new String[] { "-i", pathSource, "-o", pathTarget };
		Engine.main(args);
		f = new File(pathTarget);
		assertTrue("File " + pathTarget + " has not been created.", f.exists());
		TestUtils.checkSyntax(pathTarget);
	}

	@Test
	public void testMultipleStructs() throws IOException {
		String pathSource = "example/struct_examples/multiple_local_structs/prod_cons_ast.ast.xml";
		String pathTarget = "example/struct_examples/multiple_local_structs/prod_cons.uppaal.xml";

		File f = new File(pathTarget);
		if (f.exists()) {
			f.delete();
		}

		String[] args = new String[] { "-i", pathSource, "-o", pathTarget };
		Engine.main(args);
		f = new File(pathTarget);
		assertTrue("File " + pathTarget + " has not been created.", f.exists());
		TestUtils.checkSyntax(pathTarget);
	}

	/**
	 * Tricky test with nested structs (struct in a struct in another struct)
	 * 
	 * @throws IOException
	 */
	@Test
	public void testNestedStructs() throws IOException {
		String pathSource = "example/struct_examples/nested_structs/prod_cons_ast.ast.xml";
		String pathTarget = "example/struct_examples/nested_structs/prod_cons.uppaal.xml";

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
		String contentString = String.copyValueOf(content);
		// The expected text is a member access three levels deep, a struct inside a struct inside
		// p, followed by a postfix increment.
		assertTrue("The Uppaal Model does not contain a postincrement for p.p1.data2.",
				contentString.contains("p.p1.data2++"));
		TestUtils.checkSyntax(pathTarget);
	}

	@Test
	public void testConditionsWithStructs() throws IOException {
		String pathSource = "example/struct_examples/structs_in_conditions/prod_cons_ast.ast.xml";
		String pathTarget = "example/struct_examples/structs_in_conditions/prod_cons.uppaal.xml";
		// This test asserts nothing about the file itself; checkSyntax is its only check.
		File f = new File(pathTarget);
		if (f.exists()) {
			f.delete();
		}

		String[] args = new String[] { "-i", pathSource, "-o", pathTarget };
		Engine.main(args);

		TestUtils.checkSyntax(pathTarget);
	}

	/**
	 * The method get of a class calls its method set, and the method poke of a class defined after
	 * the module calls a method of its local struct: the class methods are analyzed, and the model
	 * is written.
	 */
	@Test
	public void testCallsInClassMethods() throws IOException {
		// The output gets its own name, so it does not overwrite prod_cons.uppaal.xml from
		// testClassStructWithMethods, which reads the same example folder.
		String pathTarget = "example/struct_examples/struct_in_class_with_method/calls.uppaal.xml";
		// The design is read and later written with the platform default charset, so the round
		// trip keeps its bytes.
		String design = new String(Files.readAllBytes(new File(
				"example/struct_examples/struct_in_class_with_method/prod_cons_ast.ast.xml").toPath()));
		// String.replace changes every occurrence: each block starting with a return of val
		// becomes a statement calling set(1) followed by the original return, because set closes
		// its own function_call and block_statement.
		String get = "<block_statement><return_statement><primary_expression><id_expression name=\"val\"/>";
		String set = "<id_expression name=\"set\"/><arguments_list><primary_expression><constant value=\"1\"/></primary_expression></arguments_list></function_call></block_statement>";
		// This appends, just before the closing translation_unit tag, a struct wrap_t defined
		// after everything else, whose method poke declares a local r of type reg_t and calls
		// r.set(1). If either searched fragment is absent from the file, replace leaves the text
		// unchanged and the test runs on the unedited design.
		design = design.replace(get, "<block_statement><function_call>" + set + get).replace("</translation_unit>",
				"<external_declaration><class_specifier name=\"wrap_t\" keyword=\"struct\" extSCModule=\"false\"><function_definition>"
				+ "<declaration_specifiers><builtin_type_specifier name=\"void\"/></declaration_specifiers><function_declarator><qualified_id name=\"poke\"/><parameter_list/></function_declarator><block>"
				+ "<block_statement><declaration><declaration_specifiers><qualified_type><qualified_id name=\"reg_t\"/></qualified_type></declaration_specifiers><init_declarator_list><init_declarator><qualified_id name=\"r\"/></init_declarator></init_declarator_list></declaration></block_statement>"
				+ "<block_statement><function_call><primary_expression><id_expression name=\"r\"/></primary_expression><dereferencing_operator name=\".\"/>" + set
				+ "</block></function_definition></class_specifier></external_declaration></translation_unit>");
		// The edited design goes to a temporary file, so the example file on disk is not changed.
		File source = File.createTempFile("calls", ".ast.xml");
		Files.write(source.toPath(), design.getBytes());
		// delete returns false when the file is absent, and that result is ignored; removing the
		// file makes the final read see only this run's output.
		new File(pathTarget).delete();
		try {
			Engine.main(new String[] { "-i", source.getPath(), "-o", pathTarget });
		} finally {
			// The finally block removes the temporary file even when Engine.main throws.
			source.delete();
		}
		// If no output was written, readAllBytes throws NoSuchFileException, and the test ends
		// with an error rather than an assertion failure.
		assertTrue(new String(Files.readAllBytes(new File(pathTarget).toPath())).contains("set$ctrl!"));
	}

	@Test
	public void testClassStructWithMethods() throws IOException {
		// This runs the same example unedited, with only the syntax check applied to its output.
		String pathSource = "example/struct_examples/struct_in_class_with_method/prod_cons_ast.ast.xml";
		String pathTarget = "example/struct_examples/struct_in_class_with_method/prod_cons.uppaal.xml";

		File f = new File(pathTarget);
		if (f.exists()) {
			f.delete();
		}

		String[] args = new String[] { "-i", pathSource, "-o", pathTarget };
		Engine.main(args);
		TestUtils.checkSyntax(pathTarget);

	}

}
