package ca.pelvirex.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.log4j.Category;

/**
 * A class loader that can load files from a jar.
 */
public class JarClassLoader extends URLClassLoader
{	
	private static Category log = Category.getInstance(JarClassLoader.class.getName());
	private URL baseURL = null;
	
	/**
	 * Create a loader with the jar file specified by the
	 * URL path.
	 * @param jarURL the URL path to the jar
	 * @throws IOException
	 */
	public JarClassLoader(URL jarURL) throws IOException
	{
		// The two-argument constructor builds a loader from a jar URL with no entry path, so the
		// single URL added is "jar:" plus the base URL and "!/".
		this(jarURL, null);
		this.baseURL = jarURL;
	}
	
	
	/**
	 * 
	 * @param jarURL the URL to the jar file
	 * @param classFilePath the path through the jar to the class file
	 * @param parent the parent classloader
	 * @throws IOException
	 */
	public JarClassLoader(URL jarURL, String classFilePath, ClassLoader parent) throws IOException
	{
		super(new URL[]{createJarURL(jarURL, classFilePath)}, parent);
		this.baseURL = jarURL;
		log.debug("Created new jar classloader: " + createJarURL(jarURL, classFilePath));
	}
	
	/**
	 * 
	 * @param urls the URLs to load from
	 * @param parent the parent classloader
	 * @throws IOException
	 */
	public JarClassLoader(URL[] urls, ClassLoader parent) throws IOException
	{
		super(urls, parent);
		log.debug("Created new jar classloader.");
	}
	
	/**
	 * Create a loader with the jar file specified by the
	 * URL path.
	 * @param url the URL path to the jar
	 * @param classFilePath the full path for the 
	 * 	class source file in the jar to use this loader with.
	 * @throws IOException
	 */
	public JarClassLoader(URL url, String classFilePath) throws IOException
	{
		super(new URL[]{createJarURL(url, classFilePath)});
		this.baseURL = url;
		log.debug("Created new jar classloader: " + createJarURL(url, classFilePath));
	}
	
	/**
	 * Create a jar classloader with the given jar path
	 * @param jarName the full path to the jar file
	 * @throws IOException
	 */
	public JarClassLoader(String jarName) throws IOException
	{
		super(new URL[]{});
		addJarFile(jarName, null);
		// The base URL is only set after addJarFile succeeds; a missing file throws before this
		// line.
		this.baseURL = new File(jarName).toURL();
	}
	
	/**
	 * Create a jar classloader that can user the 
	 * 	jar file
	 * @param jarName the name of the jar file to
	 *  load resources from
	 * @param classFilePath
	 * @throws IOException
	 */
	public JarClassLoader(String jarName, String classFilePath) throws IOException
	{
		super(new URL[]{});
		addJarFile(jarName, classFilePath);
		// The base URL that getResource looks in first, as in the one-argument constructor.
		this.baseURL = new File(jarName).toURL();
	}
	
	public void addJarURL(URL newURL, String classFilePath) throws IOException {
		newURL = createJarURL(newURL, classFilePath);
		if(log.isDebugEnabled())
			log.debug("Added jar at URL: " + newURL);
		addURL(newURL);
	}
	
	public void addJarFile(String jarFile, String classFilePath)
		throws FileNotFoundException, IOException
	{
		File jar = new File(jarFile);
		if(jar.exists()) {
			addJarURL(jar.toURL(), classFilePath);
		} else {
			throw new FileNotFoundException("Could not find jar file: " + jarFile);
		}
	}
	
	public URL getResource(String forFile) {
		URL result = null;
		// "/" is prepended, as a jar entry path begins with it on every platform.
		if( forFile != null &&
			!forFile.startsWith("/")) {
			forFile = "/" + forFile;
		}
		try {
			// Every lookup resolves against the base jar only, not against URLs added later with
			// addJarURL or addJarFile.
			result = createJarURL(baseURL, forFile);
			// Opening the stream only checks that the entry exists; any failure, including a null
			// base URL, falls through to the system class loader.
			result.openStream();
		} catch (Exception e) {
			log.debug("Error getting url: " + result +".  Trying system url." );
			// Class loader resource names have no leading "/".
			result = ClassLoader.getSystemClassLoader().getResource(forFile.substring(1));
		}
		return result;
	}

	public static URL createJarURL(URL newBase) throws IOException {
		return createJarURL(newBase, null);
	}
	
	public static URL createJarURL(URL newBase, String classFilePath)
		throws MalformedURLException
	{
		if( classFilePath != null &&
			!classFilePath.startsWith("/")) {
			classFilePath = "/" + classFilePath;
		}
		// A null entry path yields "jar:" followed by the base URL and "!/";
		// "file:/a.jar" with "x/Y.class" gives "jar:file:/a.jar!/x/Y.class" on every platform.
		return new URL("jar", "", newBase + ((classFilePath == null)? "!/" : "!" + classFilePath));
	}
	
	
}
