package de.talletec.pes.state.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Offers some useful methods to handle IO and file related things.
 * 
 */
public class IOUtil {
 
	/**
	 * <p>Gets an InputStream for reading data from the resource named by either
	 * a resource on the classpath or a file on the disk.</p>
	 * 
	 * @param path Resource on the classpath or file on the disk.
	 * @return An InputStream for reading from the resource
	 * @throws FileNotFoundException Thrown if resource cannot be found.
	 */
	public static InputStream getInputStream(String path) throws FileNotFoundException {
		// The classpath is tried first, so a classpath resource shadows a file with the same path.
		// The caller must close the returned stream.
		InputStream in = ClassLoader.getSystemClassLoader().getResourceAsStream(path);
		if (in == null) {
			// cannot find resource on classpath, fall back to the file system
			in = new FileInputStream(path);
		}
		return in;
	}

}
