/*
 * Tests assorted utilities: settings that call static setters named by class-and-property keys,
 * wiki sheet files kept under a directory set through system properties, a directory walker with
 * an ignore list, typed access to named fields, a sampler that counts repeated strings, and an
 * exception that prints its nested causes. Several tests set system properties just before the
 * calls they steer.
 */
package ca.pelvirex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXParseException;

import ca.pelvirex.util.text.Sampler;

public class UtilitiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Settings.load writes this field through setProbe when a key names this class followed by
	 * ".probe".
	 */
	static String probe;

	public static void setProbe(String value) {
		probe = value;
	}

	@Test
	public void settingsCallStaticSetters() throws Exception {
		Settings.load(new ByteArrayInputStream((UtilitiesTest.class.getName() + ".probe=hello\n").getBytes()));
		assertEquals("hello", probe);
		// bad entries are skipped, whatever their order
		String c = UtilitiesTest.class.getName();
		// Three keys are bad: one has no dot, one names an unknown class, and one names an unknown
		// setter. Each is skipped, and the valid line that follows is still applied.
		Settings.load(new ByteArrayInputStream(("nodot=1\nno.such.Cls.x=1\n" + c + ".missing=1\n" + c + ".probe=again\n").getBytes()));
		assertEquals("again", probe);
		try {
			// A path to a missing file must throw FileNotFoundException; assertTrue(false) fails
			// the test if nothing is thrown.
			Settings.load(new File(tmp.getRoot(), "none.properties").getPath());
			assertTrue(false);
		} catch (FileNotFoundException e) {
		}
	}

	@Test
	public void wikiSheetsCreatedListedAndIgnored() throws Exception {
		File dir = tmp.newFolder("wiki");
		System.setProperty("ca.pelvirex.util.Wiki.wikiDir", dir.getPath());
		System.setProperty("ca.pelvirex.util.Wiki.ignoreTerms", "Trash,CVS");
		Wiki.createSheet("Home", "Welcome");
		new File(dir, "topics").mkdirs();
		Wiki.createSheet("topics/java", "Java");
		new File(dir, "Trash").mkdirs();
		Wiki.createSheet("Trash/old", "gone");
		Wiki.createSheet("notes~", "backup");
		// The sheet inside the ignored Trash folder and the name ending in "~" are left out.
		// Folders are not listed, and names are relative with "/" separators.
		assertEquals("[Home, topics/java]", Wiki.getSheets().toString());
		assertTrue(Wiki.exists("topics/java") && !Wiki.exists("topics") && !Wiki.exists("missing"));
		// createSheet writes the text followed by a newline.
		assertEquals("Welcome\n", Files.readString(Wiki.getSheet("Home").toPath()));
		try {
			// A name that climbs out of the wiki directory is refused.
			Wiki.getSheet("../escape");
			assertTrue(false);
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void directoryTreeIteratorOrderAndIgnoredNames() throws Exception {
		File root = tmp.newFolder("tree");
		new File(root, "b/skip.txt").mkdirs();
		new File(root, "a").mkdirs();
		for (String f : new String[] { "z.txt", "skip.txt", "a/x.txt", "a/SKIP.TXT2", "b/y.txt" })
			new File(root, f).createNewFile();
		// With these names ignored, the file skip.txt at the root and the folder b/skip.txt are
		// dropped, but a/SKIP.TXT2 matches neither entry and stays.
		System.setProperty("ca.pelvirex.util.DirectoryTreeIterator.ignoreFilesNamed", "skip.txt, a.txt2");
		List<String> seen = new ArrayList<String>();
		try {
			for (DirectoryTreeIterator i = new DirectoryTreeIterator(root.getPath()); i.hasNext();)
				seen.add(((File) i.next()).getPath().substring(root.getPath().length() + 1));
		} finally {
			System.clearProperty("ca.pelvirex.util.DirectoryTreeIterator.ignoreFilesNamed");
		}
		// Each folder comes before its contents, and entries within a level are in name order.
		assertEquals("[a, a/SKIP.TXT2, a/x.txt, b, b/y.txt, z.txt]", seen.toString());
		try {
			// A plain file given as the root is refused with IllegalStateException.
			new DirectoryTreeIterator(new File(root, "z.txt"));
			assertTrue(false);
		} catch (IllegalStateException e) {
		}
	}

	@Test
	public void fieldContainerTypedValues() throws Exception {
		FieldContainerImpl fields = new FieldContainerImpl();
		fields.addField("int", Integer.valueOf(5));
		fields.addField("str", " 7 ");
		fields.addField("bad", "x");
		assertEquals(5, fields.getFieldValueAsInt("int"));
		// The string " 7 " is trimmed before it is parsed.
		assertEquals(7, fields.getFieldValueAsInt("str"));
		// A value that can't be parsed gives the default, and so does a missing name, as the next
		// line shows.
		assertEquals(-1, fields.getFieldValueAsInt("bad", -1));
		assertEquals(-2, fields.getFieldValueAsInt("missing", -2));
		assertEquals("7", fields.getFieldValueAsString("str"));
		try {
			fields.getFieldValue("missing");
			assertTrue(false);
		} catch (UnknownFieldException e) {
			assertEquals("Unknown field: missing", e.getMessage());
		}
	}

	@Test
	public void samplerGivesMostCommonSample() {
		Sampler sampler = new Sampler();
		assertNull(sampler.getMostCommon());
		for (String s : new String[] { "crop=1", "crop=2", "crop=2", "crop=3", "crop=2", "crop=3" })
			sampler.sample(s);
		sampler.sample("crop=4");
		// "crop=2" is sampled three times, more than any other string.
		assertEquals("crop=2", sampler.getMostCommon());
		// samplings holds one entry for each distinct string: crop=1 to crop=4 give four.
		assertEquals(4, sampler.samplings.size());
	}

	@Test
	public void nestableExceptionPrintsNestedCauses() {
		NestableException e = new NestableException("outer", new SAXParseException("bad xml", null, null, 3, 4));
		StringWriter text = new StringWriter();
		e.printStackTrace(new PrintWriter(text, true));
		String out = text.toString();
		assertTrue(out, out.startsWith("ca.pelvirex.util.NestableException: outer\n"));
		// The cause is printed indented by two spaces, followed by a line with its position.
		assertTrue(out, out.contains("\n  org.xml.sax.SAXParseException: bad xml\n  line:3 col:4\n"));
	}
}
