/*
 * Keeps static registries that initialize fills from a properties resource and that the lookups
 * read during translation. initialize must run before any lookup, because until then the maps are
 * empty and every element maps to the no-effect transformer. Element and function transformers are
 * shared per class name, so several keys may get the same object.
 */
package de.talletec.pes.state.engine;

import de.talletec.pes.state.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Hands out the transformers of syntax tree elements, known types and known
 * functions. The mapping is read from the classpath resource {@link #CONFIGURATION}:
 * "element=Class", "type.name=Class", "function.name=Class" (classes of this package)
 * and "simpletypes=name,name,...". There is one transformer instance per class.
 */
public class TransformerFactory {

	/**
	 * The configuration resource.
	 */
	public static final String CONFIGURATION = "transformers.properties";

	/**
	 * Class names in the configuration are relative to this package; the trailing dot is added
	 * here.
	 */
	private static final String PACKAGE = TransformerFactory.class.getPackage().getName() + ".";

	private static Map<String, AbstractTransformer> transformers = new HashMap<String, AbstractTransformer>();
	private static Map<String, KnownTypeTransformer> types = new HashMap<String, KnownTypeTransformer>();
	private static Map<String, KnownFunctionTransformer> functions = new HashMap<String, KnownFunctionTransformer>();
	private static Set<String> simpleTypes = new HashSet<String>();
	private static AbstractTransformer noEffect = new NoEffectTransformer();

	/**
	 * Reads the configuration and builds the registries anew.
	 * @throws IOException if the configuration can not be read.
	 */
	public static void initialize() throws IOException {
		Properties conf = new Properties();
		InputStream in = IOUtil.getInputStream(CONFIGURATION);
		try {
			conf.load(in);
		} finally {
			in.close();
		}
		// Only element and function entries share this cache, so a class named under both kinds of
		// key yields a single object that is cast to each role.
		Map<String, Object> instances = new HashMap<String, Object>();
		// Clearing first lets initialize run again without keeping entries from an earlier
		// configuration.
		transformers.clear();
		types.clear();
		functions.clear();
		simpleTypes.clear();
		for (String key : conf.stringPropertyNames()) {
			String value = conf.getProperty(key).trim();
			if (key.equals("simpletypes")) {
				for (String s : value.split(",")) {
					simpleTypes.add(s.trim());
				}
			} else if (key.startsWith("type.")) {
				// Each type entry gets its own instance, because the instance carries the name
				// taken from the key after "type.": "type.sc_fifo" gives "sc_fifo".
				AbstractType type = (AbstractType) createInstance(value, null);
				if (type != null) {
					type.name = key.substring(5);
					types.put(type.name, type);
				}
			} else if (key.startsWith("function.")) {
				Object f = createInstance(value, instances);
				if (f != null) {
					// substring(9) strips "function.", so "function.wait" registers "wait".
					functions.put(key.substring(9), (KnownFunctionTransformer) f);
				}
			} else {
				Object t = createInstance(value, instances);
				if (t != null) {
					transformers.put(key, (AbstractTransformer) t);
				}
			}
		}
	}

	/**
	 * @return an instance of the named class of this package, shared through the cache if one
	 *         is given, or null if the class can not be created.
	 */
	private static Object createInstance(String className, Map<String, Object> cache) {
		// A cached class is returned without creating it again, even when it was created for
		// another key.
		if (cache != null && cache.containsKey(className)) {
			return cache.get(className);
		}
		try {
			// The class needs an accessible no-argument constructor. Any failure, including a
			// missing class, is printed and yields null, so the entry is skipped and initialize
			// still succeeds.
			Object o = Class.forName(PACKAGE + className).getDeclaredConstructor().newInstance();
			if (cache != null) {
				cache.put(className, o);
			}
			return o;
		} catch (Exception e) {
			System.out.println("Configuration error: can not create " + className + " (" + e + ")");
			return null;
		}
	}

	/**
	 * @return the transformer of the node's element name.
	 */
	public static AbstractTransformer getTransformer(Node node) {
		return getTransformer(node.getNodeName());
	}

	/**
	 * @return the transformer registered for the name, or the NoEffectTransformer.
	 */
	public static AbstractTransformer getTransformer(String name) {
		AbstractTransformer t = transformers.get(name);
		return t == null ? noEffect : t;
	}

	/**
	 * @return the transformer of a known type, or null.
	 */
	public static KnownTypeTransformer getTypeTransformer(String typeName) {
		return types.get(typeName);
	}

	/**
	 * @return the transformer of a known function, or null.
	 */
	public static KnownFunctionTransformer getFunctionTransformer(String functionName) {
		return functions.get(functionName);
	}

	/**
	 * @return true for the builtin types that are modelled as int.
	 */
	public static boolean isSimpleType(String typeName) {
		return simpleTypes.contains(typeName);
	}
}
