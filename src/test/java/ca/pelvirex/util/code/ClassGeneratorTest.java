/*
 * Generates Java source for Runnable from an XSL template resource and compares it with the exact
 * expected text. The template's "package" parameter defaults to "gen", and the String added as an
 * inner class contributes the field s and its getter.
 */
package ca.pelvirex.util.code;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

public class ClassGeneratorTest {

	@Test
	public void templateGeneratesClassWithInnerTemplates() throws Exception {
		File xsl = new File(getClass().getResource("class.xsl").toURI());
		ClassGenerator gen = new ClassGenerator(Runnable.class, xsl);
		assertEquals("gen", gen.getParams().get("package"));
		gen.addInnerClass(String.class);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		gen.generateTo(out);
		assertEquals("package gen;\n\npublic class RunnableBean {\n  String s;\n  public String getS() { return s; }\n}\n",
				out.toString());
	}
}
