/*
 * Builds a packages root that holds a directory package, a jar package, a directory with no
 * descriptor and one with a truncated descriptor, then loads it through PackageFactory. Only the
 * two well-formed packages load. Each is an instance of the requested TestPackage type, with its
 * items, its description and a class loader that serves its own data.txt.
 */
package ca.pelvirex.util.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageFactoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The package type passed to loadPackages; the test checks that each loaded package is one.
	 */
	public static class TestPackage extends PackageImpl {
		public TestPackage(String name, String description) {
			super(name, description);
		}
	}

	/**
	 * Two items: "one" has only a description, and "two" names its class explicitly.
	 */
	private static String descriptor(String name) {
		return "<package name='" + name + "' description='the " + name + " package'>"
				+ "<item name='one' description='first'/>"
				+ "<item name='two' class='ca.pelvirex.util.pkg.PackageItemImpl'/></package>";
	}

	/**
	 * Reads only the first line, which is enough because each data.txt holds a single line.
	 */
	private static String read(URL url) throws Exception {
		try (Scanner s = new Scanner(url.openStream(), "UTF-8")) {
			return s.nextLine();
		}
	}

	@Test
	public void loadsDirectoryAndJarPackagesWithItemsAndResources() throws Exception {
		File root = tmp.newFolder("packages");
		File dir = new File(root, "a");
		new File(dir, "etc").mkdirs();
		Files.write(new File(dir, "etc/package.xml").toPath(), descriptor("a").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "data.txt").toPath(), "from a".getBytes(StandardCharsets.UTF_8));
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(root, "b.jar")))) {
			jar.putNextEntry(new ZipEntry("etc/package.xml"));
			jar.write(descriptor("b").getBytes(StandardCharsets.UTF_8));
			jar.putNextEntry(new ZipEntry("data.txt"));
			jar.write("from b".getBytes(StandardCharsets.UTF_8));
		}
		new File(root, "not-a-package").mkdir();
		new File(root, "broken/etc").mkdirs();
		// Truncated XML; the load must skip this package rather than fail.
		Files.write(new File(root, "broken/etc/package.xml").toPath(), "<package".getBytes(StandardCharsets.UTF_8));

		List<Package> packages = new ArrayList<Package>(PackageFactory.getInstance().loadPackages(TestPackage.class, root));
		// Sorted by name, so index 0 is the directory package a and index 1 is the jar package b.
		packages.sort((x, y) -> x.getName().compareTo(y.getName()));
		assertEquals(2, packages.size());
		for (Package pkg : packages) {
			String name = pkg.getName();
			assertTrue(pkg instanceof TestPackage);
			assertEquals("the " + name + " package", pkg.getDescription());
			assertEquals(2, pkg.getItems().size());
			assertEquals("first", pkg.getItem("one").getDescription());
			// Items point back to the package that holds them.
			assertSame(pkg, pkg.getItem("two").getContainer());
			assertNotNull(pkg.getPackageClassloader());
			// Each package finds data.txt in its own location, so the two files with the same name
			// do not clash.
			assertEquals("from " + name, read(pkg.getResource("data.txt")));
		}
		assertTrue(packages.get(0).getContext() instanceof DirectoryPackageContext);
		assertTrue(packages.get(1).getContext() instanceof JarPackageContext);
	}
}
