package ca.pelvirex.util.compress;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.util.TextUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.log4j.Logger;

/**
 * Writes a jar through its own JarOutputStream, which replaces the stream the superclass
 * constructor opened for zipOut.
 */
public class Jar extends ZipBasedCompressor {

	private static final Logger log = Logger.getLogger(Jar.class);

	private JarOutputStream jarOut;
	
	/**
	 * Manifest attributes, written as the first entry of the jar
	 */
	public static class Manifest {
		Map<String, String> attributes = new HashMap<String, String>();
		
		public Manifest() {
			attributes.put("Manifest-Version", "1.0");
			attributes.put("Required-Version", "1.0");
		}

		public void setMainClass(Class mainClass) {
			attributes.put("Main-Class", mainClass.getName());
		}

		public void write(OutputStream out) throws IOException {
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(out));
			Iterator<String> i = attributes.keySet().iterator();
			
			while(i.hasNext()) {
				String key = i.next();
				String value = attributes.get(key);
				pw.println(key + ": " + value);
			}
			
			pw.flush();
			
		}
	};
	
	public Manifest manifest = new Manifest();
	private byte[] buff = new byte[1024];
	private boolean manifestWritten = false;
	
	public Jar(File asFile, boolean deleteAfterBuild) throws IOException {
		this(asFile);
		this.delete = deleteAfterBuild;
	}
	
	public Jar(File asFile) throws IOException {
		super(asFile);
		zipOut.close();
		
		try {
			this.jarOut = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(asFile)));
			this.zipOut = jarOut;
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Unexpected", e);
		}
		
	}
	
	@Override
	public void doAdd(String prefix, File toAdd, Listener listener) throws IOException {
		
		// The manifest is written lazily, just before the first entry, so that callers can
		// still set manifest attributes after construction.
		if (!this.manifestWritten) {
			this.writeManifest();
		}
		
		if (prefix == null)
			prefix = "";
		
		String fileName = prefix;

		// The reference comparison with "" is true for the literal assigned above, so a null or
		// literal-empty prefix gets no slash and the entry sits at the jar root.
		if (prefix != null && prefix != "" && !prefix.endsWith("/")) {
			fileName += "/";
		}

		// Directories get no entry of their own; only their files get entries.
		if (!toAdd.isDirectory())
			fileName += toAdd.getName();
		
		if (toAdd.isDirectory()) {
			
			log.info("Recursing into: " + toAdd.getAbsolutePath());
						
			File[] files = toAdd.listFiles();
			
			for (int i = 0; i < files.length; i++) {
				// The directory's own name is added to the path. For example, prefix "a" with
				// directory "b" holding "c.txt" gives "a/b/c.txt".
				add(fileName + toAdd.getName(), files[i], listener);
			}
		} else {
			log.info("Adding: " + fileName);
			
			JarEntry entry = new JarEntry(fileName);
			
			jarOut.putNextEntry(entry);
			
			InputStream in = new BufferedInputStream(new FileInputStream(toAdd));
			int read = in.read(buff);
			long total = 0;
			// A read of 0 also ends the copy, as well as -1.
			while(read > 0) {
				jarOut.write(buff, 0, read);
				
				// total only accumulates while a listener is present, so AddFileEvent reports the
				// bytes copied, and TickEvent.pos is the running count, e.g. 1024 then 1500 for a
				// 1500-byte file.
				if (listener != null) {
					total += read;
					listener.onEvent(this, new TickEvent(toAdd, total, read));
				}
				
				read = in.read(buff);
				
			}
			jarOut.flush();
			in.close();
			
			// send add file event
			if (listener != null) {
				listener.onEvent(this, new AddFileEvent(toAdd, total));
			}
			
			jarOut.closeEntry();

		}
				
		if (delete) {
			toDel.add(toAdd);
		}
	}
	
	private void writeManifest() throws IOException {
		// Uses the fixed path META-INF/MANIFEST.MF, and it must be the first entry for
		// JarInputStream to find it.
		JarEntry entry = new JarEntry("META-INF/MANIFEST.MF");
		
		jarOut.putNextEntry(entry);
		
		this.manifest.write(jarOut);
		
		jarOut.flush();
		
		jarOut.closeEntry();
		
		this.manifestWritten = true;
	}

	@Override
	public void finish() throws IOException {
		// Deletes the queued source files before the archive stream is finished, so they are gone
		// even if finishing fails.
		super.finish();
		
		jarOut.flush();
		
		jarOut.finish();
		
		jarOut.close();
	}

	/**
	 * Adds the files of the given classes, found under classesRoot, to their
	 * package directories in the jar file
	 * @param classesRoot the directory containing root of the package system
	 * @param classes
	 * @throws IOException 
	 */
	public void addClasses(File classesRoot, List<Class> classes) throws IOException {
		Iterator<Class> i = classes.iterator();
		
		while(i.hasNext()) {
			addClass(classesRoot, i.next());
		}
		
	}
	
	/**
	 * Adds every file in the package directory whose name starts with the simple class name. This
	 * picks up inner classes like Foo$1.class, but also any other file sharing that prefix, such
	 * as FooBar.class.
	 */
	public void addClass(File classesRoot, Class toAdd) throws IOException {
		String currName = toAdd.getName();
		
		int pos = currName.lastIndexOf(".");
		
		String shortName = currName.substring(pos + 1);
		
		String prefixDir = "";
		
		// A class in the default package has no dot, so pos is -1 and the classes root itself is
		// searched.
		if (pos > 0) {
			prefixDir = TextUtil.replace(".", currName.substring(0, pos), "/") + "/";
		}
		
		File pkgDir = new File(classesRoot, prefixDir);
		File[] files = pkgDir.listFiles();
		
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				
				File curr = files[i];
				
				// Passes no listener, and add() skips a prefix+name pair that was already added.
				if (curr.getName().startsWith(shortName)) {
					add(prefixDir, curr);
					System.out.println("Added class: " + curr.getName());
				}
			}
		} else {
			System.err.println("Class " + toAdd.getName() + " to add doesn't exist in dir: " + pkgDir.getAbsolutePath());
		}
		
	}

	public void addPackage(File root, String packageName) throws IOException {
		// The parent package path is used as the prefix, and doAdd appends the directory names,
		// so files and sub-packages land under the package path.
		String pkgDir = TextUtil.replace(".", packageName, "/");
		int pos = pkgDir.lastIndexOf("/");
		add(pos > 0 ? pkgDir.substring(0, pos) : "", new File(root, pkgDir));
	}

	@Override
	public void add(String name, FileInputStream fromStream, Listener listener) throws IOException {
		if (!this.manifestWritten) {
			this.writeManifest();
		}
		
		JarEntry entry = new JarEntry(name);
		
		jarOut.putNextEntry(entry);
		
		InputStream in = new BufferedInputStream(fromStream);
		int read = in.read(buff);
		long total = 0;
		while(read > 0) {
			jarOut.write(buff, 0, read);
			
			if (listener != null) {
				total += read;
				listener.onEvent(this, new TickEvent(name, total, read));
			}
			
			read = in.read(buff);
			
		}
		jarOut.flush();
		in.close();
		
		// send add file event
		if (listener != null) {
			listener.onEvent(this, new AddFileEvent(name, total));
		}
		
		jarOut.closeEntry();
	}
}
