/*
 * Runs the engine on TLM examples, some edited or given extra options, and asserts on the written
 * model and the printed messages. transform appends the options after -i and -o, captures standard
 * output into log and returns the model after a syntax check. slots counts a queue's peq_notify
 * and peq_fetch instances, so PEQ sizes can be compared as strings such as "3 1".
 */
package de.talletec.pes.state.test;

import de.talletec.pes.state.engine.Engine;
import de.talletec.pes.state.util.TestUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

import junit.framework.TestCase;

/**
 * Checks the written TLM models: transport templates bound per socket, multi-bound sockets, the
 * PEQ slots per queue from the default, -maxpeq and the -p file, and the PEQ file messages.
 */
public class TLMTranslationTest extends TestCase {

	private static final String AHB = "example/amba/ahb_ct_simple/example_ast.ast.xml";

	/**
	 * Output of the latest transform only; each call replaces it.
	 */
	private String log;

	/**
	 * Runs the engine with the options, keeps its printed output in log.
	 * 
	 * @return the written model.
	 */
	private String transform(String source, String... options) throws IOException {
		File target = File.createTempFile("tlm", ".uppaal.xml");
		String[] args = new String[options.length + 4];
		args[0] = "-i";
		args[1] = source;
		args[2] = "-o";
		args[3] = target.getPath();
		System.arraycopy(options, 0, args, 4, options.length);
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			Engine.main(args);
		} finally {
			System.setOut(out);
		}
		log = bytes.toString();
		TestUtils.checkSyntax(target.getPath());
		String model = new String(Files.readAllBytes(target.toPath()));
		target.delete();
		return model;
	}

	/**
	 * @return the number of peq_notify instances and the number of peq_fetch instances of a queue.
	 */
	private static String slots(String model, String queue) {
		int notify = 0;
		int fetch = 0;
		for (String line : model.split("\n")) {
			// Pattern.quote is needed because queue names contain $. A line such as
			// slave$s_peq$peq_notify0 = ... counts once, while fetch needs the exact prefix with
			// no digits.
			notify += line.matches(Pattern.quote(queue) + "\\$peq_notify\\d+ = .*") ? 1 : 0;
			fetch += line.startsWith(queue + "$peq_fetch = ") ? 1 : 0;
		}
		return notify + " " + fetch;
	}

	public void testNonBlockingTransport() throws IOException {
		String model = transform("example/tlm/nb_transport/prodcons_ast.ast.xml");
		// The producer's run template receives the consumer's nb_transport_fw channel directly,
		// and the consumer's respond receives the producer's nb_transport_bw channel, so socket
		// calls reach the bound side's template.
		TestUtils.assertContains(model, "const int BEGIN_REQ := 1;", "const int TLM_UPDATED := 1;",
				"prod$thread0$Producer$run = Producer$run(prod$thread0$run$ctrl, cons$cons$nb_transport_fw$ctrl, ",
				"cons$cons$Consumer$nb_transport_fw = Consumer$nb_transport_fw(cons$req, ",
				"cons$thread0$Consumer$respond = Consumer$respond(cons$req, cons$got$notify, cons$got$notify_imm, "
						+ "cons$got$wait, cons$got$notify_t, cons$thread0$respond$ctrl, prod$prod$nb_transport_bw$ctrl, ",
				"prod$prod$Producer$nb_transport_bw = Producer$nb_transport_bw(prod$prod$nb_transport_bw$ctrl, ",
				"socket$nb_transport_fw$ctrl!", "socket$nb_transport_bw$param$trans = req", "phase = BEGIN_REQ",
				"phase = END_REQ", "phase = BEGIN_RESP", "nb_transport_fw$return = TLM_UPDATED");
	}

	/**
	 * One initiator socket bound to two targets: the transport variables are arrays indexed by
	 * the binding.
	 */
	public void testMultiSocket() throws IOException {
		String model = transform("example/amba/multisocket/example_ast.ast.xml");
		// Each target is bound to one element of the channel array. The initiator computes the
		// index as trans.addr % 2 and uses it for the channel, the parameters and the return
		// value.
		TestUtils.assertContains(model, "chan master$socket$nb_transport_fw$ctrl[2];",
				"Slave$nb_transport_fw(master$socket$nb_transport_fw$ctrl[0], ",
				"Slave$nb_transport_fw(master$socket$nb_transport_fw$ctrl[1], ",
				"socket$index3 = trans.addr % 2", "socket$nb_transport_fw$ctrl[socket$index3]!",
				"trans = socket$nb_transport_fw$param$trans[socket$index3], phase = socket$nb_transport_fw$param$phase[socket$index3]",
				"status = socket$nb_transport_fw$return[socket$index3]");
	}

	/**
	 * A target that names the parameters of nb_transport_fw otherwise receives the initiator's
	 * payload, phase and delay.
	 */
	public void testTargetParameterNames() throws IOException {
		String design = new String(Files.readAllBytes(new File("example/tlm/nb_transport/prodcons_ast.ast.xml").toPath()));
		// Only the text from the first nb_transport_fw name to the end of its line is renamed; the
		// rest of the design keeps trans, phase and delay.
		int fw = design.indexOf("<qualified_id name=\"nb_transport_fw\"/>");
		int end = design.indexOf("\n", fw);
		File in = File.createTempFile("renamed", ".ast.xml");
		Files.write(in.toPath(), (design.substring(0, fw) + design.substring(fw, end).replace("\"trans\"", "\"p\"")
				.replace("\"phase\"", "\"ph\"").replace("\"delay\"", "\"d\"") + design.substring(end)).getBytes());
		String model = transform(in.getPath());
		in.delete();
		// The producer now fills the target's parameters under their new names.
		TestUtils.assertContains(model, "Producer$run(prod$thread0$run$ctrl, cons$cons$nb_transport_fw$ctrl, cons$cons$nb_transport_fw$param$p, "
				+ "cons$cons$nb_transport_fw$param$ph, cons$cons$nb_transport_fw$param$d, ");
	}

	/**
	 * Slots per queue: the PEQ file (its GLOBAL key for the other queues), -maxpeq.
	 */
	public void testPeqSizes() throws IOException {
		String model = transform(AHB, "-p", "example/amba/ahb_ct_simple/example.peq");
		// The -p file gives the two queues different sizes, and each queue still has a single
		// fetch instance.
		assertEquals("3 1", slots(model, "slave$s_peq"));
		assertEquals("6 1", slots(model, "master$m_peq"));
		TestUtils.assertContains(model, "s_peq$peq_notify$ctrl!", "master$m_peq$peq_fetch = peq_fetch$ahb_trans(master$m_peq$peq_fetch$ctrl, "
				+ "master$m_peq$peq_fetch$param$tran, master$m_peq$peq_fetch$param$phase, master$peq_cb$ctrl, "
				+ "master$peq_cb$param$trans, master$peq_cb$param$phase);");
		// -maxpeq 2 limits the slave queue to 2 notify slots.
		model = transform(AHB, "-maxpeq", "2");
		assertEquals("2 1", slots(model, "slave$s_peq"));
	}

	/**
	 * Without -p the PEQ file beside the input, named as the default output file is, sets the sizes.
	 */
	public void testPeqFileDefault() throws IOException {
		File in = File.createTempFile("ahb", ".ast.xml");
		// The PEQ name is derived from the input with Engine.createFileName, the same way the
		// default output name is.
		File peq = new File(Engine.createFileName(in.getPath(), ".peq"));
		Files.copy(new File(AHB).toPath(), in.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// GLOBAL 3 sets every queue to 3 slots.
		Files.write(peq.toPath(), "GLOBAL 3\n".getBytes());
		String model = transform(in.getPath());
		in.delete();
		peq.delete();
		assertEquals("3 1", slots(model, "slave$s_peq"));
	}

	public void testPeqFileErrors() throws IOException {
		String model = transform(AHB, "-p", "example/amba/ahb_ct_simple/nosuch.peq");
		assertTrue(log.contains("PEQ-File not found"));
		// The missing file is reported, and the slave queue keeps 4 slots.
		assertEquals("4 1", slots(model, "slave$s_peq"));
		File peq = File.createTempFile("bad", ".peq");
		// x is not a size, so the line is reported as unparseable.
		Files.write(peq.toPath(), "peq1 x\n".getBytes());
		transform(AHB, "-p", peq.getPath());
		peq.delete();
		assertTrue(log.contains("Unable to parse line \"peq1 x\""));
	}
}
