/*
 * Builds jar files with the Jar writer, once from a compiled package tree and once from a stream,
 * then reads them back with the JDK jar classes and with JarClassLoader. The first test compiles a
 * class at run time with the system compiler, so it needs a full JDK.
 */
package ca.pelvirex.util.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.util.JarClassLoader;

public class JarTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void packageWithSubPackagesLoadsThroughJarClassLoader() throws Exception {
		File root = tmp.newFolder("classes");
		File pkg = new File(root, "jt/pkg");
		new File(pkg, "sub").mkdirs();
		File src = new File(pkg, "Hello.java");
		Files.writeString(src.toPath(), "package jt.pkg; public class Hello { public String toString() { return \"hi from jar\"; } }");
		// The compiler returns 0 on success. The source is deleted afterwards, so only the class
		// file and the resource remain to be packed.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.getPath()));
		src.delete();
		Files.writeString(new File(pkg, "sub/res.txt").toPath(), "resource");
		File jarFile = new File(tmp.getRoot(), "t.jar");
		Jar jar = new Jar(jarFile);
		// The package is named in dotted form under the classes root. The listing shows that the
		// sub-package's resource is included and that a manifest is added.
		jar.addPackage(root, "jt.pkg");
		jar.finish();

		List<String> names = new ArrayList<String>();
		try (JarFile jf = new JarFile(jarFile)) {
			jf.stream().forEach(e -> names.add(e.getName()));
			assertNotNull(jf.getManifest());
		}
		Collections.sort(names);
		assertEquals("[META-INF/MANIFEST.MF, jt/pkg/Hello.class, jt/pkg/sub/res.txt]", names.toString());

		try (JarClassLoader loader = new JarClassLoader(jarFile.toURI().toURL())) {
			Class<?> c = loader.loadClass("jt.pkg.Hello");
			// The class must be defined by this loader itself, which also gives it the jar's
			// toString.
			assertEquals(loader, c.getClassLoader());
			assertEquals("hi from jar", c.getConstructor().newInstance().toString());
			try (InputStream in = loader.getResource("jt/pkg/sub/res.txt").openStream()) {
				assertEquals("resource", new String(in.readAllBytes()));
			}
			// not in the jar: found through the system class loader
			assertNotNull(loader.getResource("ca/pelvirex/util/JarClassLoader.class"));
		}
		try (JarClassLoader loader = new JarClassLoader(jarFile.getPath(), null)) {
			assertEquals("jar:" + jarFile.toURI().toURL() + "!/jt/pkg/sub/res.txt", loader.getResource("jt/pkg/sub/res.txt").toString());
		}
	}

	@Test
	public void streamEntriesComeAfterTheManifest() throws Exception {
		File res = tmp.newFile("res.txt");
		Files.writeString(res.toPath(), "streamed");
		File jarFile = new File(tmp.getRoot(), "s.jar");
		Jar jar = new Jar(jarFile);
		jar.add("x/res.txt", new FileInputStream(res));
		jar.finish();
		try (JarInputStream in = new JarInputStream(new FileInputStream(jarFile))) {
			// JarInputStream reports a manifest only when it comes before the other entries, so
			// this checks that the streamed entry was written after it.
			assertNotNull(in.getManifest());
			assertEquals("x/res.txt", in.getNextEntry().getName());
		}
	}

	@Test(expected = FileNotFoundException.class)
	public void missingJarFileIsRefused() throws Exception {
		// The constructor itself throws when the jar file does not exist.
		new JarClassLoader(new File(tmp.getRoot(), "none.jar").getPath());
	}
}
