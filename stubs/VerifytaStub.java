// Plain stand-in for UPPAAL's verifyta, which is not available here. Run with the Java source
// launcher: java VerifytaStub.java FILE. It checks that FILE is a well-formed UPPAAL XML model:
// root nta, a declaration, templates with a name, location ids unique in the file, init and
// transition source/target refs naming locations of their own template, and a system element
// whose instances and "system" line name declared templates. It is no UPPAAL syntax checker for
// expressions. Exit 0 silently when fine, else exit 1 with the problem on stderr.
import java.io.File;
import java.util.*;
import java.util.regex.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class VerifytaStub {

	public static void main(String[] args) {
		if (args.length == 0) {
			fail("usage: verifyta MODEL.xml");
		}
		// Only the last argument is read as the model, and any earlier ones are skipped unchecked;
		// verifyta itself takes options before the model and can take a query file after it.
		String file = args[args.length - 1];
		Document doc = null;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = f.newDocumentBuilder().parse(new File(file));
		} catch (Exception e) {
			fail(file + ": cannot parse: " + e.getMessage());
		}
		Element nta = doc.getDocumentElement();
		if (!nta.getTagName().equals("nta")) {
			fail(file + ": root element is <" + nta.getTagName() + ">, not <nta>");
		}
		if (children(nta, "declaration").isEmpty()) {
			fail(file + ": no <declaration> element");
		}
		Set<String> templates = new HashSet<>();
		Set<String> allIds = new HashSet<>();
		for (Element t : children(nta, "template")) {
			List<Element> names = children(t, "name");
			String name = names.isEmpty() ? "" : names.get(0).getTextContent().trim();
			if (name.isEmpty()) {
				fail(file + ": template without a name");
			}
			templates.add(name);
			Set<String> ids = new HashSet<>();
			for (Element l : children(t, "location")) {
				String id = l.getAttribute("id");
				if (id.isEmpty() || !allIds.add(id)) {
					fail(file + ": template " + name + ": missing or duplicate location id '" + id + "'");
				}
				ids.add(id);
			}
			for (Element i : children(t, "init")) {
				checkRef(file, name, "init", i, ids);
			}
			for (Element tr : children(t, "transition")) {
				checkRef(file, name, "transition source", first(file, name, tr, "source"), ids);
				checkRef(file, name, "transition target", first(file, name, tr, "target"), ids);
			}
		}
		List<Element> systems = children(nta, "system");
		if (systems.isEmpty()) {
			fail(file + ": no <system> element");
		}
		String system = systems.get(0).getTextContent().replaceAll("(?s)/\\*.*?\\*/|//[^\n]*", "");
		Set<String> instances = new HashSet<>(templates);
		Matcher m = Pattern.compile("([\\w$]+)\\s*=\\s*([\\w$]+)\\s*\\(").matcher(system);
		while (m.find()) {
			if (!templates.contains(m.group(2))) {
				fail(file + ": instance " + m.group(1) + " of undeclared template " + m.group(2));
			}
			instances.add(m.group(1));
		}
		Matcher s = Pattern.compile("\\bsystem\\s+([^;]*);").matcher(system);
		if (!s.find()) {
			fail(file + ": no 'system ...;' line in <system>");
		}
		for (String p : s.group(1).split("[,<\\s]+")) {
			if (!p.isEmpty() && !instances.contains(p)) {
				fail(file + ": system line names unknown process " + p);
			}
		}
	}

	static void checkRef(String file, String template, String what, Element e, Set<String> ids) {
		String ref = e.getAttribute("ref");
		if (!ids.contains(ref)) {
			fail(file + ": template " + template + ": " + what + " refers to unknown location '" + ref + "'");
		}
	}

	static Element first(String file, String template, Element parent, String tag) {
		List<Element> l = children(parent, tag);
		if (l.isEmpty()) {
			fail(file + ": template " + template + ": transition without <" + tag + ">");
		}
		return l.get(0);
	}

	static List<Element> children(Element parent, String tag) {
		List<Element> result = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
				result.add((Element) n);
			}
		}
		return result;
	}

	static void fail(String message) {
		System.err.println(message);
		System.exit(1);
	}
}
