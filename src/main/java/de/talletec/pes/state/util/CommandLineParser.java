package de.talletec.pes.state.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for decoding command line arguments.
 * 
 * 
 */
public class CommandLineParser {

	public static final String NO_SEPARATOR = "";
	public static final String MINUS_SEPARATOR = "-";

	/**
	 * Parse command line args and maps every opt-arg separated by the given
	 * separator to string.
	 * 
	 * @param args
	 *            array of arguments to parse
	 * @param offset
	 *            from where the parsing should start
	 * @param separator
	 *            prefix marking an option
	 * @return a map containing all opt-arg pairs
	 */
	public static Map<String,String> parseArgs(String[] args, int offset, String separator) {
		Map<String,String> map = new HashMap<String,String>();
		int i = offset;
		// A null array yields an empty map. An offset at or beyond the end also yields an empty
		// map.
		if (args != null) {
			while (i < args.length) {
				// Only arguments starting with the separator become keys; stray arguments are
				// skipped. Example: {"-v","-o","out.txt","x"} gives {v=true, o=out.txt}.
				if (args[i].startsWith(separator)) {
					// A following argument that starts with the separator, such as "-5", counts as
					// the next option, not as a value.
					if (i + 1 < args.length && !args[i + 1].startsWith(separator)) {
						// A repeated option overwrites the earlier value.
						map.put(args[i].substring(separator.length()), args[i + 1]);
						// Skips the consumed value so it is not read as an option.
						i++;
					} else {
						map.put(args[i].substring(separator.length()), "true");
					}
				} 
				i++;
			}
		}
		return map;
	}

	/**
	 * Parses the arguments in the given array which start with the given
	 * separator.
	 * 
	 * @return A map of arguments whose key is the name of the argument and
	 *         whose value is the one following the argument.
	 */
	public static Map<String,String> parseArgs(String[] args, String separator) {
		return parseArgs(args, 0, separator);
	}

	/**
	 * Parses the arguments in the given array which start with
	 * <code>MINUS_SEPARATOR</code> which is "-".
	 * 
	 * @return A map of arguments whose key is the name of the argument and
	 *         whose value is the one following the argument.
	 */
	public static Map<String,String> parseArgs(String[] args, int offset) {
		return parseArgs(args, offset, MINUS_SEPARATOR);
	}

	/**
	 * Parses the arguments in the given array which start with
	 * <code>MINUS_SEPARATOR</code> which is "-".
	 * 
	 * @return A map of arguments whose key is the name of the argument and
	 *         whose value is the one following the argument.
	 */
	public static Map<String,String> parseArgs(String[] args) {
		return parseArgs(args, 0, MINUS_SEPARATOR);
	}

}
