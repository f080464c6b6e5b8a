/*
 * Zips a small folder tree and extracts it again, which must give the same tree. It also checks
 * that a zip built from a FileSet keeps subfolder paths, and that an entry whose path climbs out
 * of the target folder is refused with an IOException.
 */
package ca.pelvirex.util.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.util.io.FileSet;

public class ZipTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Maps each path relative to root to "/" for a folder or to the file's text for a file. Two
	 * trees then compare equal only when names, kinds and contents all match; the root itself is
	 * stored under "".
	 */
	static TreeMap<String, String> tree(File root) throws Exception {
		TreeMap<String, String> out = new TreeMap<String, String>();
		try (Stream<Path> s = Files.walk(root.toPath())) {
			for (Path p : (Iterable<Path>) s::iterator) {
				out.put(root.toPath().relativize(p).toString(), Files.isDirectory(p) ? "/" : Files.readString(p));
			}
		}
		return out;
	}

	/**
	 * The tree has an empty folder, which must survive the round trip. It also has names that
	 * share the prefix of b/d, namely b/dc.txt and bd, which must be kept apart.
	 */
	File makeTree() throws Exception {
		File src = tmp.newFolder("src");
		Files.writeString(new File(src, "a.txt").toPath(), "A");
		new File(src, "b/d").mkdirs();
		new File(src, "empty").mkdirs();
		Files.writeString(new File(src, "b/c.txt").toPath(), "C");
		Files.writeString(new File(src, "b/d/e.txt").toPath(), "E");
		new File(src, "bd").mkdirs();
		Files.writeString(new File(src, "b/dc.txt").toPath(), "DC");
		Files.writeString(new File(src, "bd/c.txt").toPath(), "BD-C");
		return src;
	}

	@Test
	public void folderTreeZipsAndExtractsToSameTree() throws Exception {
		File src = makeTree();
		File zipFile = new File(tmp.getRoot(), "t.zip");
		Zip zip = new Zip(zipFile);
		zip.add(src);
		zip.finish();
		File out = tmp.newFolder("out");
		new Zip(new FileInputStream(zipFile)).extractTo(out, null);
		// add(src) stores entries under the folder's own name, so extraction puts them in out/src.
		assertEquals(tree(src), tree(new File(out, "src")));
	}

	@Test
	public void fileSetKeepsSubFolders() throws Exception {
		File src = makeTree();
		FileSet set = new FileSet(src);
		set.addDirectory("b");
		set.addFile("a.txt");
		File zipFile = new File(tmp.getRoot(), "set.zip");
		Zip zip = new Zip(zipFile, true);
		zip.addAll(set, null);
		zip.finish();
		// With true as the second constructor argument, the zipped source files are gone
		// afterwards.
		assertTrue(!new File(src, "b/d/e.txt").exists());
		File out = tmp.newFolder("out");
		new Zip(new FileInputStream(zipFile)).extractTo(out, null);
		assertEquals("E", Files.readString(new File(out, "b/d/e.txt").toPath()));
		assertEquals("C", Files.readString(new File(out, "b/c.txt").toPath()));
		assertEquals("A", Files.readString(new File(out, "a.txt").toPath()));
	}

	@Test(expected = java.io.IOException.class)
	public void entryOutsideTargetIsRefused() throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes)) {
			// The only entry is named "../evil.txt", which would land outside the target folder.
			out.putNextEntry(new java.util.zip.ZipEntry("../evil.txt"));
		}
		new Zip(new java.io.ByteArrayInputStream(bytes.toByteArray())).extractTo(tmp.newFolder("x"), null);
	}
}
